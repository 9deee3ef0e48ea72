// Stand-in: the media that the LibVLC and Vitamio stand-ins can open, as a device's network and files would hold it.
// A run or test fills it; a location that is not in it fails to open.
package standin;

import java.util.HashMap;
import java.util.Map;

public final class Streams {
    public static final class Stream {
        public final long length;
        public final int width, height;
        public final String[] audio, subtitles;

        Stream(long length, int width, int height, String[] audio, String[] subtitles) {
            this.length = length;
            this.width = width;
            this.height = height;
            this.audio = audio;
            this.subtitles = subtitles;
        }
    }

    private static final Map<String, Stream> streams = new HashMap<>();

    private Streams() {
    }

    // length in ms, 0 for a live stream
    public static synchronized void put(String location, long length, int width, int height, String[] audio, String[] subtitles) {
        streams.put(location, new Stream(length, width, height, audio, subtitles));
    }

    public static synchronized Stream get(String location) {
        return streams.get(location);
    }

    public static synchronized void clear() {
        streams.clear();
    }
}
