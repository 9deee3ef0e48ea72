// Stand-in for the LibVLC engine (its native library cannot load off a device); the options tune decoding, which it does not do.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
