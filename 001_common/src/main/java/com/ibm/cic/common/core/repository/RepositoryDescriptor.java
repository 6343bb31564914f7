/*
 * Wraps one extension configuration element that declares a repository type, and turns it into
 * working repository objects. Identity comes from the declaring extension's simple identifier plus
 * the "version" attribute, and both equals and toString use them. Every create method follows one
 * path: createRepositoryObject builds and initializes the class named by the "class" attribute,
 * the caller then opens an existing repository or creates a new one, and setMemoryCache may wrap
 * the result in a handler declared by a MemoryCache child. Priority is parsed once and kept, while
 * repository parameters are rebuilt from child elements on each call.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.preferences.ICicPreferenceConstants;

import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.InvalidRegistryObjectException;

/**
 * This class represents a repository type declared by an extension configuration element.
 */
public class RepositoryDescriptor {

	/**
	 * Getters read attributes and children from this element on each call instead of copying them
	 * at construction.
	 */
	private final IConfigurationElement m_element;
	private Class memoryCacheClass;
	private Class persistenceCacheClass;
	private boolean readOnly;
	private boolean searchable;
	/**
	 * Filled lazily by getPriority; null means not yet parsed.
	 */
	private RepositoryTypePriority priority = null;

	// Constants for the configuration file
	static final String VERSION = "version"; //$NON-NLS-1$
	static final String REPOSITORY_CLASS = "class"; //$NON-NLS-1$
	static final String HANDLER_CLASS = "class_handler"; //$NON-NLS-1$
	private static final String PARAMETERS = "RepositoryParameters"; //$NON-NLS-1$
	private static final String PROPERTY_KEY = "key"; //$NON-NLS-1$
	private static final String PROPERTY_LABEL = "label"; //$NON-NLS-1$
	private static final String PROPERTY_DESCR = "description"; //$NON-NLS-1$
	private static final String PROPERTY_TYPE = "type"; //$NON-NLS-1$
	private static final String PROPERTY_DEFAULT = "default"; //$NON-NLS-1$
	private static final String PROPERTY_REQUIRED = "required"; //$NON-NLS-1$
	private static final String PROPERTY_PASSWORD = "password"; //$NON-NLS-1$
	private static final String MEMORY_CACHE = "MemoryCache"; //$NON-NLS-1$
	private static final String PRIORITY = "Priority"; //$NON-NLS-1$
	private static final String NAME = "name"; //$NON-NLS-1$
	private static final String WEIGHT = "weight"; //$NON-NLS-1$
	/**
	 * Used by getWeight when the weight attribute is missing or not an integer.
	 */
	private static final int DEFAULT_WEIGHT = 50;

	/**
	 * A non-static inner class, so each instance keeps a reference to its enclosing descriptor;
	 * instances come from getRepositoryParameters.
	 */
	public class RepositoryParameter {
		public ICicPreferenceConstants.PreferenceTag tag;
		public String defaultValue;
		public boolean isRequired;
		public boolean isPassword;
		
		public RepositoryParameter(ICicPreferenceConstants.PreferenceTag tag, String defaultValue, boolean isRequired, boolean isPassword)
		{
			this.tag = tag;
			this.defaultValue = defaultValue;
			this.isRequired = isRequired;
			this.isPassword = isPassword;
		}
	}
	
	//	PUBLIC CONSTRUCTORS -------------------------------------------
	public RepositoryDescriptor (IConfigurationElement element)
	{
		m_element = element;
	} 

	//	PUBLIC INSTANCE METHODS ----------------------------------------
	/**
	 * Get the underlying configuration element
	 */
	public IConfigurationElement getElement ()
	{
		return m_element;
	}

	/**
	 * Returns the repository type
	 * @return The repository type.
	 */
	public String getType ()
	{
		// The type comes from the declaring extension, not from an attribute, so elements declared
		// in one extension share a type.
		String return_value = 
			getElement ().getDeclaringExtension ().getSimpleIdentifier ();
		return return_value;
	}

	/**
	 * Returns the version of the repository
	 * @return  Repository version
	 */
	public String getVersion ()
	{
		String return_value =
			getElement ().getAttribute (VERSION);
		return return_value;
	}
	
