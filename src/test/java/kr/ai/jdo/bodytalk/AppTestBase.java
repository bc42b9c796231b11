package kr.ai.jdo.bodytalk;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.MobileAds;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as Android does and reads the page callbacks that the bridges evaluate. The app's
 * package is instrumented so that its System.currentTimeMillis follows the looper's clock, as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.RecordingWebView.class, instrumentedPackages = "kr.ai.jdo.bodytalk")
public abstract class AppTestBase {

    /** ShadowWebView keeps only the last script; this one keeps them all. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private static final Pattern CALL =
            Pattern.compile("typeof (\\w+) === 'function'\\) \\1\\((.*)\\); \\}\\)\\(\\)$");

    ActivityController<MainActivity> controller;
    WebView web;
    AdBridge ab;
    BillingBridge jb;

    @Before
    public void emptyStores() {
        MobileAds.fill = true;
        BillingClient.reset();
    }

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        ab = (AdBridge) page().getJavascriptInterface("AB");
        jb = (BillingBridge) page().getJavascriptInterface("JB");
    }

    RecordingWebView page() { return Shadow.extract(web); }

    static void idle() { shadowOf(getMainLooper()).idle(); }

    /** MobileAds.initialize runs on AdBridge's own thread: waits until its answer has reached the main looper. */
    void waitForAdsInit() throws Exception {
        Field initDone = AdBridge.class.getDeclaredField("initDone");
        initDone.setAccessible(true);
        for (int i = 0; i < 500 && !initDone.getBoolean(ab); i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
    }

    /** The page callbacks called so far, as "name(argument)", the argument decoded. */
    List<String> calls() throws Exception {
        List<String> out = new ArrayList<>();
        for (String s : page().scripts) {
            Matcher m = CALL.matcher(s);
            if (!m.find()) throw new AssertionError("not a page callback: " + s);
            String arg = m.group(2);
            arg = arg.startsWith("'") ? arg.substring(1, arg.length() - 1) : new JSONArray("[" + arg + "]").getString(0);
            out.add(m.group(1) + "(" + arg + ")");
        }
        return out;
    }

    /** The arguments of this callback's calls so far, in order. */
    List<String> args(String fn) throws Exception {
        List<String> out = new ArrayList<>();
        for (String c : calls()) if (c.startsWith(fn + "(")) out.add(c.substring(fn.length() + 1, c.length() - 1));
        return out;
    }

    /** The argument of the last call of this callback, or null. */
    String last(String fn) throws Exception {
        List<String> all = args(fn);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }
}
