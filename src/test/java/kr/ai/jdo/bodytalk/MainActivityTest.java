/*
 * Starts the activity and checks that the WebView loaded the bundled index.html, that both bridges
 * were registered, and that the app name string and the index.html asset exist.
 */
package kr.ai.jdo.bodytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.InputStream;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsThePageWithBothBridges() throws Exception {
        start();
        MainActivity activity = controller.get();

        assertEquals("file:///android_asset/index.html", page().getLastLoadedUrl());
        assertNotNull(ab);
        assertNotNull(jb);
        assertEquals("BodyTalk", activity.getString(R.string.app_name));
        try (InputStream in = activity.getAssets().open("index.html")) {
            assertNotNull(in);
        }
    }
}
