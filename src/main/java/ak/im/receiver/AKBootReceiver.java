/*
 * Handles an incoming broadcast by starting the core service, except when the app is in the
 * background on Android 8.0 (API 26) or later, where it posts a LoginCheckEvent tagged
 * "boot-receiver" on the event bus instead of starting the service.
 */
package ak.im.receiver;

import ak.application.AKApplication;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.Log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import events.LoginCheckEvent;

public class AKBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("AKBootReceiver","rev :boot receiver:"+intent.getAction());
        if (AKApplication.appInBackground){
            //在8.0以上
            if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O){
                //发送一个不能启动服务的事件
                EventBusHelper.sendEvent(new LoginCheckEvent("boot-receiver"));
                Log.w("AKBootReceiver","run bg can not start service so send check login event-boot-receiver");
            }else{
                // Below API 26 the background state does not block the start, so this branch makes
                // the same call as the foreground case.
                AkeyChatUtils.startAKCoreService(context);
            }
        }else{
            AkeyChatUtils.startAKCoreService(context);
        }
    }
}
