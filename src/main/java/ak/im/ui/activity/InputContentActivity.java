/*
 * Shows one text field whose role is set by the "purpose" extra: either editing the stored
 * enterprise IP address or entering a remark that is returned to the caller. init wires the views
 * and both click handlers once onCreate has set the layout, and each handler branches on the same
 * purpose string. In IP mode the confirmed text is written to the "enterprise_config" preferences
 * and sent as an EnterpriseIpChangedEvent. In remark mode it is returned in the
 * "input_content_key" extra with RESULT_OK. Any other purpose leaves no title, no prefill and a
 * confirm button that does nothing.
 */
package ak.im.ui.activity;

import ak.im.sdk.manager.EnterpriseManager;
import ak.im.utils.EventBusHelper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import event.EnterpriseIpChangedEvent;


import listener.SoftKeyboardListener;
import ak.im.R;

public class InputContentActivity extends SwipeBackActivity {
    private TextView titleBackView;
    private Button confirmButton;
    private EditText inputEditText;
    private SharedPreferences sharedPreferences;
    /**
     * Read once in init from the launching intent; stays null when there is no intent or no extra,
     * and then neither mode branch runs.
     */
    private String purpose;

    public InputContentActivity() {
        this.titleBackView = null;
        this.confirmButton = null;
        this.inputEditText = null;
    }

    protected void init() {
        Intent intent = getIntent();
        if (intent != null) {
            this.purpose = intent.getStringExtra("purpose");
        }
        this.sharedPreferences = getSharedPreferences("enterprise_config", MODE_PRIVATE);
        this.titleBackView = (TextView) findViewById(R.id.tv_title_back);
        this.inputEditText = (EditText) findViewById(R.id.input_txt);
        this.confirmButton = (Button) findViewById(R.id.input_cfm_btn);
        this.titleBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The title view doubles as the back control: it reports RESULT_CANCELED, hides
                // the soft keyboard and closes, like onBackPressed.
                InputContentActivity.this.setResult(RESULT_CANCELED, intent);
                InputContentActivity.this.getIBaseActivity().closeInput();
                InputContentActivity.this.finish();
            }
        });
        if ("input_enterprise_ip".equals(this.purpose)) {
            this.titleBackView.setText(getString(R.string.set_enterprise_ip));
            this.inputEditText.setHint(getString(R.string.input_enterprise_ip_hint));
            // The field is prefilled with the IP that EnterpriseManager currently holds, and the
            // cursor is put at the end so typing appends to it.
            String entIp = EnterpriseManager.getLocalEnterpriseIPAddress();
            if (!TextUtils.isEmpty(entIp)) {
                this.inputEditText.setText(entIp);
                this.inputEditText.setSelection(entIp.length());
            }
        } else if ("input_remark".equals(this.purpose)) {
            this.titleBackView.setText(getString(R.string.apply_info_query));
            // Remark mode prefills from the caller's "input_content_key" extra, the same key the
            // result goes back under, so reopening shows the last remark.
            String content = getIntent().getStringExtra("input_content_key");
            if (!TextUtils.isEmpty(content)) {
                this.inputEditText.setText(content);
                this.inputEditText.setSelection(content.length());
            }
        }
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("input_enterprise_ip".equals(InputContentActivity.this.purpose)) {
                    String ip = InputContentActivity.this.inputEditText.getText().toString();
                    // commit() writes synchronously, so the value is stored before the event is
                    // sent and the screen closes; the text is stored as typed, with no trimming or
                    // format check.
                    InputContentActivity.this.sharedPreferences.edit().putString("enterpriser_info_key", ip).commit();
                    EventBusHelper.sendEvent(new EnterpriseIpChangedEvent(ip));
                    InputContentActivity.this.finish();
                } else if ("input_remark".equals(InputContentActivity.this.purpose)) {
                    String content = InputContentActivity.this.inputEditText.getText().toString();
                    // Only non-empty remarks are length-checked; an empty field skips the check
                    // and is returned as an empty string with RESULT_OK.
                    if (!TextUtils.isEmpty(content)) {
                        int length = content.length();
                        // Remarks over 100 characters are refused and the screen stays open: 120
                        // characters shows the overflow toast formatted with 120, while exactly
                        // 100 passes.
                        if (length > 100) {
                            InputContentActivity.this.getIBaseActivity().showToast(String.format(InputContentActivity.this.getString(R.string.apply_info_remark_overflow_hint), new Object[]{Integer.valueOf(length)}));
                            return;
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra("input_content_key", content);
                    InputContentActivity.this.setResult(RESULT_OK, intent);
                    InputContentActivity.this.getIBaseActivity().closeInput();
                    InputContentActivity.this.finish();
                }
            }
        });
        // While the keyboard covers part of the screen the field shows at most 5 lines, and 10
        // again once it closes.
        getIBaseActivity().registerSoftKeyboardListener(new SoftKeyboardListener() {
            @Override
            public void softKeyboardOpen() {
                InputContentActivity.this.inputEditText.setMaxLines(5);
            }

            @Override
            public void softKeyboardClose() {
                InputContentActivity.this.inputEditText.setMaxLines(10);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super.onBackPressed finishes the activity, or it would
        // not reach the caller.
        setResult(RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_content_layout);
        init();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the soft keyboard whenever the screen stops, which also covers exits that skip the
        // back and confirm handlers.
        getIBaseActivity().closeInput();
    }
}
