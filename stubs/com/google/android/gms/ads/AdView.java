/*
 * Stand-in for Google's ads SDK, which is not served here and whose ad service is not rebuilt:
 * a plain view that marks where the banner sits. It shows no ads; only the members that the app
 * calls are here.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void pause() {
    }

    public void resume() {
    }

    /**
     * Empty here, while the ads SDK's AdView frees its ad on destroy.
     */
    public void destroy() {
    }
}
