/*
 * Test helpers that start MainActivity under Robolectric with a stub game server, mounted external
 * storage and the SDK service's binder, then wait on and click what it shows. controller and
 * gameServer are static and hold one app at a time, so every start must be followed by stop, which
 * the tests call in tearDown. idleUntil drains the main looper every 20 ms until a condition holds
 * or 10 seconds pass.
 */
package com.garbelio.nbc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garbelio.server.GameServer;
import com.torrora.android.sdk.service.QuickGameSdkService;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The host's part, as a device would play it: the game server, the storage, the SDK service's binder. */
final class Host {

    /**
     * With isTest false the app loads defaultUrl; LaunchTest sets it to true to get testUrl.
     */
    static final String CONFIG = "{\"isTest\":false,\"testUrl\":\"https://game.example/test/\","
            + "\"defaultUrl\":\"https://game.example/index.html\",\"paybackUrl\":\"https://game.example/pay/\"}";

    private static GameServer gameServer;
    private static ActivityController<MainActivity> controller;

    /** Starts the app with the game server answering this config; with none, no game server runs. */
    static MainActivity start(String config) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A null config runs no server, so the app's config request has nothing to reach.
        gameServer = config == null ? null : new GameServer(app.getString(R.string.app_first_url), config);
        // Mounted storage lets the SDK write the info file LaunchTest reads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent bind = new Intent("com.torrora.android.sdk.PAYMENT_SERVICE");
        // Registers the service's own binder for the payment action, so the app's bindService gets
        // a PaymentService without a running service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QuickGameSdkService.class),
                Robolectric.buildService(QuickGameSdkService.class, bind).create().get().onBind(bind));
        // The list is static, so URLs from an earlier test are cleared.
        WebViewUrls.loaded.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    static MainActivity signedIn() throws Exception {
        final MainActivity activity = start(CONFIG);
        // Counted as signed in once the page URL carries a uid.
        idleUntil(() -> url(activity).contains("uid="));
        return activity;
    }

    static void stop() {
        if (controller != null) {
            // Pause, stop and destroy also run the SDK's lifecycle hooks, so billing is released.
            controller.pause().stop().destroy();
            controller = null;
        }
        if (gameServer != null) {
            gameServer.stop();
            gameServer = null;
        }
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Idling before each check lets posted main-thread work, such as login, run first.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    static String url(MainActivity activity) {
        // Empty until the activity has a WebView, then the last URL it loaded.
        return activity.webview == null ? "" : String.valueOf(shadowOf(activity.webview).getLastLoadedUrl());
    }

    /** Clicks the one view that shows this text: in the dialog that is showing, else in the activity. */
    static void click(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog takes the search, so "Logout" is found in the account dialog, not
        // behind it.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches parts of text ignoring case, so only exact text is kept;
        // "Back" would otherwise also match "Go Back".
        found.removeIf(view -> !text.equals(((TextView) view).getText().toString()));
        // Fails unless exactly one view shows the text.
        assertEquals(text, 1, found.size());
        found.get(0).performClick();
        // Runs what the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
