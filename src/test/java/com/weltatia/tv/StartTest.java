/*
 * Checks what a plain start sets up: the portal address, the four bridges, and the user agent that
 * names the engine used when no player is saved, here VLC MediaCodec.
 */
package com.weltatia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class StartTest extends PortalTest {
    @Test
    public void startsThePortalWithItsBridges() {
        MainActivity activity = start(null);
        ShadowWebView web = shadowOf(activity.webView);

        assertEquals("http://portal.example/", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("player") instanceof MainActivity.PlayerBridge);
        assertTrue(web.getJavascriptInterface("device") instanceof MainActivity.DeviceBridge);
        assertTrue(web.getJavascriptInterface("display") instanceof MainActivity.DisplayBridge);
        assertTrue(web.getJavascriptInterface("sandroid") instanceof MainActivity.SandroidBridge);
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith("; VLC MediaCodec)"));

        // The bridges stay with the portal: the page can't take the WebView to another site
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "http://portal.example/tv/"));
        // true means the WebView does not load the address itself; a path under the portal's own
        // host gives false and loads.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "http://other.example/"));
    }
}
