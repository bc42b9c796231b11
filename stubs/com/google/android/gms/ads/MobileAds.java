// Stand-in for the Google Mobile Ads SDK, which can't be had here: only what AdBridge uses.
// Every ad request fills at once unless a test switches fill off; answers come on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /** Set by tests alone: while false, every load answers onAdFailedToLoad. */
    public static volatile boolean fill = true;

    private static volatile RequestConfiguration requestConfiguration;

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { listener.onInitializationComplete(new InitializationStatus() {}); }
        });
    }
}
