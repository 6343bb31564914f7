package com.ibm.cic.common.core.model;

import com.ibm.cic.common.core.model.internal.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Installation context scopes.
 *
 */
public class InstallationContextScope {

    /**
     * Indexed by ordinal, so position i always holds the scope whose ordinal is i.
     */
    private static final ArrayList installContextScopes = new ArrayList();
    /**
     * Must be declared before the constants below. Static initialisers run in textual order, so
     * this list and counter are ready before the first constant calls the constructor.
     */
    private static int nextOrdinal = 0;

    /**
     * Returned when a name or ordinal does not denote a known scope.
     */
    public final static InstallationContextScope NOT_A_SCOPE = new InstallationContextScope("NotAnInstallContextScope", Messages.NotAnInstallContextScope); //$NON-NLS-1$
    /**
     * Constants get ordinals in declaration order: NOT_A_SCOPE 0, SYSTEM_SCOPE 1, PROFILE_SCOPE 2,
     * NONE_SCOPE 3. Reordering them changes each ordinal.
     */
    public final static InstallationContextScope SYSTEM_SCOPE = new InstallationContextScope("System", Messages.SystemInstallContextScope); //$NON-NLS-1$
    public final static InstallationContextScope PROFILE_SCOPE = new InstallationContextScope("Profile", Messages.ProfileInstallContextScope); //$NON-NLS-1$
    public final static InstallationContextScope NONE_SCOPE = new InstallationContextScope("None", Messages.NoneInstallContextScope); //$NON-NLS-1$

    private final transient String displayName;
    private final transient String name;
    private final int ordinal;

    /**
     * Returns the scope display name.
     * 
     * @return the scope display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the scope name.
     * 
     * @return the scope name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the ordinal of the scope.
     * 
     * @return the ordinal of the scope
     */
    public final int getOrdinal() {
        return this.ordinal;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * Returns the install context scope whose name matches the input string.
     * 
     * @param i_name the scope name string
     * @return the {@link InstallationContextScope}, or NOT_A_SCOPE if not found
     */
    public static InstallationContextScope nameToInstallContextScope(String i_name) {
        for (Iterator iterator = getInstallContextScopes().iterator(); iterator.hasNext();) {
            InstallationContextScope element = (InstallationContextScope) iterator.next();
            // The match is case sensitive. A null argument matches no name and gives NOT_A_SCOPE.
            if (element.name.equals(i_name))
                return element;
        }
        return NOT_A_SCOPE;
    }

    /**
     * Return the {@link InstallationContextScope} with the given ordinal value.
     * 
     * @param i_value the ordinal
     * @return the scope, or NOT_A_SCOPE if the ordinal is out of range
     */
    public static InstallationContextScope valueToInstallContextScope(int i_value) {
        // Ordinal 0 is NOT_A_SCOPE itself, so valueToInstallContextScope(0) returns NOT_A_SCOPE
        // just as an out-of-range value does.
        if (i_value < 0 || i_value >= installContextScopes.size())
            return NOT_A_SCOPE;
        return (InstallationContextScope) installContextScopes.get(i_value);
    }

    /**
     * Returns an unmodifiable List of the InstallationContextScopes.
     * 
     * @return a list of the install context scopes
     */
    public static List getInstallContextScopes() {
        // A read-only view: callers see scopes created later but cannot change the registry.
        return Collections.unmodifiableList(installContextScopes);
    }

    /**
     * Protected so that subclasses can add scopes. Each new instance takes the next ordinal and
     * registers itself, and the counter has no locking.
     */
    protected InstallationContextScope(String i_name, String i_displayName) {
        name = i_name;
        displayName = i_displayName;
        ordinal = nextOrdinal++;
        installContextScopes.add(ordinal, this);
    }
}
