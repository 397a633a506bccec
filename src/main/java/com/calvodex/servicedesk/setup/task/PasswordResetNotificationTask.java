/*
 * Sends one password-related email to a user as a task-engine job, driven by a JSON payload that
 * the task context carries as its user object. executeTask reads the payload and may switch the
 * thread's helpdesk id to the payload's portal. It then fills userJSON with placeholder values and
 * picks a title and content template by the "from" key. replacePlaceholders fills each template
 * and sendMail delivers it. Only the requester-login kind also records the sent mail. The thread's
 * previous helpdesk id is always put back in the finally block.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.MSPDeskUtilStub;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PasswordResetNotificationTask implements Task {
    Logger logger = Logger.getLogger(PasswordResetNotificationTask.class.getName());

    @Override
    public void executeTask(TaskContext tc) {
        logger.log(Level.INFO, "PasswordResetNotificationTask.executeTask() start");
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
        Long oldPortalID = MDHThreadLocal.getHelpdesk();
        try {
            // userId, username and email use get* and throw when absent, which ends the task
            // through the outer catch; the optional keys fall back to "" or false.
            JSONObject data = (JSONObject) tc.getUserObject();
            String from = data.optString("from");
            Long userId = data.getLong("userId");
            String username = data.getString("username");
            String email = data.getString("email");
            String domain = data.optString("domain");
            String fullname = data.optString("fullname");
            boolean isCommonNotification = data.optBoolean("isCommonNotification");
            if (!isCommonNotification) {
                // optLong yields 0 when PORTAL_ID is missing, so the helpdesk id becomes 0 in that
                // case rather than staying unchanged.
                Long portalID = data.optLong("PORTAL_ID");
                MDHThreadLocal.setHelpdeskId(portalID);
            }
            // An empty object is substituted so the puts below always have a target.
            JSONObject userJSON = data.optJSONObject("userJson");
            if (userJSON == null) {
                userJSON = new JSONObject();
            }
            SDResourceBundle bnd = new SDResourceBundle(userId);
            // replacePlaceholders reads userId with getLong under this license, so it must be
            // present or the placeholder step throws.
            if (ServiceDeskUtil.isMSPLicense()) {
                userJSON.put("userId", userId);
            }
            // An empty, blank or "-" domain gives the bare username. Otherwise the domain and
            // username are joined by one backslash, so for domain CORP and user jdoe the value is
            // CORP\jdoe.
            userJSON.put("login_name", domain == null || domain.trim().isEmpty() || "-".equals(domain) ? username : domain + "\\" + username);
            // The success mail needs no reset link, so this branch returns before uuid is read;
            // the payload may omit uuid for this kind, and the finally block still runs.
            if ("success_mail".equals(from)) {
                String title = bnd.getString("auth.forgotPassword.successEmail.template.title");
                title = replacePlaceholders(userJSON, title);
                String content = bnd.getString("auth.forgotPassword.successEmail.template.content");
                content = replacePlaceholders(userJSON, content);
                this.sendMail(email, title, content, isCommonNotification);
                logger.log(Level.INFO, "PasswordResetNotificationTask.executeTask() end");
                return;
            }
            // Every other kind requires uuid, because the reset link is built from it.
            String uuid = data.getString("uuid");
            String link = null;
            // Under this license the link is based on the user's own account URL; otherwise only
            // the uuid is passed.
            if (ServiceDeskUtil.isMSPLicense()) {
                link = MSPFactory.getAccountUtil().getAccountBasedUrlForUserId(userId, false);
                link = AuthenticationUtil.getPasswordResetLink(link, uuid);
            } else {
                link = AuthenticationUtil.getPasswordResetLink(uuid);
            }
            String linkValidity = AuthenticationUtil.getForgotPasswordLinkValidity(bnd);
            userJSON.put("password_reset_link", link);
            userJSON.put("link_validity", linkValidity);
            // Any other "from" value, including an empty or missing one, falls to the
            // RequesterLogin_E-Mail notification template below.
            if ("forgot_password".equals(from)) {
                String title = bnd.getString("auth.forgot.password.email.template.title");
                title = replacePlaceholders(userJSON, title);
                String content = bnd.getString("auth.forgot.password.email.template.content");
                content = replacePlaceholders(userJSON, content);
                this.sendMail(email, title, content, isCommonNotification);
            } else {
                String templateName = "RequesterLogin_E-Mail";
                String content;
                String title;
                // Templates are fetched per requester account, and $ServerAliasURL in the content
                // is filled with that account's URL first, so replacePlaceholders never sees it
                // there; Pattern.quote makes the "$" match literally.
                if (ServiceDeskUtil.isMSPLicense()) {
                    MSPDeskUtilStub mspDeskUtil = MSPFactory.getMSPDeskUtil();
                    Long notifyAccountId = MSPFactory.getAccountUtil().getRequesterAccount(userId);
                    content = mspDeskUtil.getNotificationContent(templateName, Column.getColumn("NotificationContent", "CONTENT"), notifyAccountId);
                    title = mspDeskUtil.getNotificationContent(templateName, Column.getColumn("NotificationContent", "SUBJECT"), notifyAccountId);
                    String url = MSPFactory.getAccountUtil().getAccountBasedUrlForAccountID(notifyAccountId);
                    content = content.replaceAll(Pattern.quote("$ServerAliasURL"), url);
                } else {
                    content = NotificationStringParser.getInstance().getContentConfiguration(templateName);
                    title = NotificationStringParser.getInstance().getSubjectConfiguration(templateName);
                }
                title = replacePlaceholders(userJSON, title);
                content = replacePlaceholders(userJSON, content);
                String messageID;
                // A send failure here is logged to the admin error log and ends the task without
                // storing anything; in the other two branches a send failure goes to the outer
                // catch instead.
                try {
                    messageID = sendMail(email, title, content, isCommonNotification);
                } catch (Exception e) {
                    String msg = "Exception while trying to send notification for self-service access details";
                    logger.log(Level.SEVERE, msg, e);
                    ServiceDeskUtil.getInstance().populateErrorLog("Admin", msg + " " + e.getMessage(), "");
                    return;
                }
                logger.log(Level.FINE, "MessageID of the mail notification sent to the user is {0}", messageID);
                // A null message id skips storing, so nothing is recorded for a mail without one.
                if (messageID != null) {
                    try {
                        NotificationFactory.getInstance().populateNotificationTable(userId, null, title, content, null, messageID, email);
                    } catch (ServiceDeskException e) {
                        String msg = "Exception while trying to store the notification sent for self-service access to " + fullname;
                        logger.log(Level.SEVERE, msg, e);
                        ServiceDeskUtil.getInstance().populateErrorLog("Admin", msg + " " + e.getMessage(), "");
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the steps above, including a missing required key, ends here and
            // is only printed.
            e.printStackTrace();
        } finally {
            // Runs on every exit path, including the early returns, so the thread leaves with the
            // helpdesk id it had on entry.
            MDHThreadLocal.setHelpdeskId(oldPortalID);
        }
        logger.log(Level.INFO, "PasswordResetNotificationTask.executeTask() end");
    }

    /**
     * A common notification goes only through the directory sender, and its failure reaches the
     * caller. A portal notification that fails is retried once through the directory sender, and
     * if that retry fails too, its exception reaches the caller.
     */
    private String sendMail(String email, String title, String content, boolean isCommonNotification) throws Exception {
        OutgoingMailBuilder mailBuilder = new OutgoingMailBuilder();
        mailBuilder.setSystemNotification(true).setToAddress(email).setTitle(title).setDescription(content);
        if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
            mailBuilder.setContentType("text/html");
        }
        OutgoingMail mail = mailBuilder.build();
        String messageId = null;
        try {
            messageId = isCommonNotification ? NotificationFactory.getInstance().sendMailFromDirectory(mail) : NotificationFactory.getInstance().sendMail(mail);
        } catch (Exception e) {
            // The logged id is the thread's current helpdesk id, which for a portal notification
            // is the one executeTask set from the payload.
            logger.log(Level.SEVERE, "Exception while mailing from corresponding portal " + MDHThreadLocal.getHelpdesk(), e);
            if (!isCommonNotification) {
                messageId = NotificationFactory.getInstance().sendMailFromDirectory(mail);
            } else {
                throw e;
            }
        }
        return messageId;
    }

    /**
     * A null template or an empty userJSON gives "". Calls from executeTask always pass a userJSON
     * holding at least login_name, so in those calls only a null template yields "".
     */
    private String replacePlaceholders(JSONObject userJSON, String notifString) throws Exception {
        logger.log(Level.INFO, "String to be parsed : {0}", notifString);
        if (notifString == null || userJSON == null || userJSON.length() == 0) return "";
        StringTokenizer st = new StringTokenizer(notifString, "$", true);
        logger.log(Level.FINE, "Token count : {0}", st.countTokens());
        if (!st.hasMoreTokens()) {
            return "";
        }
        String originalString = notifString;
        String serverUrl = null;
        // The server URL is the user's account URL under this license, otherwise the desk's web
        // URL with protocol.
        if (ServiceDeskUtil.isMSPLicense()) {
            Long userId = userJSON.getLong("userId");
            serverUrl = MSPFactory.getAccountUtil().getAccountBasedUrlForUserId(userId, true);
        } else {
            serverUrl = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();
        }
        // The literal replace keeps any "$" or "\" in the inserted values as written.
        notifString = notifString.replace("$ServerAliasURL", serverUrl);
        notifString = notifString.replace("$LastName", userJSON.optString("last_name"));
        notifString = notifString.replace("$MiddleName", userJSON.optString("middle_name"));
        notifString = notifString.replace("$FirstName", userJSON.optString("first_name"));
        notifString = notifString.replace("$LoginName", userJSON.optString("login_name"));
        // $RequesterName takes first_name, the same value as $FirstName.
        notifString = notifString.replace("$RequesterName", userJSON.optString("first_name"));
        notifString = notifString.replace("$ProductName", SDDataManager.getInstance().getProductName());
        notifString = notifString.replace("$ContactName", userJSON.optString("name"));
        String link = userJSON.optString("password_reset_link");
        // For a link value L the placeholder becomes <a href='L' rel='noopener noreferrer'>L</a>;
        // with no link stored, as in the success mail, the anchor has an empty href and text.
        link = "<a href='" + link + "' rel='noopener noreferrer'>" + link + "</a>";
        notifString = notifString.replace("$PasswordResetLink", link);
        notifString = notifString.replace("$LinkValidity", userJSON.optString("link_validity"));
        // The filled string is logged only when the template lacks either $PasswordResetLink or
        // $LoginName, so a mail holding both the link and the login name is not written to the
        // log.
        if (!(originalString.contains("$PasswordResetLink") && originalString.contains("$LoginName"))) {
            logger.log(Level.FINE, "Return value for parsed string : {0}", notifString);
        }
        return notifString;
    }

    @Override
    public void stopTask() {
        logger.log(Level.INFO, "PasswordResetNotificationTask.stopTask()");
    }
}
