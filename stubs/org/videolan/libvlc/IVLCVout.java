// Stand-in for LibVLC's video output: the surfaces the video and subtitles are drawn on.
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;

public interface IVLCVout {
    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoSurface(Surface surface, SurfaceHolder holder);

    void setSubtitlesSurface(Surface surface, SurfaceHolder holder);

    void attachViews(OnNewVideoLayoutListener listener);

    void detachViews();

    boolean areViewsAttached();

    void setWindowSize(int width, int height);
}
