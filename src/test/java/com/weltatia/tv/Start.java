/*
 * Starts MainActivity under Robolectric as a launcher would, asserts nothing, and prints the URL
 * it loaded, its user agent and the class behind each bridge name. A player name given as the
 * system property player is saved first, so the run shows that engine's setup.
 */
package com.weltatia.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

// The host's part: starts MainActivity as the launcher does and prints what it did.
// Run: mvn -B -ntp -q test -Dtest=Start [-Dplayer=Native|VLC|VLC MediaCodec|Vitamio]
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        String player = System.getProperty("player");
        if (player != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("player", player).commit();
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        ShadowWebView web = shadowOf(activity.webView);
        System.out.println("loaded: " + web.getLastLoadedUrl());
        System.out.println("user agent: " + activity.webView.getSettings().getUserAgentString());
        // A name with no bridge gives null here and ends the run at getClass.
        for (String name : new String[]{"player", "device", "display", "sandroid"}) {
            System.out.println("bridge " + name + ": " + web.getJavascriptInterface(name).getClass().getSimpleName());
        }
    }
}
