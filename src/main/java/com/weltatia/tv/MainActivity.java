/*
 * Hosts a full-screen WebView page and gives it native video playback and device information
 * through four JavaScript bridges, registered in onCreate as player, device, display and sandroid.
 * Playback calls from the page go through PlayerBridge to one Player subclass, chosen from a
 * stored preference: the platform MediaPlayer, LibVLC with or without MediaCodec, or Vitamio. Each
 * player reports back through callScript, which invokes player.OnEvent with one of the event
 * numbers. Surface callbacks added in onResume hand the video and subtitle surfaces to the player.
 * Receivers, lifecycle methods and key handling forward screen, network and remote-key changes to
 * the page, or start a background task that downloads a newer APK when the app was not installed
 * by either of two listed installer packages.
 */
package com.weltatia.tv;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.util.AndroidUtil;
import org.videolan.libvlc.util.HWDecoderUtil;

public class MainActivity extends AppCompatActivity {
    /**
     * appVersion is compared with the server's version text, sent in the user agent and returned
     * by GetVersion. baseUrl is the page that is loaded, the prefix WebClient allows navigation
     * to, and the root of the update folder.
     */
    private final String appVersion = "1.0.9", baseUrl = "http://portal.example/";
    /**
     * These numbers are the only argument passed to player.OnEvent, so they must match what the
     * page's handler expects.
     */
    private final int eventPrepared = 1, eventStart = 2, eventVideoSize = 3, eventBufferEnd = 4, eventCompleted = 5, eventError = 6;
    private final int statePrepared = 1, statePlaying = 2, statePaused = 3, stateBuffering = 4, stateEnded = 5, stateFailed = 6;
    /**
     * Kept as a field so dialogs, LibVLC and Vitamio inner classes get the activity as their
     * Context.
     */
    final Context context = this;
    final Preferences preferences = new Preferences();
    /**
     * These start as the real display size in pixels from onCreate and are reduced by any display
     * cutout in onAttachedToWindow. They are read by GetResolution, SetVideoAreaTask and
     * VlcPlayer.onNewVideoLayout.
     */
    private int screenHeight, screenWidth;
    private BroadcastReceiver networkReceiver, screenReceiver;
    /**
     * Holds at most one update task; startUpdateTask cancels the previous one before storing a new
     * one.
     */
    private UpdateTask updateTask;
    /**
     * Stored as fields so the same callback instances are passed to addCallback on every onResume.
     */
    private final SurfaceHolder.Callback videoCallback = new VideoSurfaceCallback(), subtitlesCallback = new SubtitleSurfaceCallback();

    RelativeLayout playerLayout;
    Player player;
    SurfaceView subtitlesView, videoView;
    WebView webView;

    /**
     * playerName is the choice in effect, which "Auto" may still resolve to. The order of
     * playerNames is the order shown in PlayerDialog, and the `which` index of a click maps back
     * into it. Each entry must match a case in onCreate's switch, or it falls back to "Auto".
     */
    String playerName, playerNames[] = {"Auto", "Native", "VLC", "VLC MediaCodec", "Vitamio"};
    /**
     * ready turns true once any page finishes loading. resumed is true between onResume and
     * onPause. Both are read by the broadcast receivers to decide what to do.
     */
    boolean ready = false, resumed = false;

    /**
     * Exposed to the page as "display"; for example, a 1920x1080 screen with no cutout yields
     * "1920|1080".
     */
    public class DisplayBridge {
        @JavascriptInterface
        public String GetResolution() {
            return screenWidth + "|" + screenHeight;
        }
    }

    /**
     * Exposed to the page as "device"; each getter returns the raw Build field with no formatting.
     */
    public class DeviceBridge {
        @JavascriptInterface
        public String GetBrand() {
            return Build.BRAND;
        }

        @JavascriptInterface
        public String GetBuild() {
            return Build.DISPLAY;
        }

        @JavascriptInterface
        public String GetFingerprint() {
            return Build.FINGERPRINT;
        }

        @JavascriptInterface
        public String GetHardware() {
            return Build.HARDWARE;
        }

        @JavascriptInterface
        public String GetId() {
            return Build.ID;
        }

        @JavascriptInterface
        public String GetManufacturer() {
            return Build.MANUFACTURER;
        }

        @JavascriptInterface
        public String GetModel() {
            return Build.MODEL;
        }

        @JavascriptInterface
        public String GetProduct() {
            return Build.PRODUCT;
        }

        @JavascriptInterface
        public String GetSerial() {
            String serial = Build.SERIAL;

            // Fall back to the Android ID when the serial is missing or a placeholder
            if (serial.isEmpty() || serial.toLowerCase().equals("unknown") || serial.toLowerCase().equals("na") || serial.toLowerCase().contains("abcdef") || serial.contains("123456789") || serial.endsWith("000000")) {
                // For example, a serial of "0123456789ABCDEF" lowercases to contain "abcdef" and
                // is replaced by the ANDROID_ID setting.
                serial = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            return serial;
        }
    }

    /**
     * Exposed to the page as "player". JavaScript interface methods run on a WebView background
     * thread, not the UI thread. So each view change is wrapped in a FutureTask, posted with
     * runOnUiThread, and awaited with get(). The page therefore sees the new layout when the call
     * returns. Player calls are made directly on the bridge thread.
     */
    public class PlayerBridge {
        /**
         * Caches the last bounds applied to playerLayout so Offset can answer without touching
         * views. The initial values are read from playerLayout when the bridge is constructed in
         * onCreate.
         */
        final class VideoArea {
            int left = playerLayout.getLeft(), top = playerLayout.getTop(), width = playerLayout.getWidth(), height = playerLayout.getHeight();

            public int getHeight() {
                return height;
            }

            /**
             * Negative input is rejected with false and leaves the previous bounds unchanged. The
             * tasks ignore the result, so a layout with a negative margin is still applied but not
             * recorded.
             */
            public boolean setBounds(int left, int top, int width, int height) {
                if (left < 0 || top < 0 || width < 0 || height < 0) {
                    return false;
                }

                this.left = left;
                this.top = top;
                this.width = width;
                this.height = height;

                return true;
            }

            public int getLeft() {
                return left;
            }

            public int getTop() {
                return top;
            }

            public int getWidth() {
                return width;
            }
        }

        VideoArea area = new VideoArea();

        private class HideTask implements Callable<Void> {
            @Override
            public Void call() {
                playerLayout.setVisibility(View.INVISIBLE);
                return null;
            }
        }

        /**
         * The floats are truncated toward zero by the casts, for example 10.9 becomes 10. Right
         * and bottom margins are always zeroed, and the cached area is refreshed from the params
         * actually set.
         */
        private class ResizeTask implements Callable<Void> {
            private float left, top, width, height;

