/*
 * Adapts artifacts to install-size information through the Eclipse adapter mechanism. getAdapter
 * wraps an IArtifact in a small private adapter that holds only that artifact, and getAdapterList
 * advertises IInstallSizeInfo as the offered type. The adapter reads install and download sizes
 * from the artifact's content info each time they are asked for.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.artifactrepo.impl.ArtifactFormatterUtil;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.model.adapterdata.IInstallSizeInfo;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IAdapterFactory;

public class ArtifactToInstallSizeAdapterFactory implements IAdapterFactory {
	private static class ArtifactToInstallSizeAdapter implements IAdaptable, IInstallSizeInfo {
		private final IArtifact artifact;
		
		public ArtifactToInstallSizeAdapter(IArtifact artifact) {
			this.artifact = artifact;
		}
		
		public IArtifact getArtifact() {		
			return this.artifact;
		}
		
		/**
		 * Two wrappers are equal when their artifacts are equal, so separately built wrappers for
		 * one artifact match in sets or maps; hashCode delegates the same way to keep the pair
		 * consistent.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof ArtifactToInstallSizeAdapter) {
				ArtifactToInstallSizeAdapter rhs = (ArtifactToInstallSizeAdapter) obj;
				return this.artifact.equals(rhs.artifact);
			}
			return false;
		}

		public int hashCode() {
			return this.artifact.hashCode();
		}

		/**
		 * Sizes are not cached; each call goes through the artifact's content and size info.
		 */
		public long getInstallSize() {
			return artifact.getContentInfo().getSizeInfo().getInstallSize();	
		}

		public IArtifactKey getArtifactKey() {
			return artifact.getKey();
		}

		public long getDownloadSize() {
			return artifact.getContentInfo().getSizeInfo().getDownloadSize();
		}

		/**
		 * IArtifact unwraps to the artifact, any type this wrapper is an instance of returns the
		 * wrapper itself, and anything else yields null.
		 */
		public Object getAdapter(Class adapter) {
			if (adapter == IArtifact.class) {
				return artifact;
			} else if (adapter.isInstance(this)) {
				return this;
			} else {
				return null;
			}
		}
		
		/**
		 * @return Returns a key-value pairs list of strings 
		 * that should allow for easy identification of the 
		 * instance. Not intended for end user display.
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(ArtifactFormatterUtil.toUserString(getArtifactKey()));
			sb.append(" installSize=").append(getInstallSize());
			sb.append(" downloadSize=").append(getDownloadSize());
			return sb.toString();
		}		
	}

	/**
	 * A new wrapper is built on each call; adapterType is not consulted, and non-artifact input
	 * yields null.
	 */
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		if (adaptableObject instanceof IArtifact) {
			return new ArtifactToInstallSizeAdapter((IArtifact) adaptableObject);
		} else {
			return null;
		}	
	}

	public Class[] getAdapterList() {
		return new Class[] {
			IInstallSizeInfo.class
		};
	}
}
