// Stand-in for the Google Mobile Ads SDK, which can't be had here: only what AdBridge uses.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
