/*
 * Host side of a screen capture under Robolectric's native graphics: its stock image reader
 * reports an image on every acquire, even with no frame queued, so acquireLatestImage() never
 * ends. This shadow counts the frames that reach the reader and answers "no buffers" when none
 * waits, as a phone's reader does. Used by the tests only; nothing in src/main knows it.
 */
package screencapture;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

@Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class PacedImageReader extends ShadowNativeImageReader {

    /** ImageReader's ACQUIRE_NO_BUFS. */
    private static final int ACQUIRE_NO_BUFS = 1;

    @RealObject
    private ImageReader reader;
    private int framesWaiting;

    @Implementation
    @SuppressWarnings("unchecked")
    protected static void postEventFromNative(Object readerReference) {
        ImageReader reader = ((WeakReference<ImageReader>) readerReference).get();
        if (reader != null) {
            PacedImageReader shadow = Shadow.extract(reader);
            synchronized (shadow) {
                shadow.framesWaiting++;
            }
        }
        reflector(ImageReaderEvents.class).postEventFromNative(readerReference);
    }

    /** ImageReader's native nativeImageSetup, which Robolectric binds to its native runtime. */
    @Implementation
    protected int nativeImageSetup(Image image) {
        synchronized (this) {
            if (framesWaiting == 0) {
                return ACQUIRE_NO_BUFS;
            }
            framesWaiting--;
        }
        try {
            Method binding = ImageReader.class.getDeclaredMethod("$$robo$$nativeImageSetup$nativeBinding", Image.class);
            binding.setAccessible(true);
            return (Integer) binding.invoke(reader, image);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @ForType(ImageReader.class)
    interface ImageReaderEvents {
        @Static
        @Direct
        void postEventFromNative(Object readerReference);
    }
}
