/*
 * Drives MainActivity under Robolectric as its portal page would. Each test starts it through
 * PortalTest.start and takes a bridge from the shadow WebView by the page's name for it. It then
 * calls the bridge, or sends the activity keys, broadcasts and lifecycle steps. It checks return
 * values, started intents, dialogs, or the scripts that page() collects by running the main
 * looper. Calls that end the process run inside exitStatus, which turns System.exit into an
 * exception so the test JVM keeps running.
 */
package com.weltatia.tv;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class AppTest extends PortalTest {
    /**
     * Returns the object MainActivity registered under this name, as the shadow WebView recorded
     * it. Callers cast it to the bridge class they expect, so an unregistered name yields null and
     * the first call on it fails.
     */
    static Object bridge(MainActivity activity, String name) {
        return shadowOf(activity.webView).getJavascriptInterface(name);
    }

    @Test
    public void answersDeviceAndDisplayQuestions() {
        MainActivity activity = start(null);
        MainActivity.DeviceBridge device = (MainActivity.DeviceBridge) bridge(activity, "device");
        assertEquals(Build.MODEL, device.GetModel());
        assertEquals("320|470", ((MainActivity.DisplayBridge) bridge(activity, "display")).GetResolution());

        // A placeholder serial gives way to the Android ID
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d");
                assertEquals("5e1f0a2b3c4d", device.GetSerial());
        // The fallback check must run before Build.SERIAL is given a real-looking value: once it
        // has one, GetSerial returns it instead of the Android ID stored above.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R58M41XYZ");
        assertEquals("R58M41XYZ", device.GetSerial());
    }

    @Test
    public void answersAppCalls() {
        MainActivity activity = start(null);
        MainActivity.SandroidBridge sandroid = (MainActivity.SandroidBridge) bridge(activity, "sandroid");
        // 1.0.9 is the version UpdateTest treats as current: serving 1.0.9 offers no update, while
        // serving 1.1.0 does.
        assertEquals("1.0.9", sandroid.GetVersion());
        assertFalse(sandroid.IsTV());
        // IsTV follows the leanback system feature: it is false before the feature is declared and
        // true right after, with no restart of the activity.
        shadowOf(activity.getPackageManager()).setSystemFeature("android.software.leanback", true);
        assertTrue(sandroid.HasFeature("android.software.leanback"));
        assertTrue(sandroid.IsTV());

        // OpenUri starts a viewer only when one is there
        shadowOf(activity).clearNextStartedActivities();
        sandroid.OpenUri("http://portal.example/help");
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/help"));
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "com.example.browser";
        viewer.activityInfo.name = "Browser";
        // Registering a resolver for an equal view intent lets the package manager find a viewer,
        // so the second OpenUri starts an activity. Only its data is compared.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, viewer);
        sandroid.OpenUri("http://portal.example/help");
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // The refused exit throws at System.exit, so nothing after it in Exit runs. The activity
        // already finishing afterwards shows that Exit finishes it before ending the process with
        // status 0.
        assertEquals(0, exitStatus(sandroid::Exit));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendsRemoteKeysToThePage() {
        MainActivity activity = start(null);
        // Drains the scripts and tasks queued by start-up, so the next page call returns only what
        // the key causes.
        page(activity);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        assertEquals(asList("device.OnKey('play')"), page(activity));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(emptyList(), page(activity));

        // Back goes back in the portal, and leaves when there is nothing to go back to
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tellsThePageOfItsLifecycle() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        page(activity);

        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "http://portal.example/");
        // Events arrive as numbers: a finished page load gives 3, stopping gives 2 and restarting
        // gives 1.
        assertEquals(asList("device.OnEvent(3)"), page(activity));
        controller.pause().stop();
        assertEquals(asList("device.OnEvent(2)"), page(activity));
        controller.restart();
        assertEquals(asList("device.OnEvent(1)"), page(activity));

        // Each resume hands the surfaces the same callbacks, so a surface event reaches the player once
        controller.resume();
        assertEquals(1, shadowOf(activity.videoView).getFakeSurfaceHolder().getCallbacks().size());
        assertEquals(1, shadowOf(activity.subtitlesView).getFakeSurfaceHolder().getCallbacks().size());
    }

    @Test
    public void choosesThePlayer() {
        MainActivity activity = start("VLC");
        ((MainActivity.SandroidBridge) bridge(activity, "sandroid")).ShowMenu();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Player", shadowOf(dialog).getTitle());
        assertEquals(asList("Auto", "Native", "VLC", "VLC MediaCodec", "Vitamio"), asList(shadowOf(dialog).getItems()));
        assertEquals(2, dialog.getListView().getCheckedItemPosition());

        // The choice is saved and the app restarts with it
        assertEquals(0, exitStatus(() -> shadowOf(dialog).clickOnItem(4)));
        assertEquals("Vitamio", activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("player", null));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(start(null).webView.getSettings().getUserAgentString().endsWith("; Vitamio)"));

        // The Menu key opens the same dialog; a saved name that is not offered starts as Auto
        MainActivity unknown = start("Exo");
        // An unknown name runs with the same user-agent suffix as no saved name at all (see
        // StartTest), while the dialog below marks Auto at index 0.
        assertTrue(unknown.webView.getSettings().getUserAgentString().endsWith("; VLC MediaCodec)"));
        unknown.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void hidesTheSystemUiAgain() {
        MainActivity activity = start(null);
        View decor = activity.getWindow().getDecorView();

        decor.setSystemUiVisibility(0);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        page(activity);
        // page runs the main looper, where the broadcast is delivered, before the fullscreen bit
        // is read back.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        decor.setSystemUiVisibility(0);
        // Reporting visible bars to the decor view's listeners hides them again within this call,
        // since no looper run comes before the check.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }
}
