/*
 * Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics crash reporting), which no
 * registry serves. Only the members the app calls; every call does nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void log(String msg) {
    }

    public static void logException(Throwable throwable) {
    }

    public static void setString(String key, String value) {
    }

    public static void setInt(String key, int value) {
    }

    public static void setUserIdentifier(String identifier) {
    }
}