	/**
	 * Returns the weight of the repository
	 * @return int
	 */
	public int getWeight()
	{
		String weight = getElement ().getAttribute (WEIGHT);
		try {
			// A missing attribute makes parseInt throw, and the catch turns that into the default:
			// "70" gives 70, while "abc" or no attribute gives 50.
			return Integer.parseInt (weight);
		}
		catch (Throwable e)
		{
			return DEFAULT_WEIGHT;
		}
	}

	/**
	 * Creates the object that manages the repository, opening the existing repository
	 * or, if that fails and tryToCreate is set, creating a new one.
	 * @param repInfo Information about the repository
	 * @param tryToCreate whether to create the repository if it cannot be opened
	 * @return Instance of the Repository object described by this RepositoryDescriptor.
	 */
	public IRepository createInitializedExistingOrNewRepositoryObject (
		IRepositoryInfo repInfo,  
		boolean          tryToCreate ) 
		throws CoreException, IOException
	{
		AbstractBaseRepository return_value = null;

		// Null here means initialization failed; the reason is left on repInfo as its last
		// operation status.
		return_value = createRepositoryObject (repInfo, null);

		if (return_value != null)
		{
			IStatus status = null;

			status = return_value.addExistingRepository ();

			// Creation is tried only when opening fails and tryToCreate is set. A successful open
			// never calls createRepository.
			if ((status.isOK () == false) && (tryToCreate == true))
			{
				status = return_value.createRepository ();
			}

			if (status.isOK () == false)
			{
				return_value = null;
			}
			
			// setMemoryCache passes null straight back, so a failed result stays null. When a
			// handler wraps the repository, the handler is returned, and the cast then requires it
			// to extend AbstractBaseRepository.
			return_value = (AbstractBaseRepository) setMemoryCache(return_value);
		}

		return return_value;
	}

	/**
	 * Creates the object that manages the repository and creates a new repository.
	 * @param repInfo Information about the repository
	 * @return Instance of the Repository object described by this RepositoryDescriptor.
	 */
	public IRepository createInitializedNewRepositoryObject (
		IRepositoryInfo repInfo)
		throws CoreException, IOException
	{
		AbstractBaseRepository return_value = null;

		return_value = createRepositoryObject (repInfo, null);

		if (return_value != null)
		{
			IStatus status = null;

			status = return_value.createRepository ();

			if (status.isOK () == false)
			{
				return_value = null;
			}
			
			return_value = (AbstractBaseRepository) setMemoryCache(return_value);
		}

		return return_value;
	}

	/**
	 * Creates the object that manages the repository and opens the existing repository.
	 * @param repInfo Information about the repository
	 * @return Instance of the Repository object described by this RepositoryDescriptor.
	 */
	public IRepository createInitializedExistingRepositoryObject (
		IRepositoryInfo repInfo)
		throws CoreException, IOException
	{

		AbstractBaseRepository return_value = null;

		return_value = createRepositoryObject (repInfo, null);

		if (return_value != null)
		{
			IStatus status = null;

			status = return_value.addExistingRepository ();

			if (status.isOK () == false)
			{
				return_value = null;
			}
			else
			{
				// Cache wrapping happens only after the existing repository opened successfully.
				return_value = (AbstractBaseRepository) setMemoryCache(return_value);
			}
		}

		return return_value;
	}

	public AbstractBaseRepository createRepositoryObject (
		IRepositoryInfo repInfo,
		IProgressMonitor    progressMonitor)
		throws CoreException
	{

		AbstractBaseRepository return_value = null;

		// createExecutableExtension throws CoreException if the class cannot be created, and the
		// cast requires the instance to extend AbstractBaseRepository.
		return_value = (AbstractBaseRepository)getElement().createExecutableExtension (
			REPOSITORY_CLASS);

		if (return_value != null)
		{
			repInfo.setLastOperationStatus (
				return_value.initializeRepository (repInfo, null));
			if (repInfo.getLastOperationStatus ().isOK () == false)
			{
				return_value = null;
			}
		}

		return return_value;
	}
	
	public RepositoryTypePriority getPriority()
	{
		if ( priority == null )
		{
			// The element must have at least one Priority child, or index 0 throws; only the first
			// child's name is parsed.
			String pr = getElement().getChildren(PRIORITY)[0].getAttribute(NAME);
			priority = RepositoryTypePriority.parse( pr );
		}
		return priority;
	}
	