            public ResizeTask(float left, float top, float width, float height) {
                this.left = left;
                this.top = top;
                this.width = width;
                this.height = height;
            }

            @Override
            public Void call() {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) playerLayout.getLayoutParams();
                params.setMargins((int) left, (int) top, 0, 0);
                params.width = (int) width;
                params.height = (int) height;
                playerLayout.setLayoutParams(params);
                area.setBounds(params.leftMargin, params.topMargin, params.width, params.height);
                return null;
            }
        }

        /**
         * Sizes up to 100 (other than -1) are percentages: width of the screen's longer side,
         * height of its shorter side. Larger values or -1 are used as pixels. Centring margins are
         * only set when height is a percentage. For example, on 1920x1080 with width 50 and height
         * 50, the size is 960x540 and the margins are 480 and 270.
         */
        private class SetVideoAreaTask implements Callable<Void> {
            private float width, height;

            public SetVideoAreaTask(float width, float height) {
                this.width = width;
                this.height = height;
            }

            @Override
            public Void call() {
                int max = screenWidth > screenHeight ? screenWidth : screenHeight, min = screenWidth > screenHeight ? screenHeight : screenWidth, widthCalc = (int) width, heightCalc = (int) height;
                if (width != -1 && width <= 100) {
                    widthCalc = Math.round(max * width / 100);
                    // At exactly 100 percent, two extra pixels are added; on 1920x1080 a width of
                    // 100 gives 1922.
                    if (width == 100f) {
                        widthCalc += 2;
                    }
                }

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) playerLayout.getLayoutParams();

                if (height != -1 && height <= 100) {
                    heightCalc = Math.round(min * height / 100);
                    if (height == 100f) {
                        heightCalc += 2;
                    }

                    // With a percentage height but a pixel or -1 width, the width is scaled down
                    // by the screen's aspect ratio. For example, 1280 on 1920x1080 becomes 720,
                    // then 719 after subtracting 0.5 and truncating. A width of -1 stays -1, which
                    // a layout treats as MATCH_PARENT.
                    if (width == -1 || width > 100) {
                        widthCalc = (int) (Math.round(widthCalc / ((float) max / min)) - 0.5f);
                        // The division is integer division before Math.round, so odd differences
                        // round down; for example, (1920-719)/2 gives 600.
                        params.setMargins(Math.round((float) ((max - widthCalc) / 2)), Math.round((float) ((min - heightCalc) / 2)), 0, 0);
                    } else {
                        // With both values as percentages the box is centred. At 100 percent each
                        // side's margin is -1 (960-961 and 540-541), and setBounds then keeps the
                        // previously cached area.
                        params.setMargins(Math.round((float) (max / 2 - widthCalc / 2)), Math.round((float) (min / 2 - heightCalc / 2)), 0, 0);
                    }
                }

                params.width = widthCalc;
                params.height = heightCalc;
                playerLayout.setLayoutParams(params);
                area.setBounds(params.leftMargin, params.topMargin, params.width, params.height);
                return null;
            }
        }

        private class ShowTask implements Callable<Void> {
            @Override
            public Void call() {
                playerLayout.setVisibility(View.VISIBLE);
                return null;
            }
        }

        @JavascriptInterface
        public void Continue() {
            player.resume();
        }

        @JavascriptInterface
        public int GetAudioTrack() {
            return player.getAudioTrack();
        }

        @JavascriptInterface
        public int GetAudioTracksCount() {
            return player.getAudioTracksCount();
        }

        @JavascriptInterface
        public long GetDuration() {
            return player.getDuration();
        }

        @JavascriptInterface
        public int GetSubtitleTrack() {
            return player.getSubtitleTrack();
        }

        @JavascriptInterface
        public int GetSubtitleTracksCount() {
            return player.getSubtitlesTracksCount();
        }

        /**
         * Blocks the bridge thread until the UI thread has run the task. An exception inside the
         * task reaches the page side as ExecutionException.
         */
        @JavascriptInterface
        public void Hide() throws InterruptedException, ExecutionException {
            FutureTask<Void> task = new FutureTask<>(new HideTask());
            runOnUiThread(task);
            task.get();
        }

        @JavascriptInterface
        public boolean IsSubtitlesSupported() {
            return player.supportsSubtitles();
        }

        /**
         * Returns the cached bounds as "left|top|width|height", for example "480|270|960|540"
         * after SetVideoArea(50, 50) on 1920x1080.
         */
        @JavascriptInterface
        public String Offset() {
            return area.getLeft() + "|" + area.getTop() + "|" + area.getWidth() + "|" + area.getHeight();
        }

        @JavascriptInterface
        public void Pause() {
            player.pause();
        }

        /**
         * Sets the surface formats before starting playback; Stop resets both to UNKNOWN, so they
         * are set again on every Play.
         */
        @JavascriptInterface
        public void Play(String path) {
            videoView.getHolder().setFormat(PixelFormat.RGBA_8888);
            subtitlesView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            player.play(path);
        }

        @JavascriptInterface
        public void Resize(float left, float top, float width, float height) throws InterruptedException, ExecutionException {
            FutureTask<Void> task = new FutureTask<>(new ResizeTask(left, top, width, height));
            runOnUiThread(task);
            task.get();
        }

        @JavascriptInterface
        public void Seek(int value) {
            player.seek(value);
        }

        @JavascriptInterface
        public boolean SetAudioTrack(int track) {
            return player.selectAudioTrack(track);
        }

        @JavascriptInterface
        public boolean SetSubtitleTrack(int track) {
            return player.selectSubtitleTrack(track);
        }

        @JavascriptInterface
        public void SetVideoArea(float width, float height) throws InterruptedException, ExecutionException {
            FutureTask<Void> task = new FutureTask<>(new SetVideoAreaTask(width, height));
            runOnUiThread(task);
            task.get();
        }

        @JavascriptInterface
        public void Show() throws InterruptedException, ExecutionException {
            FutureTask<Void> task = new FutureTask<>(new ShowTask());
            runOnUiThread(task);
            task.get();
        }

        /**
         * Stops the player first, then returns both surfaces to the UNKNOWN format set before the
         * next Play.
         */
        @JavascriptInterface
        public void Stop() {
            player.stop();
            videoView.getHolder().setFormat(PixelFormat.UNKNOWN);
            subtitlesView.getHolder().setFormat(PixelFormat.UNKNOWN);
        }

