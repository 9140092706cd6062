// Stand-in for the Google Mobile Ads SDK: MobileAds. Initialising does nothing and contacts nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
