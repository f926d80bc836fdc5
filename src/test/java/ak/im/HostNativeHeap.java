package ak.im;

import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;

/**
 * The host's part of android.os.Debug that Robolectric leaves at 0: the native heap's size and
 * free space, here the JVM heap's (as Robolectric's own getNativeHeapAllocatedSize counts it).
 * Set for the tests and the start command in robolectric.properties.
 */
@Implements(Debug.class)
public class HostNativeHeap extends ShadowDebug {
    @Implementation
    protected static long getNativeHeapSize() {
        return Runtime.getRuntime().totalMemory();
    }

    @Implementation
    protected static long getNativeHeapFreeSize() {
        return Runtime.getRuntime().freeMemory();
    }
}
