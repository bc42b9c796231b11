/*
 * Tests BillingBridge through its JB interface against the billing stub, whose store each test
 * stocks before it starts the activity. Results come from the onBillingState and onBillingQuery
 * page callbacks and from the bridge's state, lastQuery and savedRights. Query payloads carry ok,
 * reason and a purchases list.
 */
package kr.ai.jdo.bodytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class BillingBridgeTest extends AppTestBase {

    /**
     * Flattens a payload into "ok reason purchases", so an empty reason yields the double space
     * seen in the expected strings.
     */
    private static String purchases(String query) throws Exception {
        JSONObject o = new JSONObject(query);
        return o.getBoolean("ok") + " " + o.getString("reason") + " " + o.getJSONArray("purchases");
    }

    @Test
    public void listedProductsArePricedAndNoneListedIsNotReady() throws Exception {
        BillingClient.listProduct(BillingBridge.REMOVE_ADS, "₩3,300");
        BillingClient.listProduct(BillingBridge.BUNDLE_ALL, "₩9,900");
        start();
        String ready = "{\"ready\":true,\"prices\":{\"remove_ads\":\"₩3,300\",\"bundle_all\":\"₩9,900\"}}";
        // Comparing through JSONObject makes the key order inside prices irrelevant.
        assertEquals(new JSONObject(ready).toString(), new JSONObject(last("onBillingState")).toString());
        assertEquals(last("onBillingState"), jb.state());

        // Emptying the store and starting again covers the case with nothing listed, which must
        // give not ready and empty prices.
        BillingClient.reset();
        start();
        assertEquals("{\"ready\":false,\"prices\":{}}", last("onBillingState"));
        assertEquals("{\"ready\":false,\"prices\":{}}", jb.state());
    }

    @Test
    public void anUnavailableServiceIsNotReady() throws Exception {
        BillingClient.listProduct(BillingBridge.REMOVE_ADS, "₩3,300");
        BillingClient.setUnavailable(true);
        start();
        assertEquals("{\"ready\":false,\"prices\":{}}", last("onBillingState"));
    }

    @Test
    public void aPaidPurchaseIsReportedAndAcknowledged() throws Exception {
        BillingClient.listProduct(BillingBridge.REMOVE_ADS, "₩3,300");
        BillingClient.pay(BillingBridge.REMOVE_ADS);
        start();

        jb.buy(BillingBridge.REMOVE_ADS);
        idle();
        String query = last("onBillingQuery");
        assertEquals("true  [{\"product\":\"remove_ads\",\"state\":\"PURCHASED\"}]", purchases(query));
        assertEquals(query, jb.lastQuery());

        // Reads the stub's shared store through a fresh client to confirm that the bridge
        // acknowledged the purchase.
        List<Purchase> held = new ArrayList<>();
        BillingClient.newBuilder(controller.get()).build().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().build(), (r, list) -> held.addAll(list));
        idle();
        assertTrue(held.get(0).isAcknowledged());
    }

    @Test
    public void aPurchaseFailsWhenUnpaidUnknownOrNotListed() throws Exception {
        BillingClient.listProduct(BillingBridge.REMOVE_ADS, "₩3,300");
        start();
        // Failed purchases must leave lastQuery unchanged, even though each still posts a failure
        // payload.
        String before = jb.lastQuery();

        // An unpaid product answers cancel, an id the bridge doesn't know answers unknown product,
        // and a known but unlisted id answers not ready.
        jb.buy(BillingBridge.REMOVE_ADS);
        idle();
        assertEquals("false cancel []", purchases(last("onBillingQuery")));
        jb.buy("free_stuff");
        idle();
        assertEquals("false unknown product []", purchases(last("onBillingQuery")));
        jb.buy(BillingBridge.PACK_WORK);
        idle();
        assertEquals("false not ready []", purchases(last("onBillingQuery")));
        assertEquals(before, jb.lastQuery());
    }

    @Test
    public void restoreReportsHeldPurchasesAndOnResumeQueriesAgain() throws Exception {
        BillingClient.listProduct(BillingBridge.PACK_WORK, "₩1,100");
        BillingClient.pay(BillingBridge.PACK_WORK);
        start();
        jb.buy(BillingBridge.PACK_WORK);
        idle();
        // The pending purchase is added after the buy, so restore must report held purchases in
        // both states.
        BillingClient.addPendingPurchase(BillingBridge.PACK_MEMORY);

        jb.restore();
        idle();
        String held = "true  [{\"product\":\"pack_work\",\"state\":\"PURCHASED\"},"
                + "{\"product\":\"pack_memory\",\"state\":\"PENDING\"}]";
        assertEquals(held, purchases(last("onBillingQuery")));

        // Clearing the recorded scripts makes sure the payload read after resume comes from the
        // query that onResume starts.
        page().scripts.clear();
        controller.pause().resume();
        idle();
        assertEquals(held, purchases(last("onBillingQuery")));
    }

    @Test
    public void restoreOfflineReportsAndConnectsAgain() throws Exception {
        BillingClient.setUnavailable(true);
        start();
        // The service returns before restore, which is expected to report offline first, then
        // connect again and report the empty store.
        BillingClient.setUnavailable(false);
        page().scripts.clear();

        jb.restore();
        idle();
        List<String> queries = new ArrayList<>();
        for (String q : args("onBillingQuery")) queries.add(purchases(q));
        assertEquals(List.of("false offline []", "true  []"), queries);
    }

    @Test
    public void rightsAreKeptAndStopAdsUntilAMalformedPayloadIsIgnored() throws Exception {
        start();
        waitForAdsInit();
        assertTrue(ab.interReady());
        String rights = "{\"noAds\":true,\"products\":[\"remove_ads\"]}";
        jb.setRights(rights);
        idle();
        assertEquals(rights, jb.savedRights());
        assertFalse(ab.interReady());

        // A malformed payload is ignored, so the saved rights stay as they were.
        jb.setRights("{not json");
        idle();
        assertEquals(rights, jb.savedRights());

        // A new activity shows that the rights persist and still keep the interstitial off.
        start();
        assertFalse(ab.interReady());
        assertEquals(rights, jb.savedRights());
    }
}
