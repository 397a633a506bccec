/*
 * Hands out one shared AccountUtil and one shared MSPDeskUtilStub, each created when the class
 * initialises.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.util.MSPDeskUtilStub;

public class MSPFactory {

    private static final AccountUtil ACCOUNT_UTIL = new AccountUtil();
    private static final MSPDeskUtilStub MSP_DESK_UTIL = new MSPDeskUtilStub();

    public static AccountUtil getAccountUtil() {
        return ACCOUNT_UTIL;
    }

    public static MSPDeskUtilStub getMSPDeskUtil() {
        return MSP_DESK_UTIL;
    }
}
