/*
 * Checked exception that the service desk helpers throw, with a message and optionally the cause
 * it wraps.
 */
package com.adventnet.servicedesk;

public class ServiceDeskException extends Exception {

    public ServiceDeskException(String message) {
        super(message);
    }

    public ServiceDeskException(String message, Throwable cause) {
        super(message, cause);
    }
}
