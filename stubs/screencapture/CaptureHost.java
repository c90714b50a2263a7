/*
 * The host's side of a screen capture under Robolectric, beside ScreenCaptureStandIn: what a phone
 * does and Robolectric does not. Used by the tests only; nothing in src/main knows it.
 */
package screencapture;

import android.compat.Compatibility;
import android.content.Context;
import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

public final class CaptureHost {

    /** MediaProjection's MEDIA_PROJECTION_REQUIRES_CALLBACK, which a phone applies from targetSdk 34 on. */
    private static final long MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L;

    private CaptureHost() {
    }

    public static void prepare(Context context) throws ReflectiveOperationException {
        final int targetSdk = context.getApplicationInfo().targetSdkVersion;
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                // Every other change is reported enabled whatever the target SDK, unlike a phone,
                // where each change keeps its own target-SDK gate.
                return changeId != MEDIA_PROJECTION_REQUIRES_CALLBACK || targetSdk >= 34;
            }
        });
        // FileProvider caches its roots, while Robolectric gives each test a new external storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ScreenCaptureStandIn.projectionsStarted = 0;
    }

    public static void release() {
        Compatibility.clearBehaviorChangeDelegate();
    }
}
