// Stand-in for LibVLC's Media: a location, its options, and what the stream table says it holds.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import standin.Streams;

public class Media {
    final Uri uri;
    final List<String> options = new ArrayList<>();

    public Media(LibVLC libVlc, Uri uri) {
        this.uri = uri;
    }

    public void addOption(String option) {
        options.add(option);
    }

    Streams.Stream open() {
        return Streams.get(uri.toString());
    }

    public void release() {
    }
}
