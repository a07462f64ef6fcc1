/*
 * Packs three unrelated follow-up actions into one callback class, selected by kind, with two
 * untyped operands whose types depend on that kind. Kind 0 releases a Surface and its
 * SurfaceTexture, kind 1 closes an output configuration and drops its surface from the session,
 * and any other kind reports an activity's state to a configuration listener.
 */
package surface;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import config.ConfigurationHandler;

import core.ActivityConfigListener;

import render.OutputConfig;
import render.OutputSurfaceManager;
import render.SurfaceSession;

public final class SurfaceCleanupCallback implements androidx.core.util.Consumer {
    public final int kind;
    /**
     * The casts in accept must match the kind, or the cast throws ClassCastException.
     */
    public final Object first;
    public final Object second;

    /**
     * Argument order is first, kind, second; CollectionFactory passes the surface, 0, then the
     * texture.
     */
    public SurfaceCleanupCallback(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    // kind selects which callback this instance performs.
    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                ((Surface) this.first).release();
                ((SurfaceTexture) this.second).release();
                return;
            case 1:
                OutputSurfaceManager outputSurfaceManager = (OutputSurfaceManager) this.first;
                OutputConfig configuration = (OutputConfig) this.second;
                // The configuration is closed even when no surface is mapped to it.
                configuration.close();
                // Remove reads and drops the mapping in one step, so a repeated accept for the
                // same configuration finds null and skips the session work.
                Surface associatedSurface = (Surface) outputSurfaceManager.outputSurfaces.remove(configuration);
                if (associatedSurface != null) {
                    SurfaceSession surfaceSession = outputSurfaceManager.session;
                    surfaceSession.ensureState(true);
                    surfaceSession.ensureThread();
                    surfaceSession.removeSurface(associatedSurface, true);
                    return;
                }
                return;
            default:
                ConfigurationHandler configurationHandler = (ConfigurationHandler) this.first;
                Activity activity = (Activity) this.second;
                ActivityConfigListener activityConfigListener = configurationHandler.listener;
                if (activityConfigListener != null) {
                    // The listener is read on every call, so a null listener makes this kind a
                    // no-op, and the state is looked up fresh for the given activity.
                    activityConfigListener.onChanged(activity, configurationHandler.stateFor(activity));
                    return;
                }
                return;
        }
    }
}
