package com.ibm.cic.common.core.model.validation;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IInstallableUnitContainer;
import com.ibm.cic.common.core.model.internal.CICWriter;
import com.ibm.cic.common.core.model.internal.IdAndVersion;
import com.ibm.cic.common.core.model.internal.validation.Messages;
import com.ibm.cic.common.core.model.utils.TwoTierMap;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.MapListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.MultiStatus;

/**
 * The Class InconsistentIUValidation.
 */
public class InconsistentIUValidation {

	private final static String PLUGIN_ID = ComIbmCicCommonCorePlugin.getPluginId();

	protected IProgressMonitor progressMonitor;
	private final CicMultiStatus multiStatus;

	private final static int rule = 9;
	private TwoTierMap mapIuToParents;
	private CICWriter cicWriter;

	/**
	 * Instantiates a new inconsistent iu validation.
	 *
	 * @param mainStatus the main status
	 * @param progress the progress
	 */
	public InconsistentIUValidation(CicMultiStatus mainStatus, IProgressMonitor progress) {
		this.multiStatus = mainStatus;
		this.progressMonitor = progress;
	}

	/**
	 * Gets the cIC writer.
	 *
	 * @return the cIC writer
	 */
	private CICWriter getCICWriter() {
		if(cicWriter == null) {
			cicWriter = new CICWriter();
			// The writer is made once and reused for every unit, so all serialized content uses
			// the same mode and can be compared.
			cicWriter.setMode(9);
		}
		return cicWriter;
	}

	/**
	 * Check inconsistent i us.
	 *
	 * @param ius the ius
	 */
	public void checkInconsistentIUs(Collection ius) {
		if(ValidationUtil.isRuleSuppressed(rule))
			return;

		progressMonitor.subTask(ValidationUtil.formatMessage(
				Messages.InconsistentIUValidation_TaskInconsistentIUs, Integer.valueOf(ius.size())));
		// Groups units by id and version first, then by parent, so a single id and version can be
		// seen in several parents.
		mapIuToParents = new TwoTierMap(ius.size(), 3);
		Iterator it = ius.iterator();
		while(it.hasNext()) {
			// A cancel returns at once and adds nothing to the main status.
			if(progressMonitor.isCanceled())
				return;

			IInstallableUnit iu = (IInstallableUnit)it.next();
			IdAndVersion idv = new IdAndVersion(iu.getIdentity(), iu.getVersion());
			IInstallableUnitContainer parent = iu.getParent();
			mapIuToParents.put(idv, parent, iu);
		}
		Iterator i = mapIuToParents.keySet().iterator();
		while(i.hasNext()) {

			if(progressMonitor.isCanceled())
				return;

			IdAndVersion idv = (IdAndVersion)i.next();
			Collection parents = mapIuToParents.getAll(idv);
			// Only an id and version held by more than one parent can hold differing content, so
			// the rest are skipped.
			if(parents.size() > 1) {
				// id and version found in more than 1 parent.
				// So, check if all contents are equal.
				Collection duplicateIus = mapIuToParents.getAll(idv);
				checkInconsistentIUs(idv, duplicateIus);
			}
		}
	}

	/**
	 * The Class ContentEquals.
	 */
	class ContentEquals {
		private final IInstallableUnit iu;
		private final String content;

		/**
		 * Instantiates a new content equals.
		 *
		 * @param iu the iu
		 */
		public ContentEquals(IInstallableUnit iu) {
			this.iu = iu;
			// Content is the unit serialized to XML in writer mode 9, so two units count as equal
			// exactly when their XML text matches.
			this.content = CICWriter.toXML(getCICWriter(), iu);
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			return content.hashCode();
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if(this == obj)
				return true;
			if(!(obj instanceof ContentEquals))
				return false;
			if(!getClass().equals(obj.getClass()))
				return false;
			ContentEquals that = (ContentEquals)obj;
			return content.equals(that.content);
		}

		/**
		 * Gets the iu.
		 *
		 * @return the iu
		 */
		public IInstallableUnit getIu() {
			return iu;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			return content;
		}
	}

	/**
	 * Check inconsistent i us.
	 *
	 * @param idv the idv
	 * @param duplicateIus the duplicate ius
	 */
	private void checkInconsistentIUs(IdAndVersion idv, Collection duplicateIus) {

		// Find "variants" -- those with the same IDV but differing in content.

		Map map = new HashMap(); // map key: IU-variant; value: Collection of IU
		Iterator iter = duplicateIus.iterator();
		while(iter.hasNext()) {
			if(progressMonitor.isCanceled())
				return;

			IInstallableUnit iu = (IInstallableUnit)iter.next();

			// find variant match, add if not already there
			ContentEquals ce = new ContentEquals(iu);

			// ce serves as both key and value: units with equal XML collapse onto the first key,
			// and each list collects every unit of that variant.
			MapListUtil.addMapList(map, new MapListUtil.ICollectionFactory() {
				public Collection createCollection() {
					return new ArrayList(duplicateIus.size());
				}
			}, ce, ce);
		}

		// A single variant means all copies match, so nothing is reported.
		if(map.size() <= 1)
			return;

		// There are multiple variants for this IDV
		// display them
		String msg = ValidationUtil.formatMessage(
				Messages.InconsistentIUValidation_InconsistentIUs, idv.getIdentity().getId(),
				idv.getVersion().toString());
		msg = ValidationUtil.warning(msg, rule);
		MultiStatus msInconsistentIUs = new MultiStatus(PLUGIN_ID, rule, msg, null);

		// Variants are numbered from 1 in HashMap iteration order, so numbering can differ between
		// runs.
		int i = 1;
		for(Iterator iter1 = map.keySet().iterator(); iter1.hasNext();) {
			if(progressMonitor.isCanceled())
				return;

			ContentEquals key = (ContentEquals)iter1.next();
			Collection collection = MapListUtil.getMapList(map, key);

			msg = ValidationUtil.formatMessage(
					Messages.InconsistentIUValidation_InconsistentIUsVariant, Integer.toString(i));
			MultiStatus msInconsistentVariant = new MultiStatus(PLUGIN_ID, rule, ValidationUtil
					.warning(key.toString(), rule), null);
			msg = ValidationUtil.warning(msg, rule);
			msInconsistentVariant.add(ValidationUtil.newWarningStatus(msg, PLUGIN_ID, rule));

			for(Iterator iterator = collection.iterator(); iterator.hasNext();) {
				if(progressMonitor.isCanceled())
					return;

				ContentEquals ce = (ContentEquals)iterator.next();
				IInstallableUnitContainer parent = ce.getIu().getParent();
				msg = ValidationUtil.formatMessage(
						Messages.InconsistentIUValidation_InconsistentIUParent, parent.toString());
				msg = ValidationUtil.appendLineAndLocationToMessage(msg, parent);
				msInconsistentVariant.add(ValidationUtil.newWarningStatus(msg, PLUGIN_ID, rule));

			}
			msInconsistentIUs.add(msInconsistentVariant);
			i++;
		}

		// The grouped warning is added only after every variant is listed, so a cancel midway
		// leaves no partial report.
		multiStatus.add(msInconsistentIUs);
	}

}
