// Stands in for FreeReflection's Reflection (me.weishu:free_reflection, JitPack only), which lifts
// Android's restriction on hidden APIs. The host here has no such restriction: nothing to lift.
package me.weishu.reflection;

import android.content.Context;

public class Reflection {
    /** 0 = hidden APIs are usable. */
    public static int unseal(Context context) {
        return 0;
    }
}
