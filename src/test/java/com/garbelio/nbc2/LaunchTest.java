/*
 * Robolectric tests of start-up. A good config signs in and loads the game page with the account
 * in its query string, and the test flag switches the page. A broken or missing config shows a
 * toast and stops before the SDK is made. The first test also logs in again and checks the kept
 * account returns with the same uid, a new token, and no token in any log line.
 */
package com.garbelio.nbc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void signsInLoadsTheGameAndGetsTheSameAccountAgain() throws Exception {
        final MainActivity activity = Host.signedIn();
        final String url = Host.url(activity);
        // A background page loads first, then the game page, and nothing else.
        assertEquals(Arrays.asList("https://game.example/bs/background-bs.html", url), WebViewUrls.loaded);
        Uri uri = Uri.parse(url);
        assertTrue(url, url.startsWith("https://game.example/index.html?uid="));
        assertEquals("Android", uri.getQueryParameter("os"));
        // usermode "1" for a guest.
        assertEquals("1", uri.getQueryParameter("usermode"));
        // The SDK keeps an info file named by the app's package on external storage, and the login
        // preferences hold the same uid.
        File info = new File(Environment.getExternalStorageDirectory(), "quickgame/linfo/com.garbelio.nbc2/info.qg");
        assertTrue(new String(Files.readAllBytes(info.toPath())).contains(uri.getQueryParameter("uid")));
        assertTrue(activity.getSharedPreferences("qg_login", 0).getString("login_info", "").contains(uri.getQueryParameter("uid")));

        // A second login sends the kept uid and token.
        activity.callLogin();
        Host.idleUntil(() -> !Host.url(activity).equals(url));
        Uri again = Uri.parse(Host.url(activity));
        assertEquals(uri.getQueryParameter("uid"), again.getQueryParameter("uid"));
        assertTrue(!uri.getQueryParameter("token").equals(again.getQueryParameter("token")));
        // No log line may contain the first token.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(uri.getQueryParameter("token")));
        }
    }

    @Test
    public void isTestLoadsTheTestUrl() throws Exception {
        final MainActivity activity = Host.start(Host.CONFIG.replace("\"isTest\":false", "\"isTest\":true"));
        Host.idleUntil(() -> Host.url(activity).contains("uid="));
        assertTrue(Host.url(activity).startsWith("https://game.example/test/?uid="));
    }

    @Test
    public void brokenOrUnreachableConfigToastsAndDoesNotSignIn() throws Exception {
        // Truncated JSON, to force a parse error.
        MainActivity activity = Host.start("{\"isTest\":");
        Host.idleUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Parse data of index config error.", ShadowToast.getTextOfLatestToast());
        // Neither the SDK instance nor the WebView is made when the config fails.
        assertNull(activity.sdkInstance);
        assertNull(activity.webview);

        Host.stop();
        activity = Host.start(null);
        // The count is 2 because the first case's toast is still counted.
        Host.idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("can't find index page", ShadowToast.getTextOfLatestToast());
        assertNull(activity.sdkInstance);
    }
}
