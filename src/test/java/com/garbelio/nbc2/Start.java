/*
 * Runs one scripted session as a JUnit test. run reads system properties and starts the activity
 * through Host. It waits until the WebView URL contains uid= or a toast has appeared, then calls
 * settle after each scripted step. settle idles the main looper and prints only what is new since
 * its previous call, so the three fields act as cursors that must persist across the steps of one
 * run.
 */
package com.garbelio.nbc2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.torrora.server.SdkServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, as Android would, with the game-server stand-in serving
 * -Dstart.config (a file; stubs/index-config.json by default), and prints the log and, marked ">>",
 * what the app shows. -Dstart.facebook=name,gender,picture signs in that Facebook account,
 * -Dstart.pay=JSON is sent to jsbind.sendToNative, -Dstart.press=Text,Text presses those buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * How many entries of WebViewUrls.loaded settle has already printed.
     */
    private int urlsShown;
    /**
     * Toast count at the last print, so that each toast count is reported only once.
     */
    private int toastsShown;
    /**
     * The dialog printed last, so that a later settle does not print it again.
     */
    private AlertDialog dialogShown;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status is 1 if any failure was reported.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String facebook = System.getProperty("start.facebook");
        if (facebook != null) {
            // The limit of 3 keeps further commas inside the picture, so "a,m,x,y" gives the
            // picture "x,y". Fewer than three parts make the indexing below throw.
            String[] profile = facebook.split(",", 3);
            SdkServer.setFacebookProfile(profile[0], profile[1], profile[2]);
        }
        String config = new String(Files.readAllBytes(Paths.get(System.getProperty("start.config", "stubs/index-config.json"))),
                StandardCharsets.UTF_8);
        final MainActivity activity = Host.start(config);
        Host.idleUntil(() -> Host.url(activity).contains("uid=") || ShadowToast.shownToastCount() > 0);
        settle(activity);
        String pay = System.getProperty("start.pay");
        if (pay != null) {
            System.out.println(">> page calls jsbind.sendToNative(" + pay + ")");
            ((MainActivity.AndroidtoJs) shadowOf(activity.webview).getJavascriptInterface("jsbind")).sendToNative(pay);
            settle(activity);
        }
        // An unset or empty property splits to one empty string, which isEmpty skips. "A,,B"
        // presses A, then B.
        for (String text : System.getProperty("start.press", "").split(",")) {
            if (!text.isEmpty()) {
                System.out.println(">> press " + text);
                Host.click(activity, text);
                settle(activity);
            }
        }
        Host.stop();
    }

    /** Lets the app run for a second, then prints what it has newly shown. */
    private void settle(MainActivity activity) throws InterruptedException {
        // 50 rounds of idling and 20 ms sleeps give work posted to the main looper about a second
        // to run.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (; urlsShown < WebViewUrls.loaded.size(); urlsShown++) {
            System.out.println(">> WebView loads " + WebViewUrls.loaded.get(urlsShown));
        }
        // Only the latest toast is printed, so earlier toasts shown since the last settle are
        // skipped.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println(">> Toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The identity check prints each dialog once, and isShowing skips dialogs that are already
        // dismissed.
        if (dialog != null && dialog != dialogShown && dialog.isShowing()) {
            dialogShown = dialog;
            System.out.println(">> Dialog \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage().toString().replace("\n", " / ")
                    + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
        if (activity.isFinishing()) {
            System.out.println(">> the activity is finishing");
        }
    }
}
