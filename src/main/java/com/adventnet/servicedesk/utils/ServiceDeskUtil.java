/*
 * Service desk helpers: license checks that ask LicenseStandIn about editions and modules, the
 * admin error-log insert, and URL building from the server.protocol and server.host settings of
 * SDDataManager.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.license.LicenseStandIn;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.sql.SQLException;

public class ServiceDeskUtil {

    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Static, unlike the instance methods; the edition names "MSP" and "SCP" are passed as given.
     */
    public static boolean isMSPLicense() {
        return LicenseStandIn.isEditionLicensed("MSP");
    }

    public static boolean isSCPLicense() {
        return LicenseStandIn.isEditionLicensed("SCP");
    }

    public boolean isModuleEnabled(String moduleName) {
        return LicenseStandIn.isModuleLicensed(moduleName);
    }

    /**
     * Writes one row of the admin error log.
     */
    public void populateErrorLog(String module, String message, String details) throws ServiceDeskException {
        // Any SQL error is wrapped, so a failed log write reaches the caller as
        // ServiceDeskException.
        try {
            SDDataManager.getInstance().update("INSERT INTO ErrorLog (MODULE, MESSAGE, DETAILS) VALUES (?, ?, ?)", module, message, details);
        } catch (SQLException e) {
            throw new ServiceDeskException("The error log could not be written", e);
        }
    }

    public boolean isHtmlEnabledForNotification() {
        // parseBoolean is true only for "true" in any case, so a missing or misspelt setting
        // leaves HTML off.
        return Boolean.parseBoolean(SDDataManager.getInstance().getProperty("notification.html.enabled"));
    }

    public String getSDWebUrlWithProtocol() {
        return getUrlWithProtocol(SDDataManager.getInstance().getProperty("server.host"));
    }

    /**
     * The host with the server's protocol in front, e.g. http://host.
     */
    public String getUrlWithProtocol(String host) {
        return SDDataManager.getInstance().getProperty("server.protocol") + "://" + host;
    }
}
