/*
 * Holds the in-memory tree of an artifact table of contents. A Toc holds contained sets, and a
 * contained set holds nested sets, references to sets kept in other files, or Artifact entries.
 * Each element points upward through its container, which callers set with initContainer. An
 * Artifact keeps no namespace or qualifier of its own: getFixedAttributeValue walks the container
 * chain to the nearest set whose captured attribute is "n" or "q". A key is therefore only
 * complete once the containers are wired.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.model.adapterdata.impl.ArtifactKey;
import com.ibm.cic.common.downloads.DigestValue;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Version;

/**
 * The model of an artifact table of contents: the toc holds contained sets, a contained set holds
 * either contained sets (or references to contained sets kept in other files) or artifacts. The
 * captured attribute of a contained set (the namespace "n" or the qualifier "q") is shared by all
 * artifacts below it.
 */
public class ArtifactTocModel {

	/**
	 * The root of a table of contents.
	 */
	public static class Toc {
		private String etag;
		private Version version;
		/**
		 * Starts as an empty Summary, so getSummary is non-null unless setSummary is given null.
		 */
		private Summary summary = new Summary();
		private final List contents = new ArrayList();

		public String getETag() {
			return etag;
		}

		public void setETag(String etag) {
			this.etag = etag;
		}

		public Version getVersion() {
			return version;
		}

		public void setVersion(Version version) {
			this.version = version;
		}

		public Summary getSummary() {
			return summary;
		}

		public void setSummary(Summary summary) {
			this.summary = summary;
		}

		/**
		 * @return the contained sets, modifiable
		 */
		public List getContents() {
			return contents;
		}
	}

	/**
	 * A set of artifacts sharing one captured attribute.
	 */
	public static abstract class AbstractContainedSet implements IReadArtifactRepo.ICategory {
		private String attrName;
		private String attrValue;
		private String etag;
		/**
		 * Set through initContainer; getFixedAttributeValue climbs through it. If it is left null,
		 * the climb stops here and lookups above this set find nothing.
		 */
		private Object container;
		private Summary summary = new Summary();

		/**
		 * A set captures one attribute only, and a second call replaces both the name and the
		 * value.
		 */
		public void setAttr(String name, String value) {
			this.attrName = name;
			this.attrValue = value;
		}

		public String getAttrName() {
			return attrName;
		}

		public String getAttrValue() {
			return attrValue;
		}

		public String getETag() {
			return etag;
		}

		public void setETag(String etag) {
			this.etag = etag;
		}

		/**
		 * @param container the toc, contained set or contained set holder holding this set
		 */
		public void initContainer(Object container) {
			this.container = container;
		}

		Object getContainer() {
			return container;
		}

		public Summary getSummary() {
			return summary;
		}

		public void setSummary(Summary summary) {
			this.summary = summary;
		}
	}

	/**
	 * A contained set whose content is in the table of contents itself.
	 */
	public static class ContainedSet extends AbstractContainedSet {
		private final List contained = new ArrayList();
		private Version version;
		private IContentInfo contentInfo;

		/**
		 * @return the contained sets or artifacts, modifiable
		 */
		public List getContained() {
			return contained;
		}

		/**
		 * @return true if everything held so far is of the given class
		 */
		public boolean containsOnly(Class clazz) {
			// An empty set returns true for any class, so an empty set passes this check whether
			// it is meant to hold sets or artifacts.
			for (Object o : contained) {
				if (!clazz.isInstance(o))
					return false;
			}
			return true;
		}

		public void setVersion(Version version) {
			this.version = version;
		}

		public Version getVersion() {
			return version;
		}

		/**
		 * @param contentInfo the content info of the file this set was written to
		 */
		public void setContentInfo(IContentInfo contentInfo) {
			this.contentInfo = contentInfo;
		}

		public IContentInfo getContentInfo() {
			return contentInfo;
		}
	}

	/**
	 * A contained set kept in a file of its own.
	 */
	public static class ContainedSetReference extends AbstractContainedSet implements ElementHolder.IHasHREF {
		private String href;
		private IContentInfo contentInfo;

		public void initHREF(String href) {
			this.href = href;
		}

		public String getHREF() {
			return href;
		}

		public IContentInfo getContentInfo() {
			return contentInfo;
		}

		public void setContentInfo(IContentInfo contentInfo) {
			this.contentInfo = contentInfo;
		}
	}

	/**
	 * Counts and sizes of the artifacts below an element.
	 */
	public static class Summary implements IReadArtifactRepo.ISummary {
		private int count;
		private long totalSize;
		/**
		 * Keys are stored upper-cased, and insertion order is kept so getAvailableDigests lists
		 * algorithms in the order first set.
		 */
		private final Map<String, Integer> digestCounts = new LinkedHashMap<String, Integer>();

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public long getTotalSize() {
			return totalSize;
		}

		public void setTotalSize(long totalSize) {
			this.totalSize = totalSize;
		}

