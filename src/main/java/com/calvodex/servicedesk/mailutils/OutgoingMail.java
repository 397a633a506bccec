/*
 * Immutable value for one mail's recipient, subject, body, content type and system-notification
 * flag. It is created only through OutgoingMailBuilder.build, whose fields the package-private
 * constructor copies.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * A mail to send: built with OutgoingMailBuilder.
 */
public class OutgoingMail {

    private final String toAddress;
    private final String title;
    private final String description;
    private final String contentType;
    private final boolean systemNotification;

    /**
     * Values are copied at build time, so calling the builder's setters afterwards does not change
     * a mail already built.
     */
    OutgoingMail(OutgoingMailBuilder builder) {
        this.toAddress = builder.toAddress;
        this.title = builder.title;
        this.description = builder.description;
        this.contentType = builder.contentType;
        this.systemNotification = builder.systemNotification;
    }

    public String getToAddress() {
        return toAddress;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean isSystemNotification() {
        return systemNotification;
    }
}
