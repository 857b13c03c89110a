// Stand-in for the Crashlytics kit: plain, reports nothing.
package com.crashlytics.android;

/**
 * No members, unlike the kit's class with log and logException.
 */
public class Crashlytics {
}
