package com.calvodex.mdh;

/**
 * The portal (help desk) id that the current thread works for.
 */
public class MDHThreadLocal {

    private static final ThreadLocal<Long> HELPDESK_ID = new ThreadLocal<>();

    public static Long getHelpdesk() {
        return HELPDESK_ID.get();
    }

    public static void setHelpdeskId(Long helpdeskId) {
        HELPDESK_ID.set(helpdeskId);
    }
}
