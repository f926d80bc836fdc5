/*
 * Checks whether the device supports the Bluetooth ABKey by asking PackageManager for the BLE
 * system feature; a null context gives false.
 */
package ak.im.module;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 蓝牙 AKey（ABKey）的公共部分
 */
public class BaseABKey {
    /**
     * ABKey 通过低功耗蓝牙连接，设备没有 BLE 时不支持
     */
    public static boolean isSupportABKey(Context context) {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
