// Stands in for AndroidAutoSize's AutoSize (me.jessyan:autosize, JitPack only), which rescales the
// display density of every activity to a design size. Here the density stays the device's own.
package me.jessyan.autosize;

import android.content.Context;
import android.util.Log;

public class AutoSize {
    public static void initCompatMultiProcess(Context context) {
        Log.i("AutoSize", "density of " + context.getPackageName() + " left as the device's");
    }
}
