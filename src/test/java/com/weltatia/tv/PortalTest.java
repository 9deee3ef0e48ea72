package com.weltatia.tv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PermissionInfo;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

import standin.Streams;

// What the tests share: the device's part (saved player, surfaces) and the page's part (the scripts it is sent)
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {
    /**
     * Streams is filled through static calls, so its table outlives a test unless cleared.
     */
    @After
    public void clearStreams() {
        Streams.clear();
    }

    // Robolectric's package manager knows few platform permissions: it is told that the storage one is dangerous
    static MainActivity start(String player) {
        PermissionInfo storage = new PermissionInfo();
        storage.name = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        storage.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(storage);
        if (player != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("player", player).commit();
        }

        return Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
    }

    // Creates the surfaces, as the system does once the SurfaceViews are shown
    static void createSurfaces(MainActivity activity) {
        // One holder with a real Surface serves both views, and each call returns that same
        // Surface.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        for (SurfaceView view : new SurfaceView[]{activity.videoView, activity.subtitlesView}) {
            for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }
    }

    // Runs the main looper for the given time and returns the calls that the page was sent, such as "player.OnEvent(1)"
    static List<String> page(MainActivity activity, long milliseconds) {
        ShadowWebView web = shadowOf(activity.webView);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The looper reports task times as uptime Durations, so the end is one too.
        Duration end = Duration.ofMillis(android.os.SystemClock.uptimeMillis() + milliseconds);
        List<String> calls = new ArrayList<>();
        String last = web.getLastEvaluatedJavascript();
        // Runs tasks due now, then moves the clock to each task scheduled up to end; a zero time
        // means none is left. The clock stops at the last task run, not at end.
        while (!looper.isIdle() || looper.getNextScheduledTaskTime().compareTo(end) <= 0 && !looper.getNextScheduledTaskTime().isZero()) {
            if (looper.isIdle()) {
                looper.runToNextTask();
            } else {
                looper.runOneTask();
            }

            String script = web.getLastEvaluatedJavascript();
            // A new script is a new string, so comparing references finds it; a task that
            // evaluates two scripts shows only its last here.
            if (script != last) {
                // "javascript:try{player.OnEvent(1);}catch(e){}" becomes "player.OnEvent(1)".
                calls.add(script.replaceAll("^javascript:try\\{(.*);\\}catch\\(e\\)\\{\\}$", "$1"));
                last = script;
            }
        }

        return calls;
    }

    static List<String> page(MainActivity activity) {
        return page(activity, 0);
    }

    /**
     * checkExit must throw a SecurityException to refuse the exit; this one carries the status
     * out.
     */
    static final class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    // Runs the action and returns the status it ends the process with; the exit itself is refused
    static int exitStatus(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, so only exiting changes.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }
        });
        try {
            action.run();
            throw new AssertionError("the app did not exit");
        } catch (ExitCalled exit) {
            return exit.status;
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
