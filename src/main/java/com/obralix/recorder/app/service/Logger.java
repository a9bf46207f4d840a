package com.obralix.recorder.app.service;

import com.obralix.recorder.preferences.AppPreferences;

/**
 * The repository AppManager keeps: the remote service together with the stored settings.
 */
public class Logger {
    private final ServiceProvider service;
    private final AppPreferences storage;

    public Logger(ServiceProvider service, AppPreferences storage) {
        this.service = service;
        this.storage = storage;
    }
}
