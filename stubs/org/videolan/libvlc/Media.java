// Stand-in for LibVLC's Media: a location and what the stream table says it holds; options tune decoding, which it does not do.
package org.videolan.libvlc;

import android.net.Uri;

import standin.Streams;

public class Media {
    final Uri uri;

    public Media(LibVLC libVlc, Uri uri) {
        this.uri = uri;
    }

    public void addOption(String option) {
    }

    Streams.Stream open() {
        return Streams.get(uri.toString());
    }

    public void release() {
    }
}
