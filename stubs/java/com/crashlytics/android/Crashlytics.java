// Stand-in for Crashlytics (com.crashlytics.android, a crash-report host service that can't be had here): the kit handed to Fabric.with; it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Unlike the real Crashlytics, this class declares no methods such as logException or
 * setUserIdentifier.
 */
public class Crashlytics extends Kit {
}
