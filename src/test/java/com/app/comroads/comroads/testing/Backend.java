package com.app.comroads.comroads.testing;

import com.app.comroads.comroads.domain.network.ServiceLocator;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import standin.backend.BackendServer;

/**
 * Starts a fresh backend stand-in (stubs/servers/standin/backend) on 127.0.0.1 and a free port and
 * points the app's settings at it: app.api.url and app.web.url (ServiceLocator's base URLs) and
 * app.ping.url (WifiMonitor's ping). ServiceLocator keeps its Retrofit clients in static fields, so
 * they are cleared here and built again, against the new URL, on the next call.
 */
public final class Backend {

    private Backend() {}

    public static BackendServer start() {
        BackendServer.stop();
        BackendServer server = BackendServer.start();
        String url = BackendServer.baseUrl();
        System.setProperty("app.api.url", url);
        System.setProperty("app.web.url", url);
        System.setProperty("app.ping.url", url + "api/ping");
        try {
            for (Field field : ServiceLocator.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return server;
    }
}
