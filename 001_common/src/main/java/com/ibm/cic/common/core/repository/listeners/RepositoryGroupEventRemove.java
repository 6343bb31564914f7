/*
 * Repository-group event that reports one repository being removed from a group. Its text form
 * appends the parent's text and then a parenthesised reference count, which is filled only when
 * the repository is a RepositoryRef.
 */
package com.ibm.cic.common.core.repository.listeners;

import com.ibm.cic.common.core.internal.repository.RepositoryRef;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryGroup;

public class RepositoryGroupEventRemove extends RepositoryGroupEvent
{
    private static final long serialVersionUID = -4544680742303632824L;

    public RepositoryGroupEventRemove(IRepositoryGroup group, IRepository source)
    {
        super(group, source);
    }
    
    @Override
	public String toString()
    {
        // The parentheses are always printed; for any repository other than a RepositoryRef they
        // stay empty, for example "()" instead of "(2)".
        return "<RepositoryGroupEventRemove:" + super.toString() //$NON-NLS-1$
            + "(" //$NON-NLS-1$ 
            + (this.getRepository() instanceof RepositoryRef?Integer.toString(((RepositoryRef)this.getRepository()).getReferenceCount()):"" ) //$NON-NLS-1$
            + ")" //$NON-NLS-1$
            + ">"; //$NON-NLS-1$
    }
}
