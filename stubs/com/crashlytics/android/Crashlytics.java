/*
 * Stand-in for the Crashlytics crash-report kit, which no registry here serves. It reports
 * nothing; it only lets ScanActivity.onCreate hand it to Fabric.with as it does on a device.
 */
package com.crashlytics.android;

public class Crashlytics {
}
