/*
 * Lets the user edit their own list of profile labels, at most five, and save it through
 * LabelPresenter. The labels JSONArray is the working copy: it is loaded from the current User,
 * changed by add, edit and delete actions, and redrawn after each change by refreshLabelList,
 * which builds the adapter the first time. Saving passes the whole array to the presenter, whose
 * handleUpdateSuccess callback closes the screen. A UserUpdateEvent for the logged-in user reloads
 * the list whenever its raw label string differs from the one last loaded.
 */
package ak.im.ui.activity;

import app.selroza.LabelAdapter;

import ak.im.module.LabelInfoBean;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.ui.view.RecyclerViewItemDecoration;
import ak.im.utils.EventBusHelper;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;

import event.UserUpdateEvent;

import contract.LabelView;

import network.NetworkUtils;


import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import presenter.LabelPresenter;

import addressbook.LabelPresenterImpl;
import ak.im.R;

public class LabelActivity extends SwipeBackActivity implements LabelView {
    private TextView titleBackView = null;
    private TextView confirmButton = null;
    /**
     * Working copy changed in place; the adapter's click listeners hold this same array, so their
     * edits change what saveLabels sends.
     */
    JSONArray labels = new JSONArray();
    /**
     * Raw label string from the last load, compared in onEventMainThread to decide whether to
     * reload.
     */
    String label;
    /**
     * -1 while adding a new label; set from a tapped label so that the five-label limit does not
     * block putting back the one being edited.
     */
    private int editingIndex = -1;
    private EditText inputEditText = null;

