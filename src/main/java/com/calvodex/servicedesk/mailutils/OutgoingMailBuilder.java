/*
 * Fluent builder for OutgoingMail: each setter stores its value and returns this, so calls chain.
 * build can be called again to get a separate mail with the current values.
 */
package com.calvodex.servicedesk.mailutils;

public class OutgoingMailBuilder {

    /**
     * Package-private so the OutgoingMail constructor can read them; strings that were never set
     * stay null.
     */
    String toAddress;
    String title;
    String description;
    /**
     * Used when setContentType is never called; NotificationFactory appends the UTF-8 charset to
     * it.
     */
    String contentType = "text/plain";
    boolean systemNotification;

    public OutgoingMailBuilder setToAddress(String toAddress) {
        this.toAddress = toAddress;
        return this;
    }

    public OutgoingMailBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public OutgoingMailBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public OutgoingMailBuilder setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public OutgoingMailBuilder setSystemNotification(boolean systemNotification) {
        this.systemNotification = systemNotification;
        return this;
    }

    public OutgoingMail build() {
        return new OutgoingMail(this);
    }
}
