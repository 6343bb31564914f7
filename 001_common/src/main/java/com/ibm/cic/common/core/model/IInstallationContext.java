package com.ibm.cic.common.core.model;

/**
 * Represents the installation context of an installable unit.
 * 
 */
public interface IInstallationContext extends IShareableUnit {

    /**
     * Returns whether this shared resource installation context is shareable.
     * 
     * @return a boolean indicating whether shareable.
     */
    public boolean isShareable();

    /**
     * Pairs with isShareable.
     */
    public void setIsShareable(boolean i_shareable);

    /**
     * Returns a boolean indicating whether you are allowed to specify which context shared content
     * should be installed to.
     * 
     * @return a boolean indicating whether context shared content can be qualified.
     */
    public boolean isQualifiable();

    /**
     * Pairs with isQualifiable.
     */
    public void setIsQualifiable(boolean i_qualifiable);

    public InstallationContextScope getScope();

    public void setScope(InstallationContextScope i_scope);

    public String[] getAdaptorTypes();

    public void setAdaptorTypes(String[] i_adaptorTypes);

    /**
     * Takes the adaptor types as one string, the single-string form of the array setter above.
     */
    public void setAdaptorTypes(String i_adaptorTypes);

    /**
     * Returns the adaptor types as a single string, the counterpart of the single-string setter.
     */
    public String getAdaptorTypesImage();

    public String[] getPropertyKeys();

}
