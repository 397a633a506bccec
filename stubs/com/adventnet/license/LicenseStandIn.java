// Stand-in for the licence server: it always refuses. No edition (MSP, SCP) and no module is
// licensed, and nothing can change these answers.
package com.adventnet.license;

public final class LicenseStandIn {

    private LicenseStandIn() {
    }

    public static boolean isEditionLicensed(String edition) {
        return false;
    }

    public static boolean isModuleLicensed(String moduleName) {
        return false;
    }
}
