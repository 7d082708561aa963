/*
 * Stand-in for the ad service's banner view: not the ad service. It loads nothing over any
 * network; every request tells the listener that no ad is there.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The listener is told at once, inside loadAd; the library reports later, after a network
     * load.
     */
    public void loadAd(AdRequest adRequest) {
        if (adListener != null) {
            // 3: no fill, there is no ad to show.
            adListener.onAdFailedToLoad(3);
        }
    }
}
