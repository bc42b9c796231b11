/*
 * Connects a Play Billing client for five one-time products and reports its state to a WebView
 * page by running JavaScript callbacks. The constructor starts the connection. When setup
 * succeeds, product details fill the price and offer-token maps, and a purchase query runs. That
 * query acknowledges owned purchases and sends a JSON list of product states to onBillingQuery,
 * while connection and price readiness go to onBillingState. Page calls and every JS callback are
 * posted to the main thread through the shared Handler, which also carries the reconnect retries.
 * The host activity is expected to call onResume and onDestroy.
 */
package kr.ai.jdo.bodytalk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JS⇄결제 다리. WebView에 @JavascriptInterface 로 주입되어 호출되며, 구매 조회/결제 결과는
 * onBillingQuery(json), 연결·가격 상태는 onBillingState(json) 으로 JS에 통지합니다.
 *
 * 상품 — 광고제거 + pack_work / pack_love_family / pack_memory / bundle_all (모두 인앱).
 *
 *   JB.savedRights() → 저장된 권한 JSON
 *   JB.setRights(json) → 캐시 + noAds 값으로 배너 광고 즉시 반영
 */
public class BillingBridge implements PurchasesUpdatedListener {

    public static final String REMOVE_ADS   = "remove_ads";     // 광고 제거 (인앱)
    public static final String PACK_WORK    = "pack_work";
    public static final String PACK_LOVE    = "pack_love_family";
    public static final String PACK_MEMORY  = "pack_memory";
    public static final String BUNDLE_ALL   = "bundle_all";
    /**
     * This list is the whitelist for the product-details query, for buy() and for acknowledgement,
     * and it is unmodifiable so no caller can change it.
     */
    static final List<String> PRODUCTS =
            Collections.unmodifiableList(Arrays.asList(REMOVE_ADS, PACK_WORK, PACK_LOVE, PACK_MEMORY, BUNDLE_ALL));
    private static final String PREFS = "billing";
    private static final String K_NO_ADS = "no_ads";     // 광고 제거 여부
    private static final String K_RIGHTS = "rights";     // JS 권한 JSON 로컬 캐시
    /**
     * It is static so ad code can read the saved flag without a bridge instance, and it reads
     * false until setRights has stored a value.
     */
    public static boolean adsRemoved(Context c){ return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(K_NO_ADS, false); }

    /** 광고 제거 상태를 즉각 반영할 훅(배너 광고 표시/숨김). */
    public interface AdsSwitch { void setAdsRemoved(boolean removed); }

    private final Activity act;
    private final WebView web;
    private final AdsSwitch ads;
    private final BillingClient client;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * It is volatile because billing callbacks write it while state() may read it on the WebView's
     * JavaScript bridge thread.
     */
    private volatile boolean connected = false;
    /**
     * details, prices and offerTokens are written together under a lock on details: queryProducts
     * writes them, and buy and stateJson read them.
     */
    private final Map<String, ProductDetails> details = new HashMap<>();
    private final Map<String, String> prices = new HashMap<>();        // productId → 현지화 가격
    private final Map<String, String> offerTokens = new HashMap<>();   // productId → offer token (구매에 필요)
    /**
     * It stays "" until a purchase query succeeds, and failed reports never overwrite it.
     */
    private volatile String lastQuery = "";                            // 동기 JS 읽기용 최신 구매조회 JSON
    /**
     * Counts consecutive disconnect retries; a successful setup resets it to zero.
     */
    private int connectTries = 0;

    /**
     * Prefers the first entry of the offer list and falls back to the single-offer getter when the
     * list is null or empty, so it can return null.
     */
    private static ProductDetails.OneTimePurchaseOfferDetails offerOf(ProductDetails d){
        List<ProductDetails.OneTimePurchaseOfferDetails> l = d.getOneTimePurchaseOfferDetailsList();
        return (l != null && !l.isEmpty()) ? l.get(0) : d.getOneTimePurchaseOfferDetails();
    }

    public BillingBridge(Activity activity, WebView webView, AdsSwitch adsSwitch) {
        act = activity; web = webView; ads = adsSwitch;
        // Pending purchases are enabled for one-time products so the PENDING state can reach the
        // page, and the library's own auto reconnection runs alongside the manual retries.
        client = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
        // The page sees no state until the setup callback fires, which either queries products or
        // pushes a not-ready state on failure.
        connect();
    }

