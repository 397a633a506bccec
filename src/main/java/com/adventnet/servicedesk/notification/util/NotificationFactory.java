/*
 * Sends an OutgoingMail over SMTP through one of two servers: the MailServer row of the portal
 * bound to the current thread, or the mail.smtp settings of SDDataManager. Both paths feed the
 * private send. It also inserts one Notification row per mail, and the Message-ID that send
 * returns can be passed in for it. Database and mail errors are wrapped in ServiceDeskException,
 * naming the portal, recipient or server.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

/**
 * Sends mails over SMTP and records the notifications that were sent.
 */
public class NotificationFactory {

    /**
     * Created eagerly and shared; the class has no instance fields, so sharing it keeps no state
     * between callers.
     */
    private static final NotificationFactory INSTANCE = new NotificationFactory();

    public static NotificationFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Sends through the MailServer row of the current thread's portal and returns the Message-ID.
     */
    public String sendMail(OutgoingMail mail) throws ServiceDeskException {
        // The id is whatever the current thread set. When none was set it is null, and no row
        // matches PORTALID = null, so the call then fails with the no-mail-server message.
        Long portalId = MDHThreadLocal.getHelpdesk();
        Map<String, Object> server;
        try {
            server = SDDataManager.getInstance().queryRow("SELECT HOST, PORT, SENDER FROM MailServer WHERE PORTALID = ?", portalId);
        } catch (SQLException e) {
            throw new ServiceDeskException("The mail server of portal " + portalId + " could not be read", e);
        }
        if (server == null) {
            throw new ServiceDeskException("No mail server is configured for portal " + portalId);
        }
        // PORT may come back as a number, so toString turns it into the string the mail properties
        // hold; a null PORT throws NullPointerException.
        return send(mail, (String) server.get("HOST"), server.get("PORT").toString(), (String) server.get("SENDER"));
    }

    /**
     * Sends through the directory mail server of the settings and returns the Message-ID.
     */
    public String sendMailFromDirectory(OutgoingMail mail) throws ServiceDeskException {
        SDDataManager settings = SDDataManager.getInstance();
        // Any of the three may be null when neither a system property nor servicedesk.properties
        // sets it.
        return send(mail, settings.getProperty("mail.smtp.host"), settings.getProperty("mail.smtp.port"), settings.getProperty("mail.smtp.from"));
    }

    private String send(OutgoingMail mail, String host, String port, String sender) throws ServiceDeskException {
        // Properties rejects null values, so a null host or port throws NullPointerException here,
        // not ServiceDeskException.
        Properties properties = new Properties();
        properties.put("mail.smtp.host", host);
        properties.put("mail.smtp.port", port);
        // Connect and read both time out after 10000 ms, so an unreachable server fails the send
        // instead of blocking the thread.
        properties.put("mail.smtp.connectiontimeout", "10000");
        properties.put("mail.smtp.timeout", "10000");
        try {
            // A new Session is built on each call from these properties only; nothing is cached
            // between sends.
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            message.setFrom(new InternetAddress(sender));
            // InternetAddress.parse accepts a comma-separated list, so toAddress may name several
            // recipients; a malformed one raises AddressException, a MessagingException.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mail.getToAddress()));
            message.setSubject(mail.getTitle(), "UTF-8");
            // The charset is appended to the builder's type, e.g. text/html becomes "text/html;
            // charset=UTF-8".
            message.setContent(mail.getDescription(), mail.getContentType() + "; charset=UTF-8");
            Transport.send(message);
            // Transport.send saves changes before sending, and that sets the Message-ID header
            // that is read back here.
            return message.getMessageID();
        } catch (MessagingException e) {
            throw new ServiceDeskException("Mail to " + mail.getToAddress() + " through " + host + ":" + port + " failed", e);
        }
    }

    /**
     * Stores one sent notification.
     */
    public void populateNotificationTable(Long userId, Long entityId, String title, String content, String fromAddress,
            String messageId, String toAddress) throws ServiceDeskException {
        // The seven values bind in column order, and any SQL error is wrapped with the recipient
        // named.
        try {
            SDDataManager.getInstance().update(
                    "INSERT INTO Notification (USERID, ENTITYID, TITLE, CONTENT, FROMADDRESS, MESSAGEID, TOADDRESS) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    userId, entityId, title, content, fromAddress, messageId, toAddress);
        } catch (SQLException e) {
            throw new ServiceDeskException("The notification to " + toAddress + " could not be stored", e);
        }
    }
}