		public List getAvailableDigests() {
			// Returns a new list, so changing it does not change the summary.
			return new ArrayList<String>(digestCounts.keySet());
		}

		public int getAvailableDigestsCount(String algorithm) {
			// Upper-casing makes the lookup case-insensitive: "sha256" finds the count stored as
			// "SHA256". An algorithm never set gives 0.
			Integer n = digestCounts.get(algorithm.toUpperCase());
			return n == null ? 0 : n.intValue();
		}

		public void setDigestCount(String algorithm, int n) {
			digestCounts.put(algorithm.toUpperCase(), Integer.valueOf(n));
		}
	}

	/**
	 * An artifact entry. Its namespace and qualifier come from the contained sets holding it.
	 */
	public static class Artifact implements IArtifact {
		private String idString;
		private String versionString;
		/**
		 * Empty by default, so the file name built from the key has no extension unless a path is
		 * set.
		 */
		private IPath path = Path.EMPTY;
		/**
		 * Null means the value was never given, and isExploded treats it as false.
		 */
		private Boolean exploded;
		private Object container;
		/**
		 * Size and digest go straight into this object, and getContentInfo returns the same live
		 * instance.
		 */
		private final SimpleContentInfo contentInfo = new SimpleContentInfo();
		private Map<String, String> extraAttributes;

		public Artifact() {
		}

		/**
		 * @param name an attribute that the table of contents parameters read and write
		 * @param value
		 */
		public void setExtraAttribute(String name, String value) {
			// The map is created on first use, so an artifact without extra attributes carries
			// none, and getExtraAttribute returns null for it.
			if (extraAttributes == null)
				extraAttributes = new LinkedHashMap<String, String>();
			extraAttributes.put(name, value);
		}

		public String getExtraAttribute(String name) {
			return extraAttributes == null ? null : extraAttributes.get(name);
		}

		public String getIdString() {
			return idString;
		}

		public void setIdString(String idString) {
			this.idString = idString;
		}

		public String getVersionString() {
			return versionString;
		}

		public void setVersion(String versionString) {
			this.versionString = versionString;
		}

		public IPath getPath() {
			return path;
		}

		public void setPath(IPath path) {
			this.path = path;
		}

		public void setContentSize(long size) {
			contentInfo.setSize(size);
		}

		public void setContentDigest(DigestValue dv) {
			contentInfo.setDigestValue(dv);
		}

		public void setExploded(Boolean exploded) {
			this.exploded = exploded;
		}

		public boolean isExploded() {
			return exploded != null && exploded.booleanValue();
		}

		public void initContainer(Object container) {
			this.container = container;
		}

		public IContentInfo getContentInfo() {
			return contentInfo;
		}

		public String getNamespace() {
			return getFixedAttributeValue(container, "n"); //$NON-NLS-1$
		}

		public String getQualifier() {
			return getFixedAttributeValue(container, "q"); //$NON-NLS-1$
		}

		/**
		 * A new key is built on each call from the current fields and containers. A missing
		 * namespace or qualifier becomes an empty string, and a version string that OSGi cannot
		 * parse makes the Version constructor throw.
		 */
		public IArtifactKey getKey() {
			String ns = getNamespace();
			String q = getQualifier();
			return new ArtifactKey(path, ns == null ? "" : ns, q == null ? "" : q, //$NON-NLS-1$ //$NON-NLS-2$
					new SimpleIdentity(idString), new Version(versionString));
		}

		public String toUserString() {
			// Falls back to the key's own toString when the formatter returns null.
			String s = ArtifactFormatterUtil.toUserString(getKey());
			return s != null ? s : getKey().toString();
		}

		@Override
		public String toString() {
			return getKey().toString();
		}

		/**
		 * @param element a contained set reference, contained set, holder or toc
		 * @param attrName
		 * @return the value of the attribute on the element or the sets holding it, null if none
		 */
		public static String getFixedAttributeValue(ContainedSetReference element, String attrName) {
			return getFixedAttributeValue((Object) element, attrName);
		}

		/**
		 * Stops at the nearest set whose attribute name matches, so an inner set overrides an
		 * outer one. Sets with another attribute or none are passed through. A holder is followed
		 * to its reference, and any other object, such as a Toc, ends the search with null.
		 * Example: an artifact in a set with q=plugin, inside a holder whose reference has
		 * n=eclipse. Looking up "n" skips the q set, follows the holder to the reference, and
		 * returns "eclipse".
		 */
		static String getFixedAttributeValue(Object element, String attrName) {
			Object e = element;
			while (e != null) {
				if (e instanceof AbstractContainedSet) {
					AbstractContainedSet cs = (AbstractContainedSet) e;
					if (attrName.equals(cs.getAttrName()))
						return cs.getAttrValue();
					e = cs.getContainer();
				} else if (e instanceof ArtifactTableOfContents.ContainedSetHolder) {
					e = ((ArtifactTableOfContents.ContainedSetHolder) e).getReference();
				} else {
					return null;
				}
			}
			return null;
		}
	}
}
