package com.adventnet.servicedesk.utils;

import java.util.ResourceBundle;

/**
 * The texts of ApplicationResources for a user. No language is stored per user, so every user
 * reads the default texts.
 */
public class SDResourceBundle {

    private final ResourceBundle bundle;

    public SDResourceBundle(Long userId) {
        this.bundle = ResourceBundle.getBundle("ApplicationResources");
    }

    public String getString(String key) {
        return bundle.getString(key);
    }
}
