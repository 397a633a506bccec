/*
 * Runs PasswordResetNotificationTask against an in-process GreenMail SMTP server and the
 * SDDataManager tables, checking the mail each kind of notification produces, what it stores and
 * which sender it uses. The user JSON handed over in a TaskContext selects the notification by its
 * "from" key. Setting isCommonNotification false with a PORTAL_ID sends through that portal's
 * MailServer row, and the tests show the common sender taking over when the portal has no row or
 * its server refuses connections. setUp points the mail.smtp properties at GreenMail and empties
 * the tables the task writes; tearDown clears those properties and the helpdesk id so no test sees
 * another's state.
 */
package com.calvodex.servicedesk.setup.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.MSPDeskUtilStub;
import com.adventnet.servicedesk.utils.AccountUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.net.ServerSocket;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class PasswordResetNotificationTaskTest {

    /**
     * dynamicPort avoids clashes with a fixed port; received-message counts start from zero in
     * each test, which the count assertions rely on.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    private static final SDDataManager DB = SDDataManager.getInstance();

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty("mail.smtp.host", "localhost");
        System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
        // Clears everything the tests insert, so queryRow sees only rows written by the current
        // test.
        for (String table : new String[] {"Notification", "ErrorLog", "MailServer", "RequesterAccount", "Account"}) {
            DB.update("DELETE FROM " + table);
        }
        // Only account-specific templates are removed; rows with a null ACCOUNTID stay, and the
        // MSP test relies on them as the fallback template.
        DB.update("DELETE FROM NotificationContent WHERE ACCOUNTID IS NOT NULL");
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
        System.clearProperty("notification.html.enabled");
        // Undoes the helpdesk id the portal test sets, so later tests run without one.
        MDHThreadLocal.setHelpdeskId(null);
    }

    /**
     * "from" picks the notification kind, userJson supplies the name parts for the greeting,
     * domain and username form the login name, and uuid feeds the reset link.
     */
    private static JSONObject user(String from) {
        JSONObject userJson = new JSONObject().put("first_name", "Jane").put("last_name", "Doe").put("middle_name", "").put("name", "Jane Doe");
        return new JSONObject().put("from", from).put("userId", 11L).put("username", "jdoe").put("email", "jdoe@localhost")
                .put("domain", "CORP").put("fullname", "Jane Doe").put("uuid", "abc-123").put("isCommonNotification", true)
                .put("userJson", userJson);
    }

    private static void run(JSONObject user) {
        new PasswordResetNotificationTask().executeTask(new TaskContext(user));
    }

    /**
     * Throws when nothing was received, so tests that expect no mail check the count instead.
     */
    private static MimeMessage lastMail() {
        MimeMessage[] received = greenMail.getReceivedMessages();
        return received[received.length - 1];
    }

    /**
     * For a single-part text/plain or text/html message getContent returns a String.
     */
    private static String body(MimeMessage mail) throws Exception {
        return (String) mail.getContent();
    }

    /**
     * Binds an ephemeral port and closes it at once, giving a port that very likely refuses
     * connections for the failure paths.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void successMailFillsTitleContentAndLoginName() throws Exception {
        run(user("success_mail"));
        MimeMessage mail = lastMail();
        assertEquals("jdoe@localhost", mail.getAllRecipients()[0].toString());
        assertEquals("Your ServiceDesk password was changed", mail.getSubject());
        // The Java literal holds one backslash: the login name is domain, backslash, username.
        assertEquals("Dear Jane,<br>the password of CORP\\jdoe was changed. Log in at http://localhost:8080", body(mail));

        // A "-" or empty domain drops the prefix and leaves the bare username.
        run(user("success_mail").put("domain", "-"));
        assertTrue(body(lastMail()).contains("the password of jdoe was changed"));
        run(user("success_mail").put("domain", ""));
        assertEquals(3, greenMail.getReceivedMessages().length);
        assertTrue(body(lastMail()).contains("the password of jdoe was changed"));

        // Checks that "$" comes through literally; in a Matcher replacement string "$" starts a
        // group reference.
        JSONObject dollarName = user("success_mail");
        dollarName.getJSONObject("userJson").put("first_name", "Ke$ha");
        run(dollarName);
        assertEquals(4, greenMail.getReceivedMessages().length);
        assertTrue(body(lastMail()).startsWith("Dear Ke$ha,"), body(lastMail()));
    }

    @Test
    void forgotPasswordMailHoldsTheResetLinkAndItsValidity() throws Exception {
        run(user("forgot_password"));
        MimeMessage mail = lastMail();
        assertEquals("Reset your ServiceDesk password", mail.getSubject());
        String link = "http://localhost:8080/ResetPassword.do?uuid=abc-123";
        // The link is built from the base URL and uuid and appears both as the href and as the
        // link text.
        assertTrue(body(mail).contains("open <a href='" + link + "' rel='noopener noreferrer'>" + link + "</a>"), body(mail));
        assertTrue(body(mail).endsWith("<br>This link is valid for 24 hours."), body(mail));

        // Without a uuid no mail goes out, so the count stays at the one from the first run.
        JSONObject withoutUuid = user("forgot_password");
        withoutUuid.remove("uuid");
        run(withoutUuid);
        assertEquals(1, greenMail.getReceivedMessages().length);
    }

    @Test
    void requesterLoginMailIsSentAndStoredWithItsMessageId() throws Exception {
        run(user("requester_login"));
        MimeMessage mail = lastMail();
        assertEquals("Your ServiceDesk login details", mail.getSubject());
        assertTrue(body(mail).startsWith("Dear Jane,<br>your login name is CORP\\jdoe."), body(mail));
        // The stored row must match the sent mail: message id, user id, recipient and the exact
        // body.
        Map<String, Object> stored = DB.queryRow("SELECT * FROM Notification");
        assertEquals(mail.getMessageID(), stored.get("MESSAGEID"));
        assertEquals(11L, stored.get("USERID"));
        assertEquals("jdoe@localhost", stored.get("TOADDRESS"));
        assertEquals(body(mail), stored.get("CONTENT"));
    }

    @Test
    void failureOnBothSendersIsLoggedForAdminAndNothingIsStored() throws Exception {
        // Both the portal server row and the common SMTP port point at the closed port, so every
        // send fails.
        int deadPort = closedPort();
        System.setProperty("mail.smtp.port", String.valueOf(deadPort));
        DB.update("INSERT INTO MailServer (PORTALID, HOST, PORT, SENDER) VALUES (?, ?, ?, ?)", 7L, "localhost", deadPort, "portal7@localhost");
        run(user("requester_login").put("isCommonNotification", false).put("PORTAL_ID", 7L));
        assertEquals(0, greenMail.getReceivedMessages().length);
        // The failure is logged under the Admin module and no Notification row is written.
        assertEquals("Admin", DB.queryRow("SELECT MODULE FROM ErrorLog").get("MODULE"));
        assertNull(DB.queryRow("SELECT * FROM Notification"));
    }

    @Test
    void portalMailGoesThroughThePortalServerAndTheCallersPortalIsRestored() throws Exception {
        DB.update("INSERT INTO MailServer (PORTALID, HOST, PORT, SENDER) VALUES (?, ?, ?, ?)", 7L, "localhost", greenMail.getSmtp().getPort(), "portal7@localhost");
        // Set before the run and checked after it: the caller's helpdesk id must be unchanged.
        MDHThreadLocal.setHelpdeskId(42L);
        run(user("success_mail").put("isCommonNotification", false).put("PORTAL_ID", 7L));
        assertEquals(42L, MDHThreadLocal.getHelpdesk());
        MimeMessage mail = lastMail();
        // The portal mail comes from the portal's sender and is sent as HTML by default.
        assertEquals("portal7@localhost", mail.getFrom()[0].toString());
        assertTrue(mail.getContentType().startsWith("text/html"), mail.getContentType());

        // With notification.html.enabled false the same kind of mail goes out as plain text, and
        // with isCommonNotification true from the common sender.
        System.setProperty("notification.html.enabled", "false");
        run(user("success_mail"));
        assertEquals("servicedesk@localhost", lastMail().getFrom()[0].toString());
        assertTrue(lastMail().getContentType().startsWith("text/plain"), lastMail().getContentType());
    }

    @Test
    void portalWithoutWorkingServerFallsBackToTheDirectoryServer() throws Exception {
        // Portal 8 has no MailServer row, so the common sender is used.
        run(user("success_mail").put("isCommonNotification", false).put("PORTAL_ID", 8L));
        assertEquals("servicedesk@localhost", lastMail().getFrom()[0].toString());

        // Portal 7's server refuses connections; the mail is still delivered through the common
        // sender, giving two messages in all.
        DB.update("INSERT INTO MailServer (PORTALID, HOST, PORT, SENDER) VALUES (?, ?, ?, ?)", 7L, "localhost", closedPort(), "portal7@localhost");
        run(user("success_mail").put("isCommonNotification", false).put("PORTAL_ID", 7L));
        assertEquals(2, greenMail.getReceivedMessages().length);
        assertEquals("servicedesk@localhost", lastMail().getFrom()[0].toString());
    }

    @Test
    void mspPiecesBehindTheLicenceCheck() throws Exception {
        // Account 5 has a host name and user 11 is its requester, so the URL helpers can build
        // addresses from either id.
        DB.update("INSERT INTO Account (ACCOUNTID, HOSTNAME) VALUES (?, ?)", 5L, "acme.localhost");
        DB.update("INSERT INTO RequesterAccount (USERID, ACCOUNTID) VALUES (?, ?)", 11L, 5L);
        DB.update("INSERT INTO NotificationContent (TEMPLATENAME, ACCOUNTID, SUBJECT, CONTENT) VALUES (?, ?, ?, ?)",
                "RequesterLogin_E-Mail", 5L, "Acme login", "Acme content");
        AccountUtil accounts = MSPFactory.getAccountUtil();
        assertEquals(5L, accounts.getRequesterAccount(11L));
        // The boolean chooses whether the scheme is prefixed to the host name.
        assertEquals("acme.localhost", accounts.getAccountBasedUrlForUserId(11L, false));
        assertEquals("http://acme.localhost", accounts.getAccountBasedUrlForUserId(11L, true));
        assertEquals("http://acme.localhost", accounts.getAccountBasedUrlForAccountID(5L));
        assertEquals("http://acme.localhost/ResetPassword.do?uuid=u1", AuthenticationUtil.getPasswordResetLink("acme.localhost", "u1"));

        // Account 5 has its own subject and content; account 6 has none and gets the shipped
        // template.
        MSPDeskUtilStub desk = MSPFactory.getMSPDeskUtil();
        Column content = Column.getColumn("NotificationContent", "CONTENT");
        assertEquals("Acme content", desk.getNotificationContent("RequesterLogin_E-Mail", content, 5L));
        assertEquals("Acme login", desk.getNotificationContent("RequesterLogin_E-Mail", Column.getColumn("NotificationContent", "SUBJECT"), 5L));
        assertTrue(desk.getNotificationContent("RequesterLogin_E-Mail", content, 6L).startsWith("Dear $RequesterName"));
    }
}
