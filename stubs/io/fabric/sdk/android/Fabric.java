// Stand-in for the Fabric SDK: Fabric. Starting kits does nothing and contacts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
