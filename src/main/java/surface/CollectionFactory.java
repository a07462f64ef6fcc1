/*
 * Builds empty containers chosen by an integer type code, creates an IdentityClient after running
 * initialization on the given context, and answers surface requests with a Surface backed by a
 * detached SurfaceTexture. The type code is fixed at construction, and the MethodChannel.Result
 * constructor always sets it to 3.
 */
package surface;

import androidx.camera.core.SurfaceRequest;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.google.android.gms.auth.api.identity.IdentityClientOptions;

import core.SurfaceRequestProvider;

import executor.SurfaceDefaults;

import identity.IdentityClient;

import init.Initializer;

import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.internal.ObjectConstructor;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public final class CollectionFactory implements SurfaceRequestProvider, ObjectConstructor {
    public final int type;

    public CollectionFactory(int i) {
        this.type = i;
    }

    public static IdentityClient createIdentityClient(Context context) {
        // Initialization runs on every call, before a fresh IdentityClientOptions object and
        // client are created.
        Initializer.initialize(context);
        IdentityClientOptions options = new IdentityClientOptions();
        return new IdentityClient(context, options);
    }

    @Override
    public void provideSurface(SurfaceRequest surfaceRequest) {
        // Texture name 0 only satisfies the constructor, because the texture is detached from any
        // GL context two lines later.
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        // The buffer size copies the width and height of the request's resolution.
        surfaceTexture.setDefaultBufferSize(surfaceRequest.getResolution().getWidth(), surfaceRequest.getResolution().getHeight());
        surfaceTexture.detachFromGLContext();
        Surface surface = new Surface(surfaceTexture);
        // Kind 0 makes the callback release both this Surface and its SurfaceTexture when it is
        // invoked.
        surfaceRequest.provideSurface(surface, SurfaceDefaults.defaultExecutor(), new SurfaceCleanupCallback(surface, 0, surfaceTexture));
    }

    // Returns a new empty container of the kind selected by type.
    @Override
    public Object construct() {
        // Only codes 9 through 16 have their own branch; any other code, including the 3 set by
        // the options constructor, gives a TreeMap. For example, type 14 gives an ArrayList.
        switch (type) {
            case 9:
                return new LinkedHashMap();
            case 10:
                return new LinkedTreeMap(true);
            case 11:
                return new TreeSet();
            case 12:
                return new LinkedHashSet();
            case 13:
                return new ArrayDeque();
            case 14:
                return new ArrayList();
            case 15:
                return new ConcurrentSkipListMap();
            case 16:
                return new ConcurrentHashMap();
            default:
                return new TreeMap();
        }
    }

    public CollectionFactory(MethodChannel.Result result) {
        this.type = 3;
    }
}
