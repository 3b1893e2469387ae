/*
 * Stand-in for the Fabric crash-report service, which no registry here serves. with() starts no
 * kit and sends nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
