/*
 * Hosts the app in one WebView with JavaScript on, loads the bundled index.html into it, and
 * forwards resume and destroy to the bridges; onDestroy releases both bridges before it destroys
 * the WebView.
 */
package kr.ai.jdo.bodytalk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** 시작 화면: WebView 페이지에 광고(AB)·결제(JB) 다리를 주입합니다. */
public class MainActivity extends Activity {

    private WebView web;
    private AdBridge ads;
    private BillingBridge billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setBackgroundColor(getColor(R.color.bg));
        ads = new AdBridge(this, web);
        billing = new BillingBridge(this, web, ads);   // setRights 의 noAds 가 광고에 바로 반영되도록
        // Both interfaces are added before loadUrl, since a WebView exposes them only to pages
        // loaded after they are added.
        web.addJavascriptInterface(ads, "AB");
        web.addJavascriptInterface(billing, "JB");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onResume() {
        super.onResume();
        billing.onResume();
    }

    @Override
    protected void onDestroy() {
        ads.onDestroy();
        billing.onDestroy();
        web.destroy();
        super.onDestroy();
    }
}
