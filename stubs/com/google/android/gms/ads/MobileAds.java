// Stand-in for Google Mobile Ads' start-up call, which is not rebuilt here: there is no ad service
// to reach, so it does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
