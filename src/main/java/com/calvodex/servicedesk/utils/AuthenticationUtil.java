package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.MessageFormat;

public class AuthenticationUtil {

    private static final String PASSWORD_RESET_PATH = "/ResetPassword.do?uuid=";

    /**
     * The reset link on this server's host.
     */
    public static String getPasswordResetLink(String uuid) {
        return getPasswordResetLink(SDDataManager.getInstance().getProperty("server.host"), uuid);
    }

    /**
     * The reset link on the given host, with the server's protocol.
     */
    public static String getPasswordResetLink(String host, String uuid) {
        return ServiceDeskUtil.getInstance().getUrlWithProtocol(host) + PASSWORD_RESET_PATH + uuid;
    }

    /**
     * The text that tells how many hours the reset link stays valid.
     */
    public static String getForgotPasswordLinkValidity(SDResourceBundle bundle) {
        return MessageFormat.format(bundle.getString("auth.forgot.password.link.validity"),
                SDDataManager.getInstance().getProperty("password.reset.link.validity.hours"));
    }
}
