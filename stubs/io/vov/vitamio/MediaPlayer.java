// Stand-in for the Vitamio engine's MediaPlayer: plays what the stream table (standin.Streams) says a location
// holds and reports to its listeners on the main looper, as Vitamio does.
package io.vov.vitamio;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import standin.Streams;

public class MediaPlayer {
    public interface OnPreparedListener {
        void onPrepared(MediaPlayer player);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer player, int what, int extra);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer player, int width, int height);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer player);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer player, int what, int extra);
    }

    public static class TrackInfo {
        private final int type;

        TrackInfo(int type) {
            this.type = type;
        }

        public int getTrackType() {
            return type;
        }
    }

    private static final int TRACK_VIDEO = 1, TRACK_AUDIO = 2, TRACK_SUBTITLE = 3;
    private static final int INFO_BUFFERING_START = 701, INFO_BUFFERING_END = 702, ERROR_IO = -5;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPreparedListener preparedListener;
    private OnInfoListener infoListener;
    private OnVideoSizeChangedListener sizeListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private String path;
    private Streams.Stream stream;
    private boolean prepareCalled, playing, sizeReported;

    public MediaPlayer(Context context, boolean preferHardwareDecoder) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        sizeListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    // A location is a file path or an address with a scheme
    public void setDataSource(String path) {
        if (!path.startsWith("/") && Uri.parse(path).getScheme() == null) {
            throw new IllegalArgumentException("not a location: " + path);
        }

        this.path = path;
    }

    // Nothing is drawn or decoded here: the surface and these settings have no effect
    public void setSurface(Surface surface) {
    }

    public void setDeinterlace(boolean deinterlace) {
    }

    public void setVideoQuality(int quality) {
    }

    public void setBufferSize(long size) {
    }

    // Each data source is prepared once
    public void prepareAsync() {
        if (prepareCalled) {
            throw new IllegalStateException("prepareAsync called again");
        }

        prepareCalled = true;
        final Streams.Stream opened = path != null ? Streams.get(path) : null;
        handler.post(() -> {
            if (opened == null) {
                if (errorListener != null) {
                    errorListener.onError(this, ERROR_IO, 0);
                }
            } else if (preparedListener != null) {
                stream = opened;
                preparedListener.onPrepared(this);
            }
        });
    }

    public void start() {
        if (stream == null || playing) {
            return;
        }

        playing = true;
        handler.post(() -> {
            if (infoListener != null) {
                infoListener.onInfo(this, INFO_BUFFERING_START, 0);
                infoListener.onInfo(this, INFO_BUFFERING_END, 0);
            }

            if (sizeListener != null && stream != null && stream.width > 0 && !sizeReported) {
                sizeReported = true;
                sizeListener.onVideoSizeChanged(this, stream.width, stream.height);
            }
        });
    }

    public void pause() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getDuration() {
        return stream != null ? stream.length : 0;
    }

    /**
     * A seek short of the end is ignored in this stub, unlike Vitamio, which moves playback to the
     * given position. Here only a seek to or past the length of a stream that has a length stops
     * it and posts completion.
     */
    public void seekTo(long milliseconds) {
        if (stream != null && stream.length > 0 && milliseconds >= stream.length) {
            playing = false;
            handler.post(() -> {
                if (completionListener != null) {
                    completionListener.onCompletion(this);
                }
            });
        }
    }

    public void stop() {
        playing = false;
    }

    public void reset() {
        stop();
        path = null;
        stream = null;
        prepareCalled = false;
        sizeReported = false;
    }

    public void release() {
        reset();
        preparedListener = null;
        infoListener = null;
        sizeListener = null;
        completionListener = null;
        errorListener = null;
    }

    // The video track first, then the audio and the subtitle tracks
    public TrackInfo[] getTrackInfo() {
        if (stream == null) {
            return null;
        }

        List<TrackInfo> tracks = new ArrayList<>();
        if (stream.width > 0) {
            tracks.add(new TrackInfo(TRACK_VIDEO));
        }
        for (String name : stream.audio) {
            tracks.add(new TrackInfo(TRACK_AUDIO));
        }
        for (String name : stream.subtitles) {
            tracks.add(new TrackInfo(TRACK_SUBTITLE));
        }

        return tracks.toArray(new TrackInfo[0]);
    }

    // Nothing is decoded here, so which track plays makes no difference
    public void selectTrack(int index) {
    }
}