        @JavascriptInterface
        public boolean Visible() {
            return playerLayout.getVisibility() == View.VISIBLE;
        }
    }

    /**
     * Exposed to the page as "sandroid" for app-level actions: exit, version, feature checks,
     * opening URIs and the player menu.
     */
    public class SandroidBridge {
        @JavascriptInterface
        public void Exit() {
            exitApp();
        }

        @JavascriptInterface
        public String GetVersion() {
            return appVersion;
        }

        /**
         * The name is passed straight to PackageManager.hasSystemFeature, so the page must use the
         * platform's feature strings.
         */
        @JavascriptInterface
        public boolean HasFeature(String name) {
            return getPackageManager().hasSystemFeature(name);
        }

        @JavascriptInterface
        public boolean IsTV() {
            // A device counts as a TV if it declares either the television or the leanback
            // feature.
            return HasFeature(PackageManager.FEATURE_TELEVISION) || HasFeature(PackageManager.FEATURE_LEANBACK);
        }

        @JavascriptInterface
        public void OpenUri(String uri) {
            // resolveActivity is checked first so a URI no app can handle is ignored instead of
            // making startActivity throw ActivityNotFoundException.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void ShowMenu() {
            // Constructing MenuLauncher shows the player choice dialog as a side effect of its
            // constructor.
            new MenuLauncher();
        }
    }

    /**
     * Common interface the bridge and surface callbacks drive. Audio track indexes seen by the
     * page start at 0 among audio tracks only. The defaults here describe a player with no
     * subtitles: 0 tracks, selected track -1, and selection fails.
     */
    abstract class Player {
        public abstract int getAudioTracksCount();

        public int getSubtitlesTracksCount() {
            return 0;
        }

        public abstract boolean selectAudioTrack(int index);

        public boolean selectSubtitleTrack(int index) {
            return false;
        }

        public abstract int getAudioTrack();

        public int getSubtitleTrack() {
            return -1;
        }

        public abstract long getDuration();

        public abstract String getPlayerName();

        /**
         * Called once in onCreate, after construction and before any surface callback is
         * registered.
         */
        public void initialize() {
        }

        public abstract void release();

        public abstract void pause();

        public abstract void resume();

        public abstract void seek(int milliseconds);

        public abstract void stop();

        public boolean supportsSubtitles() {
            return false;
        }

        public abstract void play(String path);

        /**
         * ready is true from surfaceCreated and false from surfaceDestroyed of the video
         * SurfaceView.
         */
        public abstract void setVideoSurface(SurfaceHolder surface, boolean ready);

        public void onViewLayout(View view, int width, int height) {
        }

        public void setSubtitlesSurface(SurfaceHolder surface, boolean ready) {
        }
    }

    /**
     * Wraps the platform MediaPlayer, creating a fresh instance on every play. Preparation starts
     * only when both a data source and a surface are present, and onPrepared reports eventPrepared
     * and starts playback.
     */
    private class NativePlayer extends Player implements android.media.MediaPlayer.OnPreparedListener, android.media.MediaPlayer.OnInfoListener, android.media.MediaPlayer.OnCompletionListener, android.media.MediaPlayer.OnErrorListener {
        private android.media.MediaPlayer player;
        private Surface surface;
        private String mediaPath;
        private boolean prepareStarted = false;
        /**
         * Stays -1 until the page picks an audio track; getAudioTrack then reports 0.
         */
        private int trackSelected = -1;

        private void attachListeners() {
            if (player != null) {
                player.setOnPreparedListener(this);
                player.setOnInfoListener(this);
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);
            }
        }

        /**
         * Releases any previous instance and clears prepareStarted so preparePlayer will call
         * prepareAsync once for the new instance.
         */
        private void createPlayer() {
            releasePlayer();
            player = new android.media.MediaPlayer();
            prepareStarted = false;
            attachListeners();
        }

        /**
         * Nulling the field turns later pause, seek and track calls into no-ops until the next
         * play.
         */
        private void releasePlayer() {
            if (player != null) {
                player.stop();
                player.reset();
                player.release();
                player = null;
            }
        }

        /**
         * Called from both play and setVideoSurface, so whichever of source and surface arrives
         * second starts preparation. The surface is reattached on every call, but prepareAsync
         * runs once per instance because calling it in the wrong state throws
         * IllegalStateException.
         */
        private void preparePlayer() {
            if (player != null && surface != null) {
                player.setSurface(surface);
                if (!prepareStarted) {
                    prepareStarted = true;
                    player.prepareAsync();
                }
            }
        }

        /**
         * Replays the last path, which builds a new MediaPlayer; nothing happens after stop has
         * cleared mediaPath.
         */
        private void reloadMedia() {
            if (mediaPath != null) {
                play(mediaPath);
            }
        }

        /**
         * Counts only audio entries in getTrackInfo; video, text and other track types are
         * skipped.
         */
        @Override
        public int getAudioTracksCount() {
            if (player != null) {
                android.media.MediaPlayer.TrackInfo[] tracksInfo = player.getTrackInfo();

                if (tracksInfo != null) {
                    int count = 0;

                    for (android.media.MediaPlayer.TrackInfo trackInfo : tracksInfo) {
                        if (trackInfo.getTrackType() == android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                            count++;
                        }
                    }

                    return count;
                }
            }

            return 0;
        }

        public void onCompletion(android.media.MediaPlayer player) {
            callScript("player.OnEvent", String.valueOf(eventCompleted));
        }

        @Override
        public boolean onError(android.media.MediaPlayer player, int what, int extra) {
            switch (what) {
                case android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                case android.media.MediaPlayer.MEDIA_ERROR_MALFORMED:
                case android.media.MediaPlayer.MEDIA_ERROR_IO:
                case android.media.MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    callScript("player.OnEvent", String.valueOf(eventError));
                    break;
                case android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    reloadMedia();
                    break;
                case android.media.MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    callScript("player.OnEvent", String.valueOf(eventError));
                    break;
            }

            return true;
        }

        public boolean onInfo(android.media.MediaPlayer player, int what, int extra) {
            // Buffering start is reported as eventStart and the first rendered frame as
            // eventVideoSize. Other info codes return false.
            switch (what) {
                case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    callScript("player.OnEvent", String.valueOf(eventStart));
                    return true;
                case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    callScript("player.OnEvent", String.valueOf(eventBufferEnd));
                    return true;
                case android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    callScript("player.OnEvent", String.valueOf(eventVideoSize));
                    return true;
            }

            return false;
        }

        /**
         * The page gets eventPrepared before start() is called on the same prepared instance.
         */
        public void onPrepared(android.media.MediaPlayer player) {
            callScript("player.OnEvent", String.valueOf(eventPrepared));
            player.start();
        }

        public void seek(int milliseconds) {
            if (player != null) {
                player.seekTo(milliseconds);
            }
        }

        public void play(String path) {
            // An empty path is ignored and any current playback continues. mediaPath is assigned
            // while the argument is evaluated, so it is kept even when setDataSource throws. A
            // failure reports eventError and leaves a new player with no source.
            if (path.length() > 0) {
                createPlayer();
                try {
                    player.setDataSource(mediaPath = path);
                    preparePlayer();
                } catch (Exception ex) {
                    callScript("player.OnEvent", String.valueOf(eventError));
                }
            }
        }

        public void setVideoSurface(SurfaceHolder holder, boolean ready) {
            // On destruction only the reference is dropped. The MediaPlayer keeps the surface it
            // was given until the next setSurface.
            if (ready) {
                surface = holder.getSurface();
                preparePlayer();
            } else {
                surface = null;
            }
        }

        @Override
        public boolean selectAudioTrack(int track) {
            if (player != null && track >= 0) {
                android.media.MediaPlayer.TrackInfo[] tracksInfo = player.getTrackInfo();
                if (tracksInfo != null) {
                    int count = 0, trackNumber = 0;

                    for (android.media.MediaPlayer.TrackInfo trackInfo : tracksInfo) {
                        if (trackInfo.getTrackType() == android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                            if (track == count) {
                                player.selectTrack(trackNumber);
                                return (trackSelected = track) >= 0;
                            }

                            count++;
                        }

                        trackNumber++;
                    }
                }
            }

            return false;
        }

        @Override
        public int getAudioTrack() {
            // Returns -1 when there are no audio tracks, and 0 while none has been chosen.
            return getAudioTracksCount() > 0 ? (trackSelected == -1 ? 0 : trackSelected) : -1;
        }

        @Override
        public long getDuration() {
            return player != null ? player.getDuration() : 0;
        }

        @Override
        public String getPlayerName() {
            return "Native";
        }

        @Override
        public void release() {
            releasePlayer();
        }

        @Override
        public void pause() {
            // The isPlaying checks make pause and resume no-ops when the player is already in that
            // state.
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        }

        @Override
        public void resume() {
            if (player != null && !player.isPlaying()) {
                player.start();
            }
        }

        @Override
        public void stop() {
            releasePlayer();
            mediaPath = null;
            trackSelected = -1;
        }
    }

    /**
     * Keeps one LibVLC and one MediaPlayer for the activity's lifetime, created in initialize, and
     * builds a new Media for each play. The video output is attached to whichever video and
     * subtitle holders are currently available. VLC events are translated into the page's event
     * numbers in onEvent.
     */
    private class VlcPlayer extends Player implements IVLCVout.OnNewVideoLayoutListener, org.videolan.libvlc.MediaPlayer.EventListener {
        private LibVLC libVlc;
        private org.videolan.libvlc.MediaPlayer mediaPlayer;
        private Media media;
        private IVLCVout vout;
        private SurfaceHolder videoHolder, subtitlesHolder;
        /**
         * playing, sizeKnown and sizeSent make up the small state machine in onEvent that decides
         * when eventVideoSize is sent.
         */
        private boolean useMediaCodec = false, playing = false, sizeKnown = false, sizeSent = false;

        /**
         * Existing views are detached first, then both current holders are set and attached again,
         * so a surface created later is picked up. An exception from attachViews is swallowed and
         * leaves the output detached.
         */
        private void attachVideoViews() {
            if (vout != null) {
                if (vout.areViewsAttached()) {
                    vout.detachViews();
                }

                if (videoHolder != null) {
                    vout.setVideoSurface(videoHolder.getSurface(), videoHolder);
                }

                if (subtitlesHolder != null) {
                    vout.setSubtitlesSurface(subtitlesHolder.getSurface(), subtitlesHolder);
                }

                try {
                    vout.attachViews(this);
                } catch (Exception ex) {
                }
            }
        }

        /**
         * true or false forces the decoder choice. null asks HWDecoderUtil and enables MediaCodec
         * when the device reports ALL or MEDIACODEC.
         */
        public VlcPlayer(Boolean mediaCodec) {
            if (mediaCodec == null) {
                HWDecoderUtil.Decoder decoder = HWDecoderUtil.getDecoderFromDevice();
                mediaCodec = decoder == HWDecoderUtil.Decoder.ALL || decoder == HWDecoderUtil.Decoder.MEDIACODEC;
            }

            useMediaCodec = mediaCodec;
        }

        /**
         * LibVLC's count includes a "Disable" entry, so one is subtracted; 3 reported gives 2.
         * Results below 1 are clamped to 0.
         */
        public int getAudioTracksCount() {
            if (mediaPlayer != null && media != null) {
                int count = mediaPlayer.getAudioTracksCount() - 1;
                return count <= 0 ? 0 : count;
            }

            return 0;
        }

        /**
         * Ignored when no media is loaded or the stream is not seekable.
         */
        public void seek(int milliseconds) {
            if (mediaPlayer != null && media != null) {
                if (mediaPlayer.isSeekable()) {
                    mediaPlayer.setTime(milliseconds);
                }
            }
        }

        @Override
        public void setSubtitlesSurface(SurfaceHolder holder, boolean ready) {
            if (ready) {
                subtitlesHolder = holder;
                attachVideoViews();
            } else {
                subtitlesHolder = null;
            }
        }

        public void play(String path) {
            // Does nothing before initialize has created mediaPlayer, or for an empty path. stop()
            // releases the previous Media first. With MediaCodec on Lollipop or later the codec
            // option becomes ":codec=mediacodec_ndk,all"; without MediaCodec it is ":codec=all".
            // Network caching is 1500 ms.
            if (path.length() > 0 && mediaPlayer != null) {
                stop();
                media = new Media(libVlc, AndroidUtil.LocationToUri(path));
                media.addOption(":network-caching=1500");
                media.addOption(":codec=" + (useMediaCodec ? (AndroidUtil.isLolliPopOrLater ? "mediacodec_ndk" : "mediacodec_jni") + "," : "") + "all");
                media.addOption(":video-paused");
                media.addOption(":clock-jitter=0");
                media.addOption(":clock-synchro=0");
                mediaPlayer.setMedia(media);
                mediaPlayer.play();
            }
        }

        /**
         * Opening sends eventStart and clears the flags. ESAdded sets playing. The first Buffering
         * event after that sets sizeKnown, and the next one sends eventVideoSize once. EndReached
         * and EncounteredError send eventCompleted and eventError. No VLC event here sends
         * eventPrepared or eventBufferEnd.
         */
        public void onEvent(org.videolan.libvlc.MediaPlayer.Event event) {
            switch (event.type) {
                case org.videolan.libvlc.MediaPlayer.Event.MediaChanged:
                case org.videolan.libvlc.MediaPlayer.Event.Stopped:
                    sizeSent = playing = sizeKnown = false;
                    break;
                case org.videolan.libvlc.MediaPlayer.Event.Opening:
                    callScript("player.OnEvent", String.valueOf(eventStart));
                    sizeSent = playing = sizeKnown = false;
                    break;
                case org.videolan.libvlc.MediaPlayer.Event.Buffering:
                    // The video size is reported once tracks are known and buffering goes on
                    if (playing && sizeKnown && !sizeSent) {
                        callScript("player.OnEvent", String.valueOf(eventVideoSize));
                        sizeSent = true;
                    } else {
                        sizeKnown = true;
                    }
                    break;
                case org.videolan.libvlc.MediaPlayer.Event.EndReached:
                    callScript("player.OnEvent", String.valueOf(eventCompleted));
                    sizeSent = false;
                    break;
                case org.videolan.libvlc.MediaPlayer.Event.EncounteredError:
                    callScript("player.OnEvent", String.valueOf(eventError));
                    playing = sizeSent = false;
                    break;
                case org.videolan.libvlc.MediaPlayer.Event.ESAdded:
                    playing = true;
                    sizeKnown = false;
                    break;
                case org.videolan.libvlc.MediaPlayer.Event.ESDeleted:
                    sizeKnown = playing = false;
                    break;
            }
        }

        @Override
        public int getSubtitlesTracksCount() {
            if (mediaPlayer != null && media != null) {
                int count = mediaPlayer.getSpuTracksCount() - 1;
                return count <= 0 ? 0 : count;
            }

            return super.getSubtitlesTracksCount();
        }

        /**
         * A holder is only stored and attached when created. When it is destroyed, the reference
         * is cleared without detaching the output.
         */
        public void setVideoSurface(SurfaceHolder holder, boolean ready) {
            if (ready) {
                videoHolder = holder;
                attachVideoViews();
            } else {
                videoHolder = null;
            }
        }

        @Override
        public boolean selectAudioTrack(int track) {
            if (mediaPlayer != null && media != null && track >= 0) {
                org.videolan.libvlc.MediaPlayer.TrackDescription[] tracks = mediaPlayer.getAudioTracks();

                if (tracks != null) {
                    int count = 0, trackNumber = track + 1;

                    for (org.videolan.libvlc.MediaPlayer.TrackDescription trackInfo : tracks) {
                        if (count > 0 && count == trackNumber && trackInfo.id != -1) {
                            return mediaPlayer.setAudioTrack(trackInfo.id);
                        }

                        count++;
                    }
                }
            }

            return false;
        }

        // The page's index of a track: its place in the list after "Disable", which is -1
        private int trackIndex(org.videolan.libvlc.MediaPlayer.TrackDescription[] tracks, int id) {
            for (int i = 0; tracks != null && i < tracks.length; i++) {
                if (tracks[i].id == id) {
                    return i - 1;
                }
            }

            return -1;
        }

        @Override
        public int getAudioTrack() {
            // Relies on mediaPlayer having been created by initialize. A current id that is not in
            // the list also gives -1.
            return trackIndex(mediaPlayer.getAudioTracks(), mediaPlayer.getAudioTrack());
        }

        @Override
        public boolean selectSubtitleTrack(int track) {
            if (mediaPlayer != null && media != null && track >= -1) {
                org.videolan.libvlc.MediaPlayer.TrackDescription[] tracks = mediaPlayer.getSpuTracks();

                if (tracks != null) {
                    int count = 0, trackNumber = track + 1;

                    for (org.videolan.libvlc.MediaPlayer.TrackDescription trackInfo : tracks) {
                        if (count == trackNumber) {
                            return mediaPlayer.setSpuTrack(trackInfo.id);
                        }

                        count++;
                    }
                }
            }

            return false;
        }

        @Override
        public long getDuration() {
            return mediaPlayer != null && media != null ? (mediaPlayer.isSeekable() ? mediaPlayer.getLength() : 0) : 0;
        }

        @Override
        public String getPlayerName() {
            return "VLC" + (useMediaCodec ? " MediaCodec" : "");
        }

        @Override
        public int getSubtitleTrack() {
            return trackIndex(mediaPlayer.getSpuTracks(), mediaPlayer.getSpuTrack());
        }

        @Override
        public boolean supportsSubtitles() {
            return true;
        }

        /**
         * Must run before play, since play and the track methods check mediaPlayer. vout is
         * fetched once here and reused by attachVideoViews and release.
         */
        public void initialize() {
            ArrayList<String> vlcOptions = new ArrayList<>();
            vlcOptions.add("--http-reconnect");
            vlcOptions.add("--no-drop-late-frames");
            vlcOptions.add("--no-skip-frames");
            vlcOptions.add("--no-hdtv-fix");
            vlcOptions.add("--vout=android_display");
            vlcOptions.add("--deinterlace-mode=blend");
            vlcOptions.add("--swscale-mode=0");
            libVlc = new LibVLC(context, vlcOptions);
            mediaPlayer = new org.videolan.libvlc.MediaPlayer(libVlc);
            mediaPlayer.setEventListener(this);
            vout = mediaPlayer.getVLCVout();
        }

        /**
         * Always reports the full screen size to the output, ignoring the video dimensions passed
         * in.
         */
        public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
            vout.setWindowSize(screenWidth, screenHeight);
        }

        /**
         * Order matters: stop and free the Media, detach the output, release the MediaPlayer, and
         * only then release LibVLC, which the others were created from.
         */
        public void release() {
            if (libVlc != null) {
                if (mediaPlayer != null) {
                    stop();
                    if (vout != null) {
                        vout.detachViews();
                        vout = null;
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                libVlc.release();
                libVlc = null;
            }
        }

        /**
         * Media with a known length is paused. Otherwise it is stopped, for example a live stream
         * of length 0. The Media is kept, so resume plays it again from the start.
         */
        public void pause() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (mediaPlayer.getLength() > 0) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.stop();
                }
            }
        }

        public void resume() {
            if (mediaPlayer != null && media != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.play();
            }
        }

        /**
         * Frees the Media, so resume and the track methods do nothing until the next play.
         */
        public void stop() {
            if (mediaPlayer != null) {
                mediaPlayer.stop();

                if (media != null) {
                    media.release();
                    media = null;
                }
            }
        }
    }

    /**
     * Mirrors NativePlayer using Vitamio's MediaPlayer, with one instance per play. The video size
     * is reported once, on the first onVideoSizeChanged.
     */
    private class VitamioPlayer extends Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        private MediaPlayer player;
        private Surface surface;
        /**
         * sizeReported is only cleared in stop. Once set, it suppresses further eventStart
         * messages from onInfo.
         */
        private boolean prepareStarted = false, sizeReported = false;
        private int trackSelected = -1;

        private void attachListeners() {
            if (player != null) {
                player.setOnPreparedListener(this);
                player.setOnInfoListener(this);
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);
                player.setOnVideoSizeChangedListener(this);
            }
        }

        private void createPlayer() {
            releasePlayer();
            player = new MediaPlayer(context, false);
            prepareStarted = false;
            attachListeners();
        }

        private void releasePlayer() {
            if (player != null) {
                player.stop();
                player.reset();
                player.release();
                player = null;
            }
        }

        private void preparePlayer() {
            if (player != null && surface != null) {
                player.setSurface(surface);
                if (!prepareStarted) {
                    prepareStarted = true;
                    player.prepareAsync();
                }
            }
        }

        @Override
        public int getAudioTracksCount() {
            if (player != null) {
                MediaPlayer.TrackInfo[] tracksInfo = player.getTrackInfo();

                if (tracksInfo != null) {
                    int count = 0;

                    for (MediaPlayer.TrackInfo trackInfo : tracksInfo) {
                        // Track type 2 is audio
                        if (trackInfo.getTrackType() == 2) {
                            count++;
                        }
                    }

                    return count;
                }
            }

            return 0;
        }

        public void onCompletion(MediaPlayer player) {
            callScript("player.OnEvent", String.valueOf(eventCompleted));
        }

        public boolean onError(MediaPlayer player, int what, int extra) {
            // Only the listed codes are reported as eventError. All others are consumed silently,
            // since the method always returns true.
            switch (what) {
                case -1010:
                case -1007:
                case -110:
                case -5:
                case 200:
                    callScript("player.OnEvent", String.valueOf(eventError));
                    break;
            }

            return true;
        }

        public boolean onInfo(MediaPlayer player, int what, int extra) {
            // The first listed code sends eventStart only before the size has been reported; the
            // second sends eventBufferEnd. Anything else returns false.
            switch (what) {
                case 701:
                    if (!sizeReported) {
                        callScript("player.OnEvent", String.valueOf(eventStart));
                    }
                    break;
                case 702:
                    callScript("player.OnEvent", String.valueOf(eventBufferEnd));
                    break;
                default:
                    return false;
            }

            return true;
        }

        public void onPrepared(MediaPlayer player) {
            callScript("player.OnEvent", String.valueOf(eventPrepared));
            player.start();
        }

        public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
            if (!sizeReported) {
                callScript("player.OnEvent", String.valueOf(eventVideoSize));
                sizeReported = true;
            }
        }

        public void seek(int milliseconds) {
            if (player != null) {
                player.seekTo(milliseconds);
            }
        }

        public void play(String path) {
            // Unlike NativePlayer, the path is not kept, so there is no replay after errors. The
            // decoding options are applied before preparePlayer, which starts preparation only if
            // a surface already exists.
            if (path.length() > 0) {
                createPlayer();
                try {
                    player.setDataSource(path);
                    player.setDeinterlace(true);
                    player.setVideoQuality(-16);
                    player.setBufferSize(0);
                    preparePlayer();
                } catch (Exception ex) {
                    callScript("player.OnEvent", String.valueOf(eventError));
                }
            }
        }

        public void setVideoSurface(SurfaceHolder holder, boolean ready) {
            if (ready) {
                surface = holder.getSurface();
                preparePlayer();
            } else {
                surface = null;
            }
        }

        public boolean selectAudioTrack(int track) {
            if (player != null && track >= 0) {
                MediaPlayer.TrackInfo[] tracksInfo = player.getTrackInfo();
                if (tracksInfo != null) {
                    int count = 0, trackNumber = 0;

                    for (MediaPlayer.TrackInfo trackInfo : tracksInfo) {
                        if (trackInfo.getTrackType() == 2) {
                            if (track == count) {
                                player.selectTrack(trackNumber);
                                return (trackSelected = track) >= 0;
                            }

                            count++;
                        }

                        trackNumber++;
                    }
                }
            }

            return false;
        }

        @Override
        public int getAudioTrack() {
            return getAudioTracksCount() > 0 ? (trackSelected == -1 ? 0 : trackSelected) : -1;
        }

        @Override
        public long getDuration() {
            return player != null ? player.getDuration() : 0;
        }

        @Override
        public String getPlayerName() {
            return "Vitamio";
        }

        public void initialize() {
            // The boolean result of the check is not used.
            Vitamio.isInitialized(context);
        }

        public void release() {
            releasePlayer();
        }

        public void pause() {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        }

        public void resume() {
            if (player != null && !player.isPlaying()) {
                player.start();
            }
        }

        public void stop() {
            releasePlayer();
            sizeReported = false;
            trackSelected = -1;
        }
    }

    private class WebClient extends WebViewClient {
        /**
         * Returning true cancels any navigation whose URL does not start with baseUrl, so only
         * pages under it load in the WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return !url.startsWith(baseUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            ready = true;
            callScript("device.OnEvent", String.valueOf(3));
        }
    }

    private class PlayerChoiceListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // Saves the chosen name and restarts, because onCreate is the only place a player is
            // built from the preference.
            preferences.setPreference("player", playerName = playerNames[which]);
            restartApp();
            dialog.dismiss();
        }
    }

    class PlayerDialog {
        public PlayerDialog() {
            // The current playerName is preselected; an unknown name gives index -1 and nothing is
            // checked.
            new AlertDialog.Builder(context).setTitle(getString(R.string.player)).setCancelable(true).setSingleChoiceItems(playerNames, Arrays.asList(playerNames).indexOf(playerName), new PlayerChoiceListener()).show();
        }
    }

    private class MenuLauncher {
        public MenuLauncher() {
            new PlayerDialog();
        }
    }

    private class UpdateConfirmListener implements DialogInterface.OnClickListener {
        private final UpdateTask task;

        public UpdateConfirmListener(UpdateTask task) {
            this.task = task;
        }

        public void onClick(DialogInterface dialog, int which) {
            // installApk checks the signature again before launching the installer.
            task.installer.installApk();
            dialog.dismiss();
        }
    }

    /**
     * doInBackground runs the check and download on a background thread. Its Boolean is true only
     * when a new APK was downloaded and verified, and onPostExecute then asks on the UI thread
     * whether to install.
     */
    class UpdateTask extends AsyncTask<Void, Void, Boolean> {
        private final String updateUrl = baseUrl + "files/android/";
        /**
         * Starts equal to appVersion, so a failed check counts as no update.
         */
        private String latestVersion = appVersion;
        ApkInstaller installer = new ApkInstaller();

        class ApkInstaller {
            private File getApkFile(boolean delete) {
                File file = new File(getApkDir(), "latest.apk");
                file.setReadable(true, false);
                if (delete && file.exists()) {
                    file.delete();
                }

                return file;
            }

            /**
             * Copies in 1 KB chunks. Any exception returns false, and the finally block closes
             * both streams in either case.
             */
            private boolean copyStream(InputStream input, FileOutputStream output) {
                try {
                    byte[] buffer = new byte[1024];

                    for (int c; (c = input.read(buffer)) != -1; ) {
                        output.write(buffer, 0, c);
                    }

                    output.flush();
                    output.close();
                    input.close();
                } catch (Exception ex) {
                    return false;
                } finally {
                    try {
                        output.close();
                        input.close();
                    } catch (Exception ex) {
                    }
                }

                return true;
            }

            private File getApkDir() {
                // A per-package folder under external storage, created if missing.
                File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getPackageName() + "/");
                dir.mkdirs();
                return dir;
            }

            private boolean hasMatchingSignature(File file) {
                // The archive must carry this app's package name and the same signer set as the
                // installed app. Sets are compared, so order does not matter. Any exception counts
                // as a mismatch.
                try {
                    PackageManager manager = getPackageManager();
                    PackageInfo archive = manager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
                    if (archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null || archive.signatures.length == 0) {
                        return false;
                    }

                    PackageInfo installed = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                    return installed.signatures != null && new HashSet<>(Arrays.asList(archive.signatures)).equals(new HashSet<>(Arrays.asList(installed.signatures)));
                } catch (Exception ex) {
                    return false;
                }
            }

            public void deleteOldApk() {
                getApkFile(true);
            }

            public boolean downloadApk() {
                // Returns false with nothing written on a non-200 response. Any previous APK is
                // deleted before writing. A file whose signature does not match is deleted and
                // also returns false.
                boolean result = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) (new URL(updateUrl + "latest.apk")).openConnection();

                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        File file = getApkFile(true);
                        if (copyStream(connection.getInputStream(), new FileOutputStream(file))) {
                            if (hasMatchingSignature(file)) {
                                result = true;
                            } else {
                                file.delete();
                            }
                        }
                    }

                    connection.disconnect();
                } catch (Exception ex) {
                }

                return result;
            }

            public void installApk() {
                // Does nothing unless the stored file exists and still matches. From Android N,
                // the file is shared through a FileProvider content URI with the authority package
                // name plus ".provider" and a read grant. Earlier versions use a plain file URI
                // with the package archive MIME type.
                File file = getApkFile(false);

                if (file.exists() && hasMatchingSignature(file)) {
                    Intent intent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                        intent.setData(FileProvider.getUriForFile(context, getPackageName() + ".provider", file));
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    }

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }

        private boolean isUpdateAvailable() {
            // Any first line that differs from appVersion counts as newer, since no ordering is
            // compared; "1.0.8" would also trigger. An empty body makes readLine return null,
            // which means no update.
            try {
                HttpURLConnection connection = (HttpURLConnection) (new URL(updateUrl + "version")).openConnection();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    latestVersion = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
                }

                connection.disconnect();
            } catch (Exception ex) {
            }

            return latestVersion != null && !latestVersion.equals(appVersion);
        }

        private boolean isSideloaded() {
            // Counts as sideloaded when there is no installer record or the installer is neither
            // of the two listed packages.
            String installerPackage = getPackageManager().getInstallerPackageName(getPackageName());
            return installerPackage == null || (!installerPackage.equals("com.android.vending") && !installerPackage.equals("com.google.android.feedback"));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            if (isSideloaded()) {
                if (isUpdateAvailable()) {
                    if (!isCancelled()) {
                        result = installer.downloadApk();
                    }
                } else {
                    installer.deleteOldApk();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                new AlertDialog.Builder(context).setMessage(String.format(getString(R.string.update), latestVersion)).setNegativeButton(R.string.no, null).setCancelable(false).setPositiveButton(R.string.yes, new UpdateConfirmListener(this)).show();
            }
        }
    }

    /**
     * Reads and writes string values in the private "preferences" file. A null value removes the
     * key, and commit writes synchronously before returning.
     */
    class Preferences {
        public String getPreference(String key, String defaultValue) {
            return getSharedPreferences("preferences", Context.MODE_PRIVATE).getString(key, defaultValue);
        }

        public void setPreference(String key, String value) {
            SharedPreferences.Editor editor = getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
            if (value == null) {
                editor.remove(key);
            } else {
                editor.putString(key, value);
            }

            editor.commit();
        }
    }

    private class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered for screen on and off, but only screen-on while resumed re-hides the
            // system bars.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) && resumed) {
                hideSystemUi();
            }
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The connectivity state is read from the broadcast's no-connectivity extra, which
            // defaults to connected.
            boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            // After a page has loaded, losing connectivity reloads baseUrl. Before any load,
            // regaining connectivity while resumed starts an update check.
            if (ready) {
                if (!connected) {
                    webView.loadUrl(baseUrl);
                }
            } else if (connected && resumed) {
                checkForUpdate();
            }
        }
    }

    private class SystemUiListener implements View.OnSystemUiVisibilityChangeListener {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // Re-hides the bars whenever the fullscreen flag is cleared, for example when the user
            // swipes them in.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                hideSystemUi();
            }
        }
    }

    /**
     * Forwards subtitle surface creation and destruction to the current player; size changes are
     * ignored.
     */
    private class SubtitleSurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            player.setSubtitlesSurface(holder, true);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            player.setSubtitlesSurface(holder, false);
        }
    }

    /**
     * Forwards video surface creation and destruction to the current player; only NativePlayer and
     * VitamioPlayer start preparation from this.
     */
    private class VideoSurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            player.setVideoSurface(holder, true);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            player.setVideoSurface(holder, false);
        }
    }

    private class PlayerLayoutListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Passes the new width and height; none of the Player subclasses here override
            // onViewLayout, so this is currently a no-op.
            player.onViewLayout(v, right - left, bottom - top);
        }
    }

    private class ScriptRunnable implements Runnable {
        private StringBuilder script;

        public ScriptRunnable(StringBuilder script) {
            this.script = script;
        }

        @Override
        public void run() {
            // From KitKat the script is evaluated directly, where the leading "javascript:" parses
            // as a statement label. Earlier versions load it as a javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(script.toString(), null);
            } else {
                webView.loadUrl(script.toString());
            }
        }
    }

    private void cancelUpdateTask() {
        if (updateTask != null) {
            // Passes true so a running download thread is interrupted.
            updateTask.cancel(true);
            updateTask = null;
        }
    }

    // Requests the dangerous permissions that are not granted yet
    private boolean checkPermissions() {
        // Returns true when nothing needs asking, including below Android M. It returns false
        // after issuing a request with code 0, whose answer arrives in onRequestPermissionsResult.
        // Permissions the system cannot look up are skipped.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                String[] requestedPermissions = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;

                if (requestedPermissions != null) {
                    List<String> deniedPermissions = new ArrayList<>();
                    for (String permission : requestedPermissions) {
                        try {
                            PermissionInfo permissionInfo = getPackageManager().getPermissionInfo(permission, PackageManager.GET_META_DATA);
                            if (permissionInfo.protectionLevel == PermissionInfo.PROTECTION_DANGEROUS && ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                                deniedPermissions.add(permission);
                            }
                        } catch (PackageManager.NameNotFoundException ex) {
                        }
                    }

                    if (!deniedPermissions.isEmpty()) {
                        ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[deniedPermissions.size()]), 0);
                        result = false;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        return result;
    }

    private void checkForUpdate() {
        startUpdateTask();
    }

    final void exitApp() {
        // Finishes the activity and then ends the whole process immediately.
        finish();
        System.exit(0);
    }

    final void restartApp() {
        // Starts the launcher activity before exiting, so the app comes back and onCreate builds
        // the player from the newly saved preference.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        exitApp();
    }

    final void hideSystemUi() {
        // Sticky immersive mode hides both bars; a swipe shows them only temporarily.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void startUpdateTask() {
        cancelUpdateTask();
        updateTask = new UpdateTask();
        updateTask.execute();
    }

    public void callScript(String method, String... parameters) {
        // Builds "javascript:try{method(args);}catch(e){}" so a script error cannot escape.
        // Numeric strings are passed bare and others in single quotes, with ", " between
        // arguments. For example, callScript("device.OnKey", "play") gives
        // javascript:try{device.OnKey('play');}catch(e){}. Evaluation is posted to the WebView, so
        // player callbacks on other threads can call this.
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:try{".concat(method).concat("("));

        if (parameters != null && parameters.length > 0) {
            int count = parameters.length;
            for (String param : parameters) {
                if (!param.matches("-?\\d+(\\.\\d+)?")) {
                    param = "'" + param + "'";
                }

                builder.append(param.concat(count > 1 ? ", " : ");}catch(e){}"));
                count--;
            }
        } else {
            builder.append(");}catch(e){}");
        }

        webView.post(new ScriptRunnable(builder));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            String key = null;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DEL:
                case KeyEvent.KEYCODE_NAVIGATE_PREVIOUS:
                    key = "prech";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    key = "play";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    key = "pause";
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    key = "stop";
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                    key = "rewind";
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                    key = "forward";
                    break;
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    key = "plus";
                    break;
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    key = "minus";
                    break;
                case KeyEvent.KEYCODE_INFO:
                    key = "info";
                    break;
            }

            if (key != null) {
                callScript("device.OnKey", key);
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (cutout != null) {
                screenWidth -= (cutout.getSafeInsetLeft() + cutout.getSafeInsetRight());
                screenHeight -= (cutout.getSafeInsetTop() + cutout.getSafeInsetBottom());
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    @SuppressLint("JavascriptInterface")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        if (checkPermissions()) {
            checkForUpdate();
        }

        switch (playerName = preferences.getPreference("player", "Auto")) {
            case "Native":
                player = new NativePlayer();
                break;
            case "Vitamio":
                player = new VitamioPlayer();
                break;
            case "VLC":
                player = new VlcPlayer(false);
                break;
            case "VLC MediaCodec":
                player = new VlcPlayer(true);
                break;
            default:
                // An unknown stored name falls back to "Auto". "Auto" uses NativePlayer below
                // Jelly Bean MR2, and otherwise VLC with decoder auto-detection.
                if (!playerName.equals("Auto")) {
                    playerName = "Auto";
                }

                player = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? new NativePlayer() : new VlcPlayer(null);
                break;
        }

        // Real screen size; the display cutout is subtracted once attached to the window
        DisplayMetrics screenMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(screenMetrics);

        screenHeight = screenMetrics.heightPixels;
        screenWidth = screenMetrics.widthPixels;

        player.initialize();

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenStateReceiver();
        registerReceiver(screenReceiver, screenFilter);

        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new ConnectivityReceiver();
        registerReceiver(networkReceiver, networkFilter);

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new SystemUiListener());

        playerLayout = findViewById(R.id.player);
        playerLayout.addOnLayoutChangeListener(new PlayerLayoutListener());

        videoView = findViewById(R.id.video);
        subtitlesView = findViewById(R.id.subtitles);
        subtitlesView.setZOrderMediaOverlay(true);

        webView = findViewById(R.id.web);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setDatabasePath(getDatabasePath(getPackageName()).getPath());
        }

        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);

        // Carries the platform version, device fields, player name and the screen size as measured
        // here, before any cutout is subtracted.
        webView.getSettings().setUserAgentString("Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.CODENAME + "); SmartUP TV; Sandroid TV " + appVersion + "; " + Build.BRAND + " " + Build.MODEL + " (" + Build.ID + "; " + Build.HARDWARE + "; " + Build.PRODUCT + "; " + Build.DISPLAY + "; " + screenWidth + "x" + screenHeight + "; " + player.getPlayerName() + ")");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new PlayerBridge(), "player");
        webView.addJavascriptInterface(new DeviceBridge(), "device");
        webView.addJavascriptInterface(new DisplayBridge(), "display");
        webView.addJavascriptInterface(new SandroidBridge(), "sandroid");
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollContainer(false);
        webView.setInitialScale(0);
        // Cache and history are cleared on every start, so the page is always fetched fresh from
        // baseUrl.
        webView.clearCache(true);
        webView.clearHistory();
        webView.loadUrl(baseUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        invalidateOptionsMenu();
        new MenuLauncher();
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(screenReceiver);
        unregisterReceiver(networkReceiver);

        player.release();
        webView.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        cancelUpdateTask();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 0) {
            if (grantResults.length > 0) {
                boolean granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }

                if (granted) {
                    checkForUpdate();
                }
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        callScript("device.OnEvent", String.valueOf(1));
    }

    @Override
    public void onResume() {
        super.onResume();

        hideSystemUi();

        resumed = true;
        videoView.getHolder().addCallback(videoCallback);
        subtitlesView.getHolder().addCallback(subtitlesCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        callScript("device.OnEvent", String.valueOf(2));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi();
        }
    }
}
