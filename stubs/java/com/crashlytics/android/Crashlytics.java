// Stand-in for Crashlytics (a Fabric kit): sends no crash report anywhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
