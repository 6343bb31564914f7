/*
 * Rewrites the first of a pair of content objects to match the second. updateIncludes is the entry
 * point: it skips contents it has already seen, syncs the fields every IContent has through
 * updateUnit, then passes the pair to the single type-specific hook that fits. Those hooks do
 * nothing here; UpdateOffering and UpdateSU override them. The visited set belongs to the
 * instance, so one walker remembers every content it has passed.
 */
package com.ibm.cic.common.core.internal.repository;

import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.Information;
import com.ibm.cic.common.core.model.SimpleIdentity;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.Version;

@SuppressWarnings("deprecation")
public class UpdateWalker {
	
	/**
	 * Type hooks called from updateIncludes. Their bodies are empty, so a pair whose hook no
	 * subclass overrides gets only the common updateUnit sync.
	 */
	public void updateOffering(IOffering offering1,IOffering offering2) throws Exception{};
	
	public void updateAssembly(IAssembly assembly1,IAssembly assembly2) throws Exception {};
	
	public void updateShareableUnit(IShareableUnit su1,IShareableUnit su2) throws Exception {};
	
	public void updateInstallableUnit(IInstallableUnit iu1,IInstallableUnit iu2) throws Exception {};
	
	public void updateUnit(IContent unit1,IContent unit2) {
		IIdentity id1 = unit1.getIdentity();
		IIdentity id2 = unit2.getIdentity();
		// A missing or differing identity is replaced with a new SimpleIdentity built from the
		// source's getId value. A null source clears it.
		if(id1 == null && id2 != null)
			unit1.setIdentity(new SimpleIdentity(id2.getId()));
		else if(id1 != null && id2 == null)
			unit1.setIdentity(null);
		else if(id1 != null && id2 != null && ! id1.equals(id2))
			unit1.setIdentity(new SimpleIdentity(id2.getId()));
		
		Version version1 = unit1.getVersion();
		Version version2 = unit2.getVersion();
		if(version1 == null && version2 != null)
			unit1.setVersion(new Version(version2.toString()));
		else if(version1 != null && version2 == null)
			unit1.setVersion(null);
		else if(version1 != null && version2 != null && ! version1.equals(version2))
			unit1.setVersion(new Version(version2.toString()));
		
		Information info1 = unit1.getInformation();
		Information info2 = unit2.getInformation();
		// Unlike identity and version, differing information is updated field by field inside
		// info1 rather than replaced, so every holder of info1 sees the new name and description.
		if(info1 == null && info2 != null)
			unit1.setInformation(new Information(info2.getName(),info2.getDescription()));
		else if(info1 != null && info2 == null)
			unit1.setInformation(null);
		else if(info1 != null && info2 != null && ! info1.equals( info2))
			updateInformation(info1, info2);
	}

	protected void updateInformation(Information info1, final Information info2) {
		String name1 = info1.getName();
		String name2 = info2.getName();
		if(name1 == null && name2 != null) {
			info1.setName(name2);
		} else if(name1 != null && name2 == null) { 
			info1.setName(null);
		} else if(name1 != null && name2 != null && ! name1.equals(name2)) {
			info1.setName(name2);
		}	
		
		String desc1 = info1.getDescription();
		String desc2 = info2.getDescription();
		if(desc1 == null && desc2 != null) {
			info1.setDescription(desc2);
		} else if(desc1 != null && desc2 == null) { 
			info1.setDescription(null);
		} else if(desc1 != null && desc2 != null && ! desc1.equals(desc2)) {
			info1.setDescription(desc2);
		}	
	}
	
	/**
	 * Holds both sides of every pair passed to updateIncludes and is never cleared, so a walker
	 * updates any content at most once.
	 */
	private final Set visitedContent = new HashSet();
	public final void updateIncludes(IContent root1,IContent root2) throws InvocationTargetException {
		// If either side was already seen the call returns, even when that content is now paired
		// with a different partner.
		if(visitedContent.contains(root1) || visitedContent.contains(root2))				
			return;
		visitedContent.add(root1);
		visitedContent.add(root2);
		try {
			updateUnit(root1, root2);
			
			// Branch order matters: content implementing several of these interfaces is handled
			// only by the first matching hook.
			if(root1 instanceof IOffering && root2 instanceof IOffering) {
				
				final IOffering offering1 = (IOffering)root1;
				final IOffering offering2 = (IOffering)root2;
				updateOffering(offering1, offering2);
				
			} else if( root1 instanceof IInstallableUnit && root2 instanceof IInstallableUnit) {				
				
				updateInstallableUnit((IInstallableUnit)root1, (IInstallableUnit)root2);
				
			} else if( root1 instanceof IAssembly && root2 instanceof IAssembly){				
				
				final IAssembly asm1 = (IAssembly)root1;
				final IAssembly asm2 = (IAssembly)root2;
				updateAssembly(asm1, asm2);
				
			} else if ( root1 instanceof IShareableUnit && root2 instanceof IShareableUnit){
				
				final IShareableUnit su1 = (IShareableUnit)root1;
				final IShareableUnit su2 = (IShareableUnit)root2;				
				updateShareableUnit(su1,su2);
			
			} else {	
				
				// AssertionError is an Error, not an Exception, so it escapes the catch below
				// unwrapped.
				throw new AssertionError("unexpected unit type: " + root1 + root2); 
			}	
		} catch (Exception e) {
			// Any Exception from a hook, including runtime ones such as a failed cast, leaves here
			// wrapped.
			throw new InvocationTargetException(e);			
		}
	}

}
