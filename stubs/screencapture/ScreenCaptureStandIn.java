/*
 * Stand-in for the phone's screen-capture service, which Robolectric lacks: the data intent that
 * its permission dialog hands back when the user allows the capture, and the media projection
 * behind it. Used by the tests only; nothing in src/main knows it.
 */
package screencapture;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class ScreenCaptureStandIn {

    /** Projections started from granted intents since the last reset. */
    public static int projectionsStarted;

    private ScreenCaptureStandIn() {
    }

    /** The permission dialog's data intent: the projection token under EXTRA_MEDIA_PROJECTION. */
    public static Intent grant() {
        Binder token = new Binder();
        Projection projection = new Projection(token);
        // attachInterface makes IMediaProjection.Stub.asInterface find this proxy through
        // queryLocalInterface, so MediaProjection calls the handler below in-process, whereas a
        // phone's token reaches the system service.
        token.attachInterface((IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, projection), IMediaProjection.class.getName());
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
    }

    /** One projection: started by MediaProjection's constructor, stopped by MediaProjection.stop(). */
    private static final class Projection implements InvocationHandler {
        private final Binder token;
        private IMediaProjectionCallback callback;
        private boolean running;

        Projection(Binder token) {
            this.token = token;
        }

        @Override
        public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            switch (method.getName()) {
                case "asBinder":
                    return token;
                case "start":
                    callback = (IMediaProjectionCallback) args[0];
                    running = true;
                    projectionsStarted++;
                    return null;
                case "stop":
                    if (running) {
                        running = false;
                        callback.onStop();
                    }
                    return null;
                case "isValid":
                case "canProjectVideo":
                    return running;
                case "applyVirtualDisplayFlags":
                    return args[0];
                case "getTaskId":
                    return -1;
                default:
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        }
    }
}
