/*
 * Loads AdMob interstitial and rewarded ads and exposes them to the page in a WebView through
 * JavaScript-interface methods, reporting outcomes back by calling named page functions. MobileAds
 * is initialized once on a background thread, and work queued before initialization finishes runs
 * afterwards on the main thread. Loads that fail are retried with exponential backoff, and each
 * shown ad is discarded and replaced by a fresh load. A no-ads flag, read from BillingBridge at
 * construction and updated through setAdsRemoved, stops interstitials and makes rewarded ads load
 * only when the page asks to show one.
 */
package kr.ai.jdo.bodytalk;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdBridge implements BillingBridge.AdsSwitch {
    // Test ad unit IDs
    private static final String UNIT_INTER       = "ca-app-pub-3940256099942544/1033173712";
    private static final String UNIT_REWARD_PACK = "ca-app-pub-3940256099942544/5224354917";

    /**
     * Failed loads are retried after backoff(tries): 5 s, 10 s, 20 s, then 40 s. After the fourth
     * failure no more retries are scheduled, but a later readiness check or show call can still
     * start a load.
     */
    private static final int  MAX_TRIES = 4;
    private static final long RETRY_BASE_MS = 5_000;

    /**
     * Load state for one rewarded ad unit. loading blocks a second concurrent load, tries counts
     * consecutive failures for backoff, and nextAt is the earliest time a new load may start; a
     * success resets both.
     */
    private static final class RewardSlot {
        final String unit;
        volatile RewardedAd ad;
        boolean loading;
        int tries;
        long nextAt;
        RewardSlot(String unit){ this.unit = unit; }
    }

    private final Activity act;
    private final WebView  web;
    private final Handler  ui = new Handler(Looper.getMainLooper());

    /**
     * Volatile because interReady reads it on the JavaScript thread.
     */
    private volatile InterstitialAd inter;
    /**
     * These three fields do the same job for the interstitial that loading, tries and nextAt do in
     * RewardSlot.
     */
    private boolean interLoading = false;
    private int     interTries   = 0;
    private long    interNextAt  = 0L;

    /**
     * Keyed by the tag the page passes to rewardReady and showReward; a tag not in this map is
     * answered with false or onAdFail.
     */
    private final Map<String, RewardSlot> rewardSlots = new HashMap<>();

    {
        rewardSlots.put("pack", new RewardSlot(UNIT_REWARD_PACK));
    }

    private volatile boolean noAds;

    // MobileAds initialization state
    private boolean initStarted = false;
    private boolean initDone    = false;
    private final List<Runnable> afterInit = new ArrayList<>();

    public AdBridge(Activity act, WebView web) {

        this.act = act;
        this.web = web;
        this.noAds = BillingBridge.adsRemoved(act);

        if (!noAds) {
            ensureInit(new Runnable() {
                @Override public void run() {
                    loadInter();
                    for (RewardSlot s : rewardSlots.values()) loadReward(s);
                }
            });
        }
    }

    /* ================= MobileAds init ================= */

    private void ensureInit(final Runnable then) {
        // Once initialization has finished, the callback runs at once. Until then it is queued,
        // and only the first call starts initialization, so later calls just join the queue.
        if (initDone) { then.run(); return; }
        afterInit.add(then);
        if (initStarted) return;
        initStarted = true;

        new Thread(new Runnable() {
            @Override public void run() {
                RequestConfiguration cfg = new RequestConfiguration.Builder()
                        .setTestDeviceIds(emulatorTestIds())
                        .build();
                MobileAds.setRequestConfiguration(cfg);

                MobileAds.initialize(act, new OnInitializationCompleteListener() {
                    @Override public void onInitializationComplete(InitializationStatus status) {
                        // Completion is posted to the main looper, so initDone and the queue
                        // change there and queued work runs on the UI thread. The queue is copied
                        // and cleared before running so entries are not run twice.
                        ui.post(new Runnable() {
                            @Override public void run() {
                                initDone = true;
                                List<Runnable> todo = new ArrayList<>(afterInit);
                                afterInit.clear();
                                for (Runnable r : todo) r.run();
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * On an emulator, returns the uppercase hex MD5 of ANDROID_ID as the single test device ID; on
     * a real device, or if anything throws (for example a null ANDROID_ID), returns an empty list.
     */
    private List<String> emulatorTestIds() {
        String fp = String.valueOf(Build.FINGERPRINT);
        String hw = String.valueOf(Build.HARDWARE);
        boolean isEmu =
                fp.startsWith("generic") || fp.contains("emulator") ||
                        fp.contains("sdk_gphone") ||
                        hw.contains("ranchu") || hw.contains("goldfish");
        if (!isEmu) return Collections.emptyList();
        try {
            String androidId = Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] digest = MessageDigest.getInstance("MD5").digest(androidId.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02X", b));
            return Collections.singletonList(hex.toString());
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /* ================= Interstitial ================= */

    private long backoff(int tries) { return RETRY_BASE_MS << tries; }

    /**
     * Only one interstitial is held or loading at a time. Calls made before interNextAt are
     * ignored, so backoff also throttles the loads requested by interReady and interstitial.
     */
    private void loadInter() {
        if (inter != null || interLoading || noAds || BillingBridge.adsRemoved(act)) return;
        if (System.currentTimeMillis() < interNextAt) return;

        interLoading = true;
        InterstitialAd.load(
                act,
                UNIT_INTER,
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override public void onAdLoaded(InterstitialAd ad) {
                        inter = ad;
                        interLoading = false;
                        interTries = 0;
                        interNextAt = 0L;
                    }
                    @Override public void onAdFailedToLoad(LoadAdError e) {
                        inter = null;
                        interLoading = false;
                        // Example: on the first failure interTries goes from 0 to 1 and the retry
                        // is posted after 5050 ms. The extra 50 ms lands it past interNextAt,
                        // which the time check above would otherwise reject.
                        if (interTries < MAX_TRIES) {
                            long wait = backoff(interTries++);
                            interNextAt = System.currentTimeMillis() + wait;
                            ui.postDelayed(new Runnable() {
                                @Override public void run() { loadInter(); }
                            }, wait + 50);
                        }
                    }
                }
        );
    }

    @JavascriptInterface
    public boolean interReady() {
        if (noAds || BillingBridge.adsRemoved(act)) return false;
        // Called on the JavaScript thread, so the load is posted to the UI thread. This call still
        // returns false, and the page has to ask again later.
        if (inter == null) ui.post(new Runnable() { @Override public void run(){ loadInter(); } });
        return inter != null;
    }

    @JavascriptInterface
    public void interstitial() {
        ui.post(new Runnable() {
            @Override public void run() {
                InterstitialAd ad = (noAds || BillingBridge.adsRemoved(act)) ? null : inter;
                // Every path ends in onAdClosed, even when nothing is shown, so the page can
                // always carry on.
                if (ad == null) { loadInter(); toJs("onAdClosed","inter"); return; }
                // Cleared before showing so the same ad is never shown twice, and so loadInter in
                // the callbacks, which returns early while inter is set, can fetch a replacement.
                inter = null;
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override public void onAdDismissedFullScreenContent() {
                        loadInter();
                        toJs("onAdClosed","inter");
                    }
                    @Override public void onAdFailedToShowFullScreenContent(AdError e) {
                        loadInter();
                        toJs("onAdClosed","inter");
                    }
                });
                ad.show(act);
            }
        });
    }

    /* ================= Rewarded ================= */

    private void loadReward(final RewardSlot s) {
        // Unlike loadInter, this does not check BillingBridge directly; it relies on the noAds
        // field.
        if (s.ad != null || s.loading || noAds) return;
        if (System.currentTimeMillis() < s.nextAt) return;

        s.loading = true;
        RewardedAd.load(act, s.unit, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override public void onAdLoaded(RewardedAd ad) {
                s.ad = ad; s.loading = false; s.tries = 0; s.nextAt = 0L;
            }
            @Override public void onAdFailedToLoad(LoadAdError e) {
                s.ad = null; s.loading = false;
                if (s.tries < MAX_TRIES) {
                    long wait = backoff(s.tries++);
                    s.nextAt = System.currentTimeMillis() + wait;
                    ui.postDelayed(new Runnable() { @Override public void run() { loadReward(s); } }, wait + 50);
                }
            }
        });
    }

    @JavascriptInterface
    public boolean rewardReady(String tag) {
        RewardSlot s = (tag == null) ? null : rewardSlots.get(tag);
        if (s == null) return false;

        // Without ads, a tag is ready as long as it exists.
        if (noAds) return true; // without ads the reward is loaded on demand when shown

        if (s.ad == null) {
            ui.post(new Runnable() { @Override public void run(){ loadReward(s); } });
        }
        return s.ad != null;
    }

    @JavascriptInterface
    public void showReward(String tag) {
        final String safeTag = (tag == null) ? "" : tag;
        ui.post(new Runnable() {
            @Override public void run() {
                RewardSlot s = rewardSlots.get(safeTag);
                if (s == null) { toJs("onAdFail", safeTag); return; }

                RewardedAd ad = s.ad;
                // Without ads, a reward is fetched and then shown directly. With ads, a missing
                // preload fails at once and starts a background load for next time.
                if (ad == null && noAds) {
                    loadThenShow(s, safeTag);
                    return;
                }
                if (ad == null) {
                    loadReward(s);
                    toJs("onAdFail", safeTag);
                    return;
                }
                // Taken from the slot before showing, for the same reason as the interstitial.
                s.ad = null;
                showLoaded(s, ad, safeTag);
            }
        });
    }

    private void showLoaded(final RewardSlot s, RewardedAd ad, final String t) {
        // An array lets the reward listener set a flag the dismiss callback can read. Dismissal
        // reports onAdReward only if the reward was earned by then; otherwise it reports onAdFail.
        final boolean[] earned = {false};
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdShowedFullScreenContent() { toJs("onAdShown", t); }
            @Override public void onAdDismissedFullScreenContent() {
                loadReward(s);
                toJs(earned[0] ? "onAdReward" : "onAdFail", t);
            }
            @Override public void onAdFailedToShowFullScreenContent(AdError e) {
                loadReward(s);
                toJs("onAdFail", t);
            }
        });
        ad.show(act, new OnUserEarnedRewardListener() {
            @Override public void onUserEarnedReward(RewardItem item) { earned[0] = true; }
        });
    }

    /**
     * Loads without storing the ad in the slot and shows it as soon as it arrives. A failure is
     * not retried; the page just gets onAdFail.
     */
    private void loadThenShow(final RewardSlot s, final String t) {
        ensureInit(new Runnable() {
            @Override public void run() {
                RewardedAd.load(act, s.unit, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override public void onAdLoaded(RewardedAd ad) { showLoaded(s, ad, t); }
                    @Override public void onAdFailedToLoad(LoadAdError e) { toJs("onAdFail", t); }
                });
            }
        });
    }

    private void toJs(final String fn, final String tag) {
        // Quotes and backslashes are removed so the tag cannot end the JavaScript string literal.
        // The call is posted because WebView methods have to run on the UI thread, and the page
        // function runs only if it is defined.
        final String safeTag = (tag == null) ? "" : tag.replace("'", "").replace("\\", "");
        ui.post(new Runnable() {
            @Override public void run() {
                web.evaluateJavascript(
                        "(function(){ if (typeof " + fn + " === 'function') " + fn + "('" + safeTag + "'); })()",
                        null
                );
            }
        });
    }

    /* ================= No-Ads sync ================= */

    @Override
    public void setAdsRemoved(boolean removed) {
        // A repeated value returns early, so the same state reported twice does not reset or
        // reload anything.
        if (removed == noAds) return;
        noAds = removed;
        if (removed) {
            // Ads already loaded are dropped so none can be shown after removal.
            inter = null;
            for (RewardSlot s : rewardSlots.values()) s.ad = null;
        } else {
            // Only the interstitial backoff is reset; reward slots keep their tries and nextAt.
            interTries = 0; interNextAt = 0L;
            ensureInit(new Runnable() {
                @Override public void run() {
                    loadInter();
                    for (RewardSlot s : rewardSlots.values()) loadReward(s);
                }
            });
        }
    }

    public void onDestroy() {
        // Cancels pending retries and queued JavaScript calls. Loads already in flight can still
        // call back afterwards.
        ui.removeCallbacksAndMessages(null);
    }
}
