package com.adventnet.servicedesk.notification.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.sql.SQLException;
import java.util.Map;

/**
 * The notification templates of the NotificationContent table.
 */
public class NotificationStringParser {

    private static final NotificationStringParser INSTANCE = new NotificationStringParser();

    public static NotificationStringParser getInstance() {
        return INSTANCE;
    }

    public String getContentConfiguration(String templateName) throws ServiceDeskException {
        return getTemplateText(templateName, null, "CONTENT");
    }

    public String getSubjectConfiguration(String templateName) throws ServiceDeskException {
        return getTemplateText(templateName, null, "SUBJECT");
    }

    /**
     * The SUBJECT or CONTENT of the template for that account (null for the default template),
     * or null when there is no such template.
     */
    public String getTemplateText(String templateName, Long accountId, String columnName) throws ServiceDeskException {
        try {
            Map<String, Object> row = SDDataManager.getInstance().queryRow(
                    "SELECT SUBJECT, CONTENT FROM NotificationContent WHERE TEMPLATENAME = ? AND ACCOUNTID IS NOT DISTINCT FROM ?",
                    templateName, accountId);
            return row == null ? null : (String) row.get(columnName);
        } catch (SQLException e) {
            throw new ServiceDeskException("Template " + templateName + " could not be read", e);
        }
    }
}
