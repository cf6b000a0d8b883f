/*
 * Stand-in for GCM's client library, and in register for GCM's service. Not the real thing: it keeps
 * only the members that the project calls, and it makes the registration ids itself.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
    private GCMRegistrar() {}

    /** Every device is taken as able to receive messages. */
    public static void checkDevice(Context context) {}

    /** Throws when the manifest does not declare the package's C2D_MESSAGE permission. */
    public static void checkManifest(Context context) {
        // Only the permission is checked; GCM's library also throws when no receiver with the SEND
        // permission handles GCM's intents.
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    /**
     * Plays GCM's service: hands a new registration id to the app's GCMIntentService, as GCM does.
     */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        intent.putExtra("registration_id", UUID.randomUUID().toString());
        context.startService(intent);
    }

    /** The stored registration id, or "" when there is none. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    /** Nothing to release: this stand-in registers no receivers. */
    public static void onDestroy(Context context) {}

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString("regId", regId).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
