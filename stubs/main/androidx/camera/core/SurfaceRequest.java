/*
 * Stand-in for the camera's surface request: the size asked for (getResolution),
 * provideSurface's answer, and complete, which hands the result to the answer's consumer on its
 * executor.
 */
package androidx.camera.core;

import android.util.Size;
import android.view.Surface;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public class SurfaceRequest {
    private final Size resolution;
    public Surface surface;
    private Executor executor;
    private Consumer consumer;

    public SurfaceRequest(Size resolution) {
        this.resolution = resolution;
    }

    public Size getResolution() {
        return resolution;
    }

    public void provideSurface(Surface surface, Executor executor, Consumer consumer) {
        this.surface = surface;
        this.executor = executor;
        this.consumer = consumer;
    }

    @SuppressWarnings("unchecked")
    public void complete(Object result) {
        executor.execute(() -> consumer.accept(result));
    }
}
