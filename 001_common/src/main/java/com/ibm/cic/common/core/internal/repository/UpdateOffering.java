/*
 * Makes the first offering match the second. Assembly id, assembly version, assembly and feature
 * group are each set to the second's value, including null. Ids and versions are rebuilt from
 * their string form, while the assembly and a replacing feature group are shared by reference.
 * When both feature groups exist but differ, the first group is edited in place: it takes the
 * second's information and kind, and its feature and subgroup lists are trimmed and extended to
 * match.
 */
package com.ibm.cic.common.core.internal.repository;

import com.ibm.cic.common.core.model.FeatureKind;
import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IFeatureGroup;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.Information;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.internal.Feature;
import com.ibm.cic.common.core.model.internal.FeatureGroup;

import java.util.Iterator;
import java.util.List;

import org.osgi.framework.Version;

@SuppressWarnings("deprecation")
public class UpdateOffering extends UpdateWalker { 

	public void updateOffering(IOffering offering1,IOffering  offering2) throws Exception{
		IIdentity asmId1 = offering1.getAssemblyId();
		IIdentity asmId2 = offering2.getAssemblyId();
		// Each three-way check leaves offering1's value equal to offering2's. A null on the second
		// side clears it, and an equal pair is left alone, so no setter is called.
		if(asmId1 == null && asmId2 != null)
			offering1.setAssemblyId(new SimpleIdentity(asmId2.toString()));
		else if(asmId1 != null && asmId2 == null)
			offering1.setAssemblyId(null);
		else if(asmId1 != null && asmId2 != null && ! asmId1.equals(asmId2))
			offering1.setAssemblyId(new SimpleIdentity(asmId2.toString()));
		
		Version asmVersion1 = offering1.getAssemblyVersion();
		Version asmVersion2 = offering2.getAssemblyVersion();
		if(asmVersion1 == null && asmVersion2 != null)
			offering1.setAssemblyVersion(new Version(asmVersion2.toString()));
		else if(asmVersion1 != null && asmVersion2 == null)
			offering1.setAssemblyVersion(null);
		else if(asmVersion1 != null && asmVersion2 != null && ! asmVersion1.equals(asmVersion2))
			offering1.setAssemblyVersion(new Version(asmVersion2.toString()));
		
		IAssembly asm1 = offering1.getAssembly();
		IAssembly asm2 = offering2.getAssembly();
		if(asm1 == null && asm2 != null)
			offering1.setAssembly(asm2);
		else if(asm1 != null && asm2 == null)
			offering1.setAssembly(null);
		else if(asm1 != null && asm2 != null && ! asm1.equals(asm2))
			offering1.setAssembly(asm2);
		
		IFeatureGroup group1 = offering1.getFeatureGroup();
		IFeatureGroup group2 = offering2.getFeatureGroup();
		// A differing non-null group is merged into group1 rather than replaced, so offering1
		// keeps its own group object.
		if(group1 == null && group2 != null)
			offering1.setFeatureGroup(group2);
		else if(group1 != null && group2 == null)
			offering1.setFeatureGroup(null);
		else if(group1 != null && group2 != null && ! group1.equals(group2))
			updateFeatureGroup(group1, group2);
	}

	private void updateFeatureGroup(IFeatureGroup group1, IFeatureGroup group2) {				
		Information info1 = group1.getInformation();
		Information info2 = group2.getInformation();
		if(info1 == null && info2 != null)
			group1.setInformation(info2);
		else if(info1 != null && info2 == null)
			group1.setInformation(null);
		else if(info1 != null && info2 != null && ! info1.equals(info2))
			group1.setInformation(info2);
		
		FeatureKind kind1 = group1.getKind();
		FeatureKind kind2 = group2.getKind();
		if(kind1 == null && kind2 != null)
			group1.setKind(kind2);
		else if(kind1 != null && kind2 == null)
			group1.setKind(null);
		else if(kind1 != null && kind2 != null && !kind1.equals(kind2))
			group1.setKind(kind2);
		
		// Membership is decided by List.contains, so by equals. A feature on both sides stays as
		// group1's instance and is not swapped for group2's. Example: features1 [A, B] and
		// features2 [B, C] keep B, remove A, then add C through addFeature.
		List features1 = group1.getFeatures();
		List features2 = group2.getFeatures();
		for(Iterator features1Iterator = features1.iterator();features1Iterator.hasNext();) {
			Feature feature1 = (Feature)features1Iterator.next();
			if( ! features2.contains(feature1)) {
				// Removing through the iterator lets the list shrink inside the loop without a
				// ConcurrentModificationException.
				features1Iterator.remove();
			}
		}
		
		for(Iterator features2Iterator = features2.iterator();features2Iterator.hasNext();) {
			Feature feature2 = (Feature)features2Iterator.next();
			if( ! features1.contains(feature2)) {
				group1.addFeature(feature2);
			}
		}
		
		// Subgroups follow the same remove-then-add rule. An equal subgroup is kept as is, and its
		// own contents are not compared.
		List featureGroups1 = group1.getGroups();
		List featureGroups2 = group2.getGroups();
		
		for(Iterator groups1Iterator = featureGroups1.iterator();groups1Iterator.hasNext();) {
			FeatureGroup featureGroup1 = (FeatureGroup)groups1Iterator.next();
			if( ! featureGroups2.contains(featureGroup1)) {
				groups1Iterator.remove();
			}
		}
		
		for(Iterator groups2Iterator = featureGroups2.iterator();groups2Iterator.hasNext();) {
			FeatureGroup featureGroup2 = (FeatureGroup)groups2Iterator.next();
			if( ! featureGroups1.contains(featureGroup2)) {
				group1.addGroup(featureGroup2);
			}
		}
	}
}
