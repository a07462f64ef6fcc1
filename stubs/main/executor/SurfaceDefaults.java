/* Stand-in for the camera library's default executor: runs each task on the calling thread. */
package executor;

import java.util.concurrent.Executor;

public final class SurfaceDefaults {
    public static Executor defaultExecutor() {
        return Runnable::run;
    }
}
