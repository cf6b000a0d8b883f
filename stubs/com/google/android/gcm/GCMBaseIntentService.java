/*
 * Stand-in for GCM's client library's base intent service. Not the real thing: it keeps only what
 * the project uses. It stores the registration that arrives and hands messages on; this stand-in's
 * service reports no errors or unregistrations, so onError and onUnregistered are not called.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + Arrays.toString(senderIds));
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        // Only registration_id is read, whereas GCM's library also checks the error and
        // unregistered extras and calls onError or onUnregistered.
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String regId = intent.getStringExtra("registration_id");
            GCMRegistrar.setRegistrationId(context, regId);
            onRegistered(context, regId);
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            onMessage(context, intent);
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
