/*
 * Stand-in for io.fabric.sdk.android.Kit (Fabric SDK), which no registry serves: a kit handed to
 * Fabric.with. Nothing in it.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
