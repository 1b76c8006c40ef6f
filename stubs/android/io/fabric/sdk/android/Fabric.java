/*
 * Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK), which no registry serves.
 * with() does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
