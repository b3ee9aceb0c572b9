/*
 * Exposes the directories and configuration the platform runs with, and derives the node role from
 * which top-level configuration section is present.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.Configuration;

import java.io.File;

public interface DravedorEnvironment {
    public enum Role {
        DravedorOS,
        Domain,
        UNKNOWN
    }


	File getDravedorDir();

	File getTmpDir();

	File getContainerDir();

	Configuration getConfiguration();

    /**
     * The OS section is checked first, so a configuration that has both sections reports
     * DravedorOS; with neither section it reports UNKNOWN.
     */
    default Role getRole() {
        if (getConfiguration().getSection("os-configuration") != null) {
            return Role.DravedorOS;
        }

        if (getConfiguration().getSection("domain-configuration") != null) {
            return Role.Domain;
        }
        return Role.UNKNOWN;
    }
}
