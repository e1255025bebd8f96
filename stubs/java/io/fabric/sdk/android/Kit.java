// Stand-in for Fabric (io.fabric.sdk.android, a crash-report host service that can't be had here): a kit handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
