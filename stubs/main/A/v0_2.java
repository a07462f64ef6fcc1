/*
 * Stand-in for the camera's surface request: the size asked for (b), provideSurface's answer (a),
 * and complete, which hands the result to the answer's consumer on its executor.
 */
package A;

import android.util.Size;
import android.view.Surface;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public class v0_2 {
    public final Size b;
    public Surface surface;
    private Executor executor;
    private Consumer consumer;

    public v0_2(Size size) {
        this.b = size;
    }

    public void a(Surface surface, Executor executor, Consumer consumer) {
        this.surface = surface;
        this.executor = executor;
        this.consumer = consumer;
    }

    @SuppressWarnings("unchecked")
    public void complete(Object result) {
        executor.execute(() -> consumer.accept(result));
    }
}
