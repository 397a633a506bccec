package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.sql.SQLException;
import java.util.Map;

/**
 * The accounts of an MSP server: each requester belongs to one account, and each account has its
 * own host name.
 */
public class AccountUtil {

    /**
     * The account of the requester, or null when the requester has none.
     */
    public Long getRequesterAccount(Long userId) throws ServiceDeskException {
        Object accountId = queryValue("SELECT ACCOUNTID FROM RequesterAccount WHERE USERID = ?", userId);
        return accountId == null ? null : ((Number) accountId).longValue();
    }

    /**
     * The host of the requester's account, with the protocol in front when withProtocol is set.
     */
    public String getAccountBasedUrlForUserId(Long userId, boolean withProtocol) throws ServiceDeskException {
        Long accountId = getRequesterAccount(userId);
        return withProtocol ? getAccountBasedUrlForAccountID(accountId) : getAccountHost(accountId);
    }

    public String getAccountBasedUrlForAccountID(Long accountId) throws ServiceDeskException {
        String host = getAccountHost(accountId);
        return host == null ? null : ServiceDeskUtil.getInstance().getUrlWithProtocol(host);
    }

    private String getAccountHost(Long accountId) throws ServiceDeskException {
        return (String) queryValue("SELECT HOSTNAME FROM Account WHERE ACCOUNTID = ?", accountId);
    }

    private Object queryValue(String sql, Long id) throws ServiceDeskException {
        try {
            Map<String, Object> row = SDDataManager.getInstance().queryRow(sql, id);
            return row == null ? null : row.values().iterator().next();
        } catch (SQLException e) {
            throw new ServiceDeskException("Account lookup failed for " + id, e);
        }
    }
}
