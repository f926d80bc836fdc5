package ak.im;

import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ak.im.module.DeviceBean;
import ak.im.ui.activity.TitledScreenActivity;

/** One trusted login device (extra "deviceBean"). */
public class DeviceDetailActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_device_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceBean device = (DeviceBean) getIntent().getSerializableExtra("deviceBean");
        if (device == null) {
            finish();
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(device.time));
        setBody(getString(R.string.ui_body_device_detail, device.devicename, device.ip, device.appversion, time,
                getString(device.isMaster ? R.string.ui_yes : R.string.ui_no),
                getString(device.isOnline ? R.string.ui_yes : R.string.ui_no)));
    }
}
