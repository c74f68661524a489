/*
 * Application startup that builds a notification service configuration and starts it enabled
 * before any activity runs.
 */
package com.ralnodor.foodstickers.activity;

import android.app.Application;

import unnamed.ServiceConfig;

public class myapplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        ServiceConfig.builder(this)
                .withKind(ServiceConfig.Kind.Notification)
                .withEnabled(true)
                .start();
    }
}
