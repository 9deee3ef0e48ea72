package com.weltatia.tv;

import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.Streams;

public class PlayerTest extends PortalTest {
    static final String VOD = "http://portal.example/vod/film.mp4", LIVE = "http://portal.example/live/news.ts", MISSING = "http://portal.example/vod/missing.mp4";

    /**
     * Surfaces are made before Play; the engine's events wait on the main looper until page runs
     * it.
     */
    static MainActivity.PlayerBridge play(MainActivity activity, String path) {
        createSurfaces(activity);
        MainActivity.PlayerBridge player = (MainActivity.PlayerBridge) shadowOf(activity.webView).getJavascriptInterface("player");
        player.Play(path);
        return player;
    }

    static List<String> events(String... numbers) {
        List<String> events = new ArrayList<>();
        for (String number : numbers) {
            events.add("player.OnEvent(" + number + ")");
        }
        return events;
    }

    @Test
    public void playsWithTheNativePlayer() {
        // A 60000 ms medium with no preparation delay. It reports buffering start (701) at 10 ms,
        // rendering start (3) at 20 ms and buffering end (702) at 100 ms.
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(60000, 0);
        media.scheduleInfoAtOffset(10, 701, 0);
        media.scheduleInfoAtOffset(20, 3, 0);
        media.scheduleInfoAtOffset(100, 702, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VOD), media);
        // As on a device, a call in the wrong state throws
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        MainActivity activity = start("Native");

        MainActivity.PlayerBridge player = play(activity, VOD);
        // One simulated second passes every scheduled info, giving events 1 to 4 in order.
        assertEquals(events("1", "2", "3", "4"), page(activity, 1000));
        assertEquals(60000, player.GetDuration());

        // Back from the background, the surface is made again while the stream plays on
        createSurfaces(activity);
        assertEquals(emptyList(), page(activity, 1000));

        player.Pause();
        assertEquals(emptyList(), page(activity, 120000));
        player.Continue();
        player.Seek(59000);
        // From 59000 ms, two seconds of play pass the 60000 ms end, which gives event 5.
        assertEquals(events("5"), page(activity, 2000));
    }

    @Test
    public void playsWithVlc() {
        Streams.put(VOD, 60000, 1280, 720, new String[]{"English"}, new String[0]);
        // The second argument is the length the engine reports: 0 for the live stream, which
        // GetDuration returns below.
        Streams.put(LIVE, 0, 1280, 720, new String[]{"English"}, new String[0]);
        MainActivity activity = start("VLC");

        MainActivity.PlayerBridge player = play(activity, VOD);
        // With no time given, page runs only tasks already due; VLC sends 2 and 3, but none of the
        // native player's 1 and 4.
        assertEquals(events("2", "3"), page(activity));
        assertEquals(60000, player.GetDuration());
        player.Seek(60000);
        assertEquals(events("5"), page(activity));

        // A live stream has no duration, and pausing it stops it: Continue opens it again
        player.Play(LIVE);
        assertEquals(events("2", "3"), page(activity));
        assertEquals(0, player.GetDuration());
        player.Pause();
        player.Continue();
        assertEquals(events("2", "3"), page(activity));
    }

    @Test
    public void playsWithVitamio() {
        Streams.put(VOD, 60000, 1280, 720, new String[]{"English"}, new String[0]);
        MainActivity activity = start("Vitamio");

        MainActivity.PlayerBridge player = play(activity, VOD);
        assertEquals(events("1", "2", "4", "3"), page(activity));
        assertEquals(60000, player.GetDuration());
        createSurfaces(activity);
        assertEquals(emptyList(), page(activity));
        player.Pause();
        player.Continue();
        assertEquals(events("4"), page(activity));
        player.Seek(60000);
        assertEquals(events("5"), page(activity));
    }

    @Test
    public void tellsThePageWhenAStreamCannotBeOpened() {
        MainActivity vlc = start("VLC");
        play(vlc, MISSING);
        assertEquals(events("2", "6"), page(vlc));

        MainActivity vitamio = start("Vitamio");
        MainActivity.PlayerBridge player = play(vitamio, MISSING);
        assertEquals(events("6"), page(vitamio));

        // A source that can't even be set: an address with no scheme, or one that the device can't reach
        player.Play("portal.example/vod/film.mp4");
        assertEquals(events("6"), page(vitamio));
        ShadowMediaPlayer.addException(DataSource.toDataSource(MISSING), new IOException("unreachable"));
        MainActivity nativePlayer = start("Native");
        play(nativePlayer, MISSING);
        assertEquals(events("6"), page(nativePlayer));
    }

    @Test
    public void selectsTracksByThePagesIndex() {
        Streams.put(VOD, 60000, 1280, 720, new String[]{"English", "German"}, new String[]{"English", "French"});
        MainActivity.PlayerBridge vlc = play(start("VLC"), VOD);
        assertEquals(2, vlc.GetAudioTracksCount());
        assertEquals(2, vlc.GetSubtitleTracksCount());
        assertTrue(vlc.IsSubtitlesSupported());
        assertTrue(vlc.SetAudioTrack(1));
        assertEquals(1, vlc.GetAudioTrack());
        // Indices count tracks of one kind from 0, so with two audio tracks, 2 is out of range and
        // refused, while -1 turns subtitles off.
        assertFalse(vlc.SetAudioTrack(2));
        assertTrue(vlc.SetSubtitleTrack(0));
        assertEquals(0, vlc.GetSubtitleTrack());
        assertTrue(vlc.SetSubtitleTrack(-1));
        assertEquals(-1, vlc.GetSubtitleTrack());

        MainActivity activity = start("Vitamio");
        MainActivity.PlayerBridge vitamio = play(activity, VOD);
        page(activity);
        assertEquals(2, vitamio.GetAudioTracksCount());
        assertEquals(0, vitamio.GetAudioTrack());
        assertTrue(vitamio.SetAudioTrack(1));
        assertEquals(1, vitamio.GetAudioTrack());
        assertFalse(vitamio.SetAudioTrack(2));
        assertFalse(vitamio.IsSubtitlesSupported());
    }

    @Test
    public void placesTheVideoWindow() throws Exception {
        MainActivity activity = start(null);
        MainActivity.PlayerBridge player = (MainActivity.PlayerBridge) shadowOf(activity.webView).getJavascriptInterface("player");

        player.Hide();
        assertFalse(player.Visible());
        player.Show();
        assertTrue(player.Visible());

        player.Resize(10, 20, 640, 360);
        assertEquals("10|20|640|360", player.Offset());

        // Half of the screen (470x320 here, the larger side as width), centred
        player.SetVideoArea(50, 50);
        // 50% of 470 is 235 and of 320 is 160. Centred, the left is (470 - 235) / 2 = 117.5, shown
        // as 118, and the top is (320 - 160) / 2 = 80.
        assertEquals("118|80|235|160", player.Offset());
        player.SetVideoArea(-1, 50);
        // A negative share is not applied: the window stays where the previous call put it.
        assertEquals("118|80|235|160", player.Offset());
    }
}
