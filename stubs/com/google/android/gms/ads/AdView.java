// Stand-in for Google Mobile Ads' banner view, which is not rebuilt here: no network and no real
// ad. A loaded request shows as a plain grey strip; destroy clears it.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.GRAY);
    }

    /**
     * Does nothing here, while the library's banner pauses its ad loading.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        setBackground(null);
    }
}
