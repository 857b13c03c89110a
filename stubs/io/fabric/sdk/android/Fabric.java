// Stand-in for Fabric: plain, with(context, kits) starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Its with method does nothing, unlike Fabric, which initializes the given kits.
 */
public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
