/*
 * Drives AdBridge as the page would, under the ads stub, and checks the page callbacks each call
 * adds. A test starts the activity, waits for ads initialization, acts, drains the main looper and
 * compares only the callbacks recorded after its count. MobileAds.fill makes the stub's loads fill
 * or fail.
 */
package kr.ai.jdo.bodytalk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;

import com.google.android.gms.ads.MobileAds;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AdBridgeTest extends AppTestBase {

    @Test
    public void interstitialShowsThenClosesAndLoadsTheNext() throws Exception {
        start();
        waitForAdsInit();
        assertTrue(ab.interReady());

        // Counting first keeps earlier callbacks, such as the billing state posted at start, out
        // of the comparison.
        int before = calls().size();
        ab.interstitial();
        idle();
        assertEquals(Arrays.asList("onAdClosed(inter)"), calls().subList(before, calls().size()));
        // The closed interstitial must be replaced by a fresh load, which the filling stub answers
        // at once.
        assertTrue(ab.interReady());
    }

    @Test
    public void rewardedPackIsShownThenRewarded() throws Exception {
        start();
        waitForAdsInit();
        assertTrue(ab.rewardReady("pack"));

        int before = calls().size();
        ab.showReward("pack");
        idle();
        assertEquals(Arrays.asList("onAdShown(pack)", "onAdReward(pack)"), calls().subList(before, calls().size()));
    }

    @Test
    public void withAdsRemovedTheInterstitialIsSkippedAndTheRewardLoadsOnDemand() throws Exception {
        MobileAds.fill = false;   // nothing preloaded: the reward below can only come on demand
        start();
        waitForAdsInit();
        jb.setRights("{\"noAds\":true}");
        idle();
        MobileAds.fill = true;
        assertFalse(ab.interReady());
        assertTrue(ab.rewardReady("pack"));

        int before = calls().size();
        // With ads removed the interstitial is expected to answer onAdClosed at once, so the page
        // carries on as if an ad had closed.
        ab.interstitial();
        ab.showReward("pack");
        idle();
        assertEquals(Arrays.asList("onAdClosed(inter)", "onAdShown(pack)", "onAdReward(pack)"),
                calls().subList(before, calls().size()));
    }

    @Test
    public void withNoFillLoadsAreRetriedFourTimesAndTheJobsStillAnswer() throws Exception {
        MobileAds.fill = false;
        start();
        waitForAdsInit();

        List<Long> waits = new ArrayList<>();
        Duration next;
        // Steps the looper from one scheduled task to the next and records each wait in whole
        // seconds; the cap of ten keeps an endless retry chain from hanging the test.
        while (!(next = shadowOf(getMainLooper()).getNextScheduledTaskTime()).isZero() && waits.size() < 10) {
            long wait = next.toMillis() - SystemClock.uptimeMillis();
            waits.add(wait / 1000);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(wait));
        }
        // Four retries whose waits double from 5 s, giving 5, 10, 20 and 40, and the loop ends
        // because nothing is scheduled after the fourth.
        assertEquals(Arrays.asList(5L, 10L, 20L, 40L), waits);

        assertFalse(ab.interReady());
        assertFalse(ab.rewardReady("pack"));
        int before = calls().size();
        ab.interstitial();
        ab.showReward("pack");
        idle();
        assertEquals(Arrays.asList("onAdClosed(inter)", "onAdFail(pack)"), calls().subList(before, calls().size()));
    }

    @Test
    public void anUnknownOrNullTagFails() throws Exception {
        start();
        assertFalse(ab.rewardReady("nope"));
        assertFalse(ab.rewardReady(null));

        int before = calls().size();
        ab.showReward("nope");
        ab.showReward(null);
        idle();
        // A null tag is expected to come back as an empty argument.
        assertEquals(Arrays.asList("onAdFail(nope)", "onAdFail()"), calls().subList(before, calls().size()));
    }
}
