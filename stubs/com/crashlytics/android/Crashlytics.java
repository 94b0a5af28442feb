// Stand-in for the Crashlytics crash-reporting kit, which no registry serves: a plain kit that
// reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
