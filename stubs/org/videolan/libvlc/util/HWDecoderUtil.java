// Stand-in for LibVLC's HWDecoderUtil: MediaCodec decodes on every device from Jelly Bean on.
package org.videolan.libvlc.util;

import android.os.Build;

public class HWDecoderUtil {
    public enum Decoder {
        NONE, MEDIACODEC, ALL
    }

    public static Decoder getDecoderFromDevice() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? Decoder.MEDIACODEC : Decoder.NONE;
    }
}
