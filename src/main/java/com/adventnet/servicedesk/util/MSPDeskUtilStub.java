/*
 * Reads one notification template column with a per-account override: the account's own row first,
 * then the default row stored with a null account.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;

public class MSPDeskUtilStub {

    /**
     * The column's value of the account's own template, else of the default template.
     */
    public String getNotificationContent(String templateName, Column column, Long accountId) throws ServiceDeskException {
        NotificationStringParser parser = NotificationStringParser.getInstance();
        String text = parser.getTemplateText(templateName, accountId, column.getColumnName());
        // A null from the account lookup, whether from no row or a null column, falls back to the
        // default; when accountId is already null, both lookups ask for the same row.
        return text != null ? text : parser.getTemplateText(templateName, null, column.getColumnName());
    }
}
