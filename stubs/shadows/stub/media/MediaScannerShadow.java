/*
 * Stand-in registration for the media scanner. Robolectric's own shadow of
 * MediaScannerConnection.scanFile only notes the paths and never calls back; this shadow lets the
 * platform's scanFile run instead, which asks the media store provider (VideoMediaProvider) to
 * index each file and calls back with its uri on the platform's background thread. The host's
 * tests and examples register it with @Config(shadows = MediaScannerShadow.class).
 */
package stub.media;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(MediaScannerConnection.class)
public class MediaScannerShadow {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        reflector(Platform.class).scanFile(context, paths, mimeTypes, callback);
    }

    @ForType(MediaScannerConnection.class)
    interface Platform {
        @Static
        @Direct
        void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback);
    }
}
