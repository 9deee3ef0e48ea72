// Stand-in for LibVLC's MediaPlayer: plays what the stream table (standin.Streams) says a Media holds and reports
// its events to the listener on the main looper, as LibVLC does.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import standin.Streams;

public class MediaPlayer {
    public static class Event {
        public static final int MediaChanged = 1, Opening = 2, Buffering = 3, Playing = 4, Paused = 5, Stopped = 6, EndReached = 7, EncounteredError = 8, ESAdded = 9, ESDeleted = 10;
        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private Streams.Stream stream;
    private boolean playing;
    private int audioTrack = -1, spuTrack = -1;

    /**
     * The LibVLC instance is ignored in this stub, whereas LibVLC creates the player on that
     * instance's native engine.
     */
    public MediaPlayer(LibVLC libVlc) {
    }

    private void post(final int type) {
        handler.post(() -> {
            if (listener != null) {
                listener.onEvent(new Event(type));
            }
        });
    }

    // The first entry is "Disable" (id -1); ids run on across the audio and then the subtitle tracks, 0 being the video
    private TrackDescription[] tracks(String[] names, int firstId) {
        if (names.length == 0) {
            return null;
        }

        TrackDescription[] tracks = new TrackDescription[names.length + 1];
        tracks[0] = new TrackDescription(-1, "Disable");
        for (int i = 0; i < names.length; i++) {
            tracks[i + 1] = new TrackDescription(firstId + i, names[i]);
        }

        return tracks;
    }

    private static boolean contains(TrackDescription[] tracks, int id) {
        if (tracks != null) {
            for (TrackDescription track : tracks) {
                if (track.id == id) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
        post(Event.MediaChanged);
    }

    public void play() {
        if (media == null || playing) {
            return;
        }

        if (stream == null) {
            post(Event.Opening);
            stream = media.open();
            if (stream == null) {
                post(Event.EncounteredError);
                return;
            }

            audioTrack = stream.audio.length > 0 ? 1 : -1;
            spuTrack = -1;
            int tracks = (stream.width > 0 ? 1 : 0) + stream.audio.length + stream.subtitles.length;
            for (int i = 0; i < tracks; i++) {
                post(Event.ESAdded);
            }

            // The cache fills: buffering starts and ends
            post(Event.Buffering);
            post(Event.Buffering);
        }

        playing = true;
        post(Event.Playing);
        vout.layout();
    }

    public void pause() {
        if (playing) {
            playing = false;
            post(Event.Paused);
        }
    }

    public void stop() {
        if (stream != null) {
            playing = false;
            stream = null;
            audioTrack = spuTrack = -1;
            post(Event.Stopped);
        }
    }

    public void release() {
        stop();
        media = null;
        listener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isSeekable() {
        return stream != null && stream.length > 0;
    }

    public long getLength() {
        return stream != null ? stream.length : 0;
    }

    /**
     * Only a time at or past the length has an effect here, ending playback with EndReached;
     * LibVLC's setTime seeks to the given time in milliseconds.
     */
    public void setTime(long time) {
        if (isSeekable() && time >= stream.length) {
            playing = false;
            post(Event.EndReached);
        }
    }

    public TrackDescription[] getAudioTracks() {
        return stream != null ? tracks(stream.audio, 1) : null;
    }

    public int getAudioTracksCount() {
        TrackDescription[] tracks = getAudioTracks();
        return tracks != null ? tracks.length : 0;
    }

    public boolean setAudioTrack(int id) {
        if (!contains(getAudioTracks(), id)) {
            return false;
        }

        audioTrack = id;
        return true;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public TrackDescription[] getSpuTracks() {
        return stream != null ? tracks(stream.subtitles, 1 + stream.audio.length) : null;
    }

    public int getSpuTracksCount() {
        TrackDescription[] tracks = getSpuTracks();
        return tracks != null ? tracks.length : 0;
    }

    public boolean setSpuTrack(int id) {
        if (!contains(getSpuTracks(), id)) {
            return false;
        }

        spuTrack = id;
        return true;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    private class Vout implements IVLCVout {
        private Surface videoSurface;
        private OnNewVideoLayoutListener layoutListener;

        @Override
        public void setVideoSurface(Surface surface, SurfaceHolder holder) {
            videoSurface = surface;
        }

        /**
         * The surface is ignored in this stub, whereas LibVLC draws the subtitles on it.
         */
        @Override
        public void setSubtitlesSurface(Surface surface, SurfaceHolder holder) {
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener listener) {
            if (videoSurface == null) {
                throw new IllegalStateException("no video surface");
            }

            layoutListener = listener;
            layout();
        }

        @Override
        public void detachViews() {
            layoutListener = null;
            videoSurface = null;
        }

        @Override
        public boolean areViewsAttached() {
            return layoutListener != null;
        }

        // Nothing is drawn here: subtitles and the window's size have no effect
        @Override
        public void setWindowSize(int width, int height) {
        }

        // Tells the attached views the video's size while a video plays
        void layout() {
            final OnNewVideoLayoutListener listener = layoutListener;
            final Streams.Stream video = stream;
            if (listener != null && playing && video.width > 0) {
                handler.post(() -> listener.onNewVideoLayout(this, video.width, video.height, video.width, video.height, 1, 1));
            }
        }
    }
}
