// Stand-in for LibVLC's AndroidUtil.
package org.videolan.libvlc.util;

import android.net.Uri;
import android.os.Build;

import java.io.File;

public class AndroidUtil {
    public static final boolean isLolliPopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    // A location with a scheme stays as it is; a bare path becomes a file Uri
    public static Uri LocationToUri(String location) {
        Uri uri = Uri.parse(location);
        return uri.getScheme() != null ? uri : Uri.fromFile(new File(location));
    }
}
