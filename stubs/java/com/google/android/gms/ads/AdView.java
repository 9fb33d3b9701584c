package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Plain stand-in for the ad service's banner view. There is no ad server here, so every load ends,
 * on the main thread, in onAdFailedToLoad and the screen goes on without an ad.
 */
public class AdView extends FrameLayout {
    private AdListener adListener;
    private boolean loading;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest adRequest) {
        loading = true;
        post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError(3, "No ad server is available."));
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    /** Releases the banner: a load still under way reports nothing afterwards. */
    public void destroy() {
        adListener = null;
        loading = false;
    }
}