	public IRepository setMemoryCache(IRepository repository) throws CoreException
	{
		IRepository return_value = repository;
		if (repository != null)
		{
			try
			{
				// Only the first MemoryCache child is consulted, and it needs both the
				// class_handler and class attributes; otherwise the repository is returned
				// unwrapped.
				IConfigurationElement[] memCache = getElement().getChildren(MEMORY_CACHE);
				if (memCache.length > 0)
				{
					String handlerName = memCache[0].getAttribute(HANDLER_CLASS);
					String className = memCache[0].getAttribute(REPOSITORY_CLASS);
					if ((handlerName != null) & (className != null))
					{
						IRepositoryCacheHandler cacheHandler = (IRepositoryCacheHandler) memCache[0].createExecutableExtension(HANDLER_CLASS);
						
						IRepository memoryCache = (IRepository) memCache[0].createExecutableExtension(REPOSITORY_CLASS);
						if (memoryCache instanceof AbstractBaseRepository)
						{
							// The memory cache takes its repository info from the backing
							// repository, and the returned object replaces the original cache
							// reference.
							memoryCache = ((AbstractBaseRepository)memoryCache).setUniqueRepositoryInfo(repository);
						}
						// The handler replaces the repository only when setUpRepositories reports
						// success; otherwise the original repository is returned.
						if (cacheHandler.setUpRepositories(repository, memoryCache))
						{
							return_value = cacheHandler;
						}
					}
				}
						
			}
			catch (InvalidRegistryObjectException e)
			{
				 // Registry and instantiation errors are printed and swallowed, so the caller
				 // still gets the unwrapped repository.
				 e.printStackTrace();
			}
			catch (CoreException e)
			{
				 e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return return_value;
	}
	
	public RepositoryParameter[] getRepositoryParameters()
	{
		ArrayList return_value = new ArrayList();
		// Each RepositoryParameters child yields one parameter, in declaration order; with no
		// children the result is an empty array.
		IConfigurationElement[] params = getElement().getChildren( PARAMETERS );
		for ( int i = 0; i< params.length; i++)
		{
			String key = params[i].getAttribute(PROPERTY_KEY);
			String label = params[i].getAttribute(PROPERTY_LABEL);
			String descr = params[i].getAttribute(PROPERTY_DESCR);
			String type = params[i].getAttribute(PROPERTY_TYPE);
			String defaultVal = params[i].getAttribute(PROPERTY_DEFAULT);
			String requiredVal = params[i].getAttribute(PROPERTY_REQUIRED);
			String passwordVal = params[i].getAttribute(PROPERTY_PASSWORD);
			// A missing type defaults to 1, and a non-numeric type makes Integer.valueOf throw
			// NumberFormatException out of this method.
			ICicPreferenceConstants.PreferenceTag tag = new ICicPreferenceConstants.PreferenceTag(key, label, descr, type == null ? 1 : Integer.valueOf(type).intValue());
			// A missing default becomes an empty string. Required and password default to false,
			// and Boolean.valueOf is true only for "true" in any case, so "yes" gives false.
			return_value.add(new RepositoryParameter(tag, defaultVal == null ? "" : defaultVal, //$NON-NLS-1$
				 requiredVal == null ? false : Boolean.valueOf(requiredVal).booleanValue(),
				 passwordVal == null ? false : Boolean.valueOf(passwordVal).booleanValue()));
		}
		return (RepositoryParameter[])return_value.toArray(new RepositoryParameter[return_value.size()]);
	}
	
	public Class getMemoryCacheClass()
	{
		return memoryCacheClass;
	}
	
	public Class getPersistenceCacheClass()
	{
		return persistenceCacheClass;
	}
	
	public boolean isReadOnly()
	{
		return readOnly;
	}
	
	public boolean isSearchable()
	{
		return searchable;
	}
	
	
	public boolean equals( Object o )
	{
		if ( o instanceof RepositoryDescriptor )
		{
			RepositoryDescriptor other = (RepositoryDescriptor)o;
			// Two descriptors are equal when type and version match; the element itself and the
			// weight are ignored.
			if ( other.getType().equals( getType() ) && 
				 other.getVersion().equals( getVersion() ) )
			{
				return true;
			}
		}
		return false;
	}
	
	public String toString()
	{
		// For type "x" and version "1.0" this yields Type:'x'  Version:'1.0'.
		return new StringBuffer("Type:'").append(getType()) //$NON-NLS-1$
			.append("'  Version:'") //$NON-NLS-1$
			.append(getVersion())
			.append("'") //$NON-NLS-1$
			.toString();
	}
}