    private RecyclerView labelRecyclerView;
    private TextView emptyView = null;
    private LabelPresenter labelPresenter;
    private LabelAdapter labelAdapter;
    private TextWatcher textWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        public void afterTextChanged(Editable arg0) {
            int itemCount;
            if (LabelActivity.this.labelAdapter != null) {
                itemCount = LabelActivity.this.labelAdapter.getItemCount();
            } else {
                itemCount = 0;
            }
            // Green only when the field has text and a confirm would be accepted: fewer than five
            // labels, or an edit in progress. With five labels and editingIndex -1 the button
            // stays gray even with text.
            if (!TextUtils.isEmpty(LabelActivity.this.inputEditText.getText()) && (itemCount < 5 || LabelActivity.this.editingIndex != -1)) {
                LabelActivity.this.confirmButton.setTextColor(ContextCompat.getColor(LabelActivity.this.confirmButton.getContext(), R.color.green_68));
            } else {
                LabelActivity.this.confirmButton.setTextColor(ContextCompat.getColor(LabelActivity.this.confirmButton.getContext(), R.color.gray_99));
            }
        }
    };

    private void clearInput() {
        this.inputEditText.setText("");
        this.inputEditText.clearFocus();
    }

    private void bindListeners() {
        this.confirmButton.setOnClickListener(this::onAddClick);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onSaveClick(View view) {
        saveLabels();
    }

    private void onAddClick(View view) {
        // The network check comes before any local change, so a tap while offline leaves the list
        // untouched.
        getIBaseActivity().closeInput();
        if (!NetworkUtils.isNetWorkAvailable()) {
            getIBaseActivity().showToast(getString(R.string.check_connection));
            return;
        }
        // With no adapter yet, because no non-empty list has been shown, the limit counts as not
        // reached.
        boolean reachRestrict = this.labelAdapter != null && this.labelAdapter.getItemCount() >= 5;
        if (!reachRestrict || this.editingIndex != -1) {
            String labelContent = this.inputEditText.getText().toString().trim();
            if (TextUtils.isEmpty(labelContent)) {
                getIBaseActivity().showToast(getString(R.string.input_a_visible_char_at_least));
                return;
            }
            // The trimmed text is appended at the end, so a label taken out for editing comes back
            // as the last entry; editingIndex is reset so the next add is a new label.
            this.labels.add(labelContent);
            refreshLabelList(this.labels);
            clearInput();
            this.editingIndex = -1;
            return;
        }
        getIBaseActivity().showToast(getString(R.string.label_count_over_limit));
    }

    private void onLabelClick(JSONArray labelsRef, View view) {
        if (view.getTag() instanceof LabelInfoBean) {
            LabelInfoBean labelInfo = (LabelInfoBean) view.getTag();
            this.inputEditText.setText(labelInfo.getContent());
            this.editingIndex = labelInfo.getIndex();
            // Tapping a label moves it into the input field: it is removed from the array by
            // value, so the first equal string goes, and editingIndex keeps its position.
            labelsRef.remove(labelInfo.getContent());
            refreshLabelList(labelsRef);
            this.inputEditText.requestFocus();
        }
    }

    private void onLabelDeleteClick(JSONArray labelsRef, View view) {
        if (view.getTag() instanceof Integer) {
            // intValue() picks the remove-by-position overload; passing the Integer itself would
            // search for an equal element instead.
            labelsRef.remove(((Integer) view.getTag()).intValue());
            refreshLabelList(labelsRef);
        }
    }

    private void loadUserLabels() {
        User user = UserManager.getInstance().getUserMe();
        if (user == null) {
            // With no current user there is nothing to edit, so the screen closes, though init
            // still runs on after this returns.
            finish();
            return;
        }
        // The raw string and the parsed array come from the same User so the later change check
        // matches what is shown.
        this.label = user.getLabel();
        this.labels.clear();
        this.labels.addAll(user.getLabelArray());
        refreshLabelList(this.labels);
    }

    private void refreshLabelList(JSONArray labelArray) {
        // An empty array shows the empty view and leaves the adapter as it is.
        if (labelArray.size() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
            this.labelRecyclerView.setVisibility(View.GONE);
            return;
        }
        int labelCount = labelArray.size();
        this.emptyView.setVisibility(View.GONE);
        this.labelRecyclerView.setVisibility(View.VISIBLE);
        List<String> labelStrings = new ArrayList<>(labelArray.size());
        for (int i = 0; i < labelCount; i++) {
            labelStrings.add(labelArray.getString(i));
        }
        if (this.labelAdapter == null) {
            this.labelAdapter = new LabelAdapter(this, true);
            this.labelAdapter.addData(labelStrings);
            this.labelRecyclerView.setAdapter(this.labelAdapter);
            // The listeners capture the array passed on this first call; every caller passes the
            // labels field, so they always act on the working copy.
            this.labelAdapter.setOnItemClickListener(view -> onLabelClick(labelArray, view));
            this.labelAdapter.setOnDeleteClickListener(view -> onLabelDeleteClick(labelArray, view));
            RecyclerViewItemDecoration.Builder builder = RecyclerViewItemDecoration.Builder.newBuilder();
            builder.setColor(R.color.white).setHeight(8).setMarginLeft(getResources().getDimensionPixelSize(R.dimen.label_item_ml)).setMarginRight(getResources().getDimensionPixelSize(R.dimen.label_item_mr));
            this.labelRecyclerView.addItemDecoration(new RecyclerViewItemDecoration(this, builder.build()));
            this.labelRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        } else {
            // Later refreshes reuse the existing adapter, layout manager and decoration instead of
            // adding another decoration each time.
            this.labelAdapter.addData(labelStrings);
        }
    }

    private void saveLabels() {
        // The screen stays open until the presenter calls handleUpdateSuccess.
        this.labelPresenter.updateLabel(this.labels);
    }

    @Override
    public ActivityBaseApi getIBase() {
        return getIBaseActivity();
    }

    @Override
    public void handleUpdateSuccess() {
        finish();
    }

    public void handleUpdateFailed(Throwable throwable) {
    }

    protected void init() {
        // Registered here and unregistered in onDestroy, so UserUpdateEvent is received only while
        // the screen exists.
        EventBusHelper.register(this);
        this.titleBackView = (TextView) findViewById(R.id.tv_title_back);
        this.emptyView = (TextView) findViewById(R.id.mTVEmpty);
        this.labelRecyclerView = (RecyclerView) findViewById(R.id.rv_labels);
        this.titleBackView.setOnClickListener(this::onBackClick);
        this.inputEditText = (EditText) findViewById(R.id.input_txt);
        this.confirmButton = (TextView) findViewById(R.id.input_cfm_btn);
        ((Button) findViewById(R.id.btn_Save)).setOnClickListener(this::onSaveClick);
        loadUserLabels();
        this.labelPresenter = new LabelPresenterImpl(this);
        bindListeners();
        this.inputEditText.addTextChangedListener(this.textWatcher);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_layout);
        init();
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(this);
        getIBaseActivity().dismissPGDialog();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserUpdateEvent event) {
        User user = event.user;
        if (user == null) {
            return;
        }
        // Only events about the logged-in account matter; updates for other users are ignored.
        if (AccountManager.getInstance().getUsername().equals(user.getName())) {
            // Reload when the label string changed, with null counted as a value: null to "a" or
            // "a" to null reloads, "a" to "a" does not.
            boolean labelChanged = user.getLabel() == null && this.label != null;
            if ((this.label == null && user.getLabel() != null) || labelChanged || (this.label != null && !this.label.equals(user.getLabel()))) {
                loadUserLabels();
            }
        }
    }
}