    private void connect() {
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult r) {
                if (r.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true; connectTries = 0;   // 새로 붙었으니 지수백오프 카운터 리셋
                    queryProducts();                      // 상품 가격 표기용
                    queryPurchases();                     // 구매 상태 → onBillingQuery
                } else { connected = false; pushState(); }
            }
            @Override public void onBillingServiceDisconnected() {
                // 연결 끊김 신호만으로도 "결제두절"로 전환하고, 백오프로 재접속(5s,10s,20s, autoReconnection 과 병행)
                connected = false; pushState();
                if (connectTries < 3) {
                    // The delay doubles per retry: tries 0, 1 and 2 give 5000, 10000 and 20000 ms.
                    // After three retries nothing more is scheduled here until a successful setup
                    // resets the counter, though onResume and restore can still call connect.
                    long delay = 5000L << connectTries; connectTries++;
                    ui.postDelayed(new Runnable(){ @Override public void run(){ connect(); } }, delay);
                }
            }
        });
    }

    /** 인앱 상품 상세(현지화 가격) 조회 — PRODUCTS 전체 */
    private void queryProducts() {
        // Builds one INAPP entry per product ID so all prices arrive in a single request.
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (String pid : PRODUCTS) {
            list.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(pid).setProductType(BillingClient.ProductType.INAPP).build());
        }
        client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(list).build(),
                (r, result) -> {
                    if (r.getResponseCode() == BillingClient.BillingResponseCode.OK && result != null
                            && result.getProductDetailsList() != null) {
                        synchronized (details) {
                            for (ProductDetails d : result.getProductDetailsList()) {
                                ProductDetails.OneTimePurchaseOfferDetails off = offerOf(d);
                                // A skipped product gets no details entry, so buy() answers "not
                                // ready" for it and stateJson leaves it out of prices.
                                if (off == null || off.getFormattedPrice() == null) continue; // 가격 없는 상품은 미표기
                                details.put(d.getProductId(), d);
                                prices.put(d.getProductId(), off.getFormattedPrice());
                                offerTokens.put(d.getProductId(), off.getOfferToken());
                            }
                        }
                    }
                    // Runs even when the query fails, so the page always hears the current
                    // readiness after a product query.
                    pushState();
                });
    }

    /** 기기 귀속 구매 조회 → 구매완료/대기 등을 JS로 통지 + acknowledge 처리. 광고제거 정책은 JS가 결정. */
    private void queryPurchases() {
        // This offline answer does not touch lastQuery, so an earlier successful result stays
        // readable.
        if (!client.isReady()) { report(false, "offline", null); return; }
        client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (r, purchases) -> {
                    boolean ok = (r.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null);
                    // A failed query sends reason "code " plus the response code and an empty
                    // purchases array.
                    report(ok, ok ? "" : "code " + r.getResponseCode(), purchases);
                });
    }

    /** 결제 창 결과 콜백 (구매 완료 / 취소 / 실패) */
    @Override
    public void onPurchasesUpdated(BillingResult r, List<Purchase> purchases) {
        int code = r.getResponseCode();
        // OK acknowledges the new purchases and then re-reads all owned items. ITEM_ALREADY_OWNED
        // only re-reads them. A cancel or any other code reports a failure with no purchases.
        if (code == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) for (Purchase p : purchases) acknowledgeIfNeeded(p); // 미승인 구매의 자동 환불 방지
            queryPurchases();
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            queryPurchases();   // 이미 소유 → 구매 상태 재조회
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            report(false, "cancel", null);
        } else {
            report(false, "code " + code, null);
        }
    }

    /** purchases(구매조회) → onBillingQuery({ok, reason, purchases:[{product,state}]}) 로 통합 통지 */
    private void report(boolean ok, String reason, List<Purchase> purchases) {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", ok);
            o.put("reason", reason == null ? "" : reason);
            JSONArray arr = new JSONArray();
            // Purchases are listed only on success, and each one is passed to acknowledgement
            // before its state is read.
            if (ok && purchases != null) {
                for (Purchase p : purchases) {
                    acknowledgeIfNeeded(p);   // 미승인 구매의 자동 환불 방지
                    String st = p.getPurchaseState() == Purchase.PurchaseState.PURCHASED ? "PURCHASED"
                              : p.getPurchaseState() == Purchase.PurchaseState.PENDING ? "PENDING" : "OTHER";
                    // Each product ID of a purchase becomes its own entry with the shared state,
                    // e.g. a bundle_all purchase yields
                    // {"product":"bundle_all","state":"PURCHASED"}.
                    for (String pid : p.getProducts()) {
                        JSONObject e = new JSONObject(); e.put("product", pid); e.put("state", st); arr.put(e);
                    }
                }
            }
            o.put("purchases", arr);
            String json = o.toString();
            // Only successful results are cached. Cancels, launch errors and offline answers are
            // still delivered to onBillingQuery but leave the cache as it was.
            if (ok) lastQuery = json;   // 최신 구매상태를 동기(JS)에서 읽을 수 있게 캐시
            toJs("onBillingQuery", json);
        } catch (Exception ignored) {}
    }

    private void acknowledgeIfNeeded(Purchase p) {
        // A PENDING purchase is not acknowledged here; a later query picks it up once it turns
        // PURCHASED.
        if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED || p.isAcknowledged()) return;
        boolean known = false;
        // One whitelisted product ID is enough to acknowledge the whole purchase.
        for (String pid : p.getProducts()) if (PRODUCTS.contains(pid)) known = true;
        if (!known) return;   // PRODUCTS 에 속한 구매만 ACK
        // The result is ignored; the next query that sees the purchase still unacknowledged calls
        // this again.
        client.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
                ack -> { /* 실패 시 다음 queryPurchases 에서 다시 ACK 시도 */ });
    }

    // ─────────────── JS ⇄ Native (WebView 브리지) ───────────────

    @JavascriptInterface
    public String state() { return stateJson(); }

    /** 마지막 구매 조회 결과(JSON, 없으면 ""). JS가 동기로 읽는다. */
    @JavascriptInterface
    public String lastQuery() { return lastQuery; }

    /** 저장된 권한 JSON 로컬 캐시 리턴(없으면 ""). */
    @JavascriptInterface
    public String savedRights() {
        // Returns exactly the string last stored by setRights.
        return act.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_RIGHTS, "");
    }

    /**
     * JS 권한 적용 — 권한 JSON 을 로컬 캐시하고 noAds 값을 K_NO_ADS 에 저장, 배너에 즉시 반영.
     */
    @JavascriptInterface
    public void setRights(String json) {
        boolean noAds;
        // A missing noAds field counts as false. An unparsable payload returns before anything is
        // written, so the saved rights and the banner keep their state.
        try { noAds = new JSONObject(json).optBoolean("noAds", false); }
        catch (Exception e) { return; }   // 빈/불량 페이로드는 무시(기존 권한 보존)
        // The rights JSON and the noAds flag are saved in one edit, and apply() writes them
        // asynchronously.
        act.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(K_RIGHTS, json)
                .putBoolean(K_NO_ADS, noAds)
                .apply();
        final boolean on = noAds;
        // The hook is posted to the main thread because JavascriptInterface calls arrive off it,
        // and a null AdsSwitch is skipped.
        ui.post(new Runnable() { @Override public void run() { if (ads != null) ads.setAdsRemoved(on); } });
    }

    /**
     * The checks and launchBillingFlow run on the main thread. The purchase outcome comes later
     * through onPurchasesUpdated, and only a failed launch is reported here.
     */
    @JavascriptInterface
    public void buy(final String productId) {
        ui.post(new Runnable() { @Override public void run() {
            if (productId == null || !PRODUCTS.contains(productId)) { report(false, "unknown product", null); return; }
            ProductDetails d; String token;
            synchronized (details) { d = details.get(productId); token = offerTokens.get(productId); }
            if (!client.isReady() || d == null) { report(false, "not ready", null); return; }
            BillingFlowParams.ProductDetailsParams.Builder pb =
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d);
            // The offer token is set only when the product's offer provided one.
            if (token != null) pb.setOfferToken(token);
            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(pb.build())).build();
            BillingResult r = client.launchBillingFlow(act, params);
            // A failed launch reports "launch " plus the code; a successful one sends nothing
            // until the purchase flow returns.
            if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) report(false, "launch " + r.getResponseCode(), null);
        }});
    }

    @JavascriptInterface
    public void restore() { ui.post(new Runnable() { @Override public void run() {
        // When not ready, the page gets an immediate offline report and a reconnect is started;
        // the purchase list follows only from a later query.
        if (client.isReady()) queryPurchases();
        else { report(false, "offline", null); connect(); }
    }}); }

    // ─────────────── 상태 → JS ───────────────

    private String stateJson() {
        try {
            JSONObject o = new JSONObject();
            JSONObject pr = new JSONObject();
            // Needs both the setup flag and the client's own readiness, so a connection that
            // dropped without a callback still shows as not ready.
            boolean rdy = connected && client.isReady();
            boolean priced = false;
            synchronized (details) {
                if (rdy) for (String pid : PRODUCTS) {
                    String p = prices.get(pid);
                    // One non-empty price is enough, e.g. only remove_ads priced gives ready true
                    // and prices with just that key.
                    if (p != null && !p.isEmpty()) { pr.put(pid, p); priced = true; }
                }
            }   // 스토어 가격이 하나도 안 잡히면 ready=false
            o.put("ready", rdy && priced);
            // When not ready, prices is an empty object, so the page never sees stale prices next
            // to ready false.
            o.put("prices", rdy && priced ? pr : new JSONObject());
            return o.toString();
        } catch (Exception e) { return "{\"ready\":false,\"prices\":{}}"; }
    }

    private void pushState() { toJs("onBillingState", stateJson()); }

    private void toJs(final String fn, final String json) {
        ui.post(new Runnable() { @Override public void run() {
            // The typeof guard makes the call a no-op when the page has not defined the function.
            // JSONObject.quote turns the JSON into a JS string literal, so the page receives a
            // string to parse rather than an object.
            web.evaluateJavascript("(function(){ if (typeof " + fn + " === 'function') " + fn
                    + "(" + JSONObject.quote(json) + "); })()", null);
        }});
    }

    /** 포그라운드 복귀 시: 외부에서 끝난 결제·환불 반영 */
    public void onResume() { if (client.isReady()) queryPurchases(); else connect(); }

    /**
     * Removing all posts cancels pending retries and queued JS callbacks before the billing
     * connection is closed.
     */
    public void onDestroy() { ui.removeCallbacksAndMessages(null); client.endConnection(); }
}
