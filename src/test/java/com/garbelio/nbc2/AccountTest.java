/*
 * Robolectric tests of the account screen and the profile data, driven through the host app with
 * Host. The first signs in as a guest, opens the account dialog from the app's button and from the
 * SDK's button, logs out and waits for a new page load. The second has the test server return a
 * profile and checks that it reaches the log.
 */
package com.garbelio.nbc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.torrora.server.SdkServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @After
    public void tearDown() {
        // Clears the test profile too, so the next test signs in without one.
        Host.stop();
        SdkServer.setFacebookProfile(null, null, null);
    }

    private static String shownAccount() {
        // The message of the newest dialog, which enterUserCenter fills with name and uid.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void floatViewAndUserCenterShowTheAccountAndLogoutSignsInAgain() throws Exception {
        final MainActivity activity = Host.signedIn();
        final String url = Host.url(activity);
        // The signed-in uid comes from the game page's query string.
        String uid = Uri.parse(url).getQueryParameter("uid");
        Host.click(activity, "User Center");
        // A guest's name is "guest" followed by its uid.
        assertEquals("guest" + uid + "\nuid: " + uid, shownAccount());
        Host.click(activity, "Back");
        Host.click(activity, "Account");
        assertEquals("guest" + uid + "\nuid: " + uid, shownAccount());

        Host.click(activity, "Logout");
        // Logout leads to a new sign-in, seen as a new page URL.
        Host.idleUntil(() -> !Host.url(activity).equals(url));
        assertNotEquals(url, Host.url(activity));
        Host.click(activity, "Account");
    }

    @Test
    public void facebookProfileSignsInAndReachesGetFBUsersLog() throws Exception {
        SdkServer.setFacebookProfile("Ann Lee", "female", "https://pic.example/ann.png");
        MainActivity activity = Host.signedIn();
        // A profile gives usermode "0", while a guest gives "1" in LaunchTest.
        assertEquals("0", Uri.parse(Host.url(activity)).getQueryParameter("usermode"));
        Host.click(activity, "Facebook");
        // The log holds each field name glued to its value.
        String log = ShadowLog.getLogsForTag("FacebookManager").toString();
        assertTrue(log, log.contains("nameAnn Lee") && log.contains("genderfemale")
                && log.contains("pichttps://pic.example/ann.png"));

        Host.click(activity, "Close");
        assertTrue(activity.isFinishing());
    }
}
