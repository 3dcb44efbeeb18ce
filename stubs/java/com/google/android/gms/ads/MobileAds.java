// Stand-in for Google Mobile Ads' entry point (not served here): nothing to initialize.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
