/*
 * Shows the details of one login device passed in the intent and, when it is not the current
 * device, adds a button that signs it out. onCreate formats the fields into the body and adds the
 * button. kick runs the sign-out on an io thread and reports the result back on the main thread.
 * The button stays disabled while that call is in flight.
 */
package ak.im;

import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ak.im.module.DeviceBean;
import ak.im.sdk.manager.AccountManager;
import ak.im.ui.activity.TitledScreenActivity;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/** One trusted login device (extra "deviceBean"); another device than this one can be signed out. */
public class DeviceDetailActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_device_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceBean device = (DeviceBean) getIntent().getSerializableExtra("deviceBean");
        // With no device there is nothing to show, so the screen closes and the return keeps the
        // rest of onCreate from reading the null.
        if (device == null) {
            finish();
            return;
        }
        // new Date takes the device time as epoch milliseconds, and it is shown in the local time
        // zone, so 0 appears as 1970-01-01 00:00 under UTC.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(device.time));
        setBody(getString(R.string.ui_body_device_detail, device.devicename, device.ip, device.appversion, time,
                getString(device.isMaster ? R.string.ui_yes : R.string.ui_no),
                getString(device.isOnline ? R.string.ui_yes : R.string.ui_no)));
        // A null id, or an id equal to this session's resource, gets no button, so the current
        // device cannot sign itself out here.
        if (device.deviceid != null && !device.deviceid.equals(AccountManager.getInstance().getResource())) {
            Button kick = new Button(this);
            kick.setId(R.id.device_kick);
            kick.setText(R.string.ui_device_kick);
            kick.setOnClickListener(v -> kick(device.deviceid));
            getContentLayout().addView(kick);
        }
    }

    private void kick(String deviceId) {
        // Disabling the button before the call stops a second tap from starting a second sign-out;
        // the button is found again by the id set in onCreate.
        findViewById(R.id.device_kick).setEnabled(false);
        Observable.fromCallable(() -> AccountManager.getInstance().kickDevice(deviceId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(done -> {
                    // A true result closes the screen. False enables the button again for another
                    // try, and so does an error from the call, which shows no toast.
                    Toast.makeText(this, done ? R.string.ui_device_kicked : R.string.ui_device_kick_failed, Toast.LENGTH_SHORT).show();
                    if (done) {
                        finish();
                    } else {
                        findViewById(R.id.device_kick).setEnabled(true);
                    }
                }, e -> findViewById(R.id.device_kick).setEnabled(true));
    }
}
