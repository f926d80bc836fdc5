/*
 * Lets a group owner or manager pick one of four speaking-frequency values, 0 to 3, for the group
 * named by the intent extra group_speak_frequency. A tap sends the value to the server through
 * GroupManager and reports the result in a toast. The tap does not change the check icons;
 * onCreate and the two group events do, by re-reading the group's stored frequency. Choosing 3
 * first sends 0 and, once that succeeds, sends 3, with speakForbidden carrying the step between
 * the two calls. The screen closes when the group is missing, or when an event shows the user is
 * neither owner nor manager.
 */
package ak.im.ui.activity;

import ak.im.module.AppAction;
import ak.im.module.Group;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.Log;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import g.GroupUpdateEvent;
import events.GroupRefreshEvent;

import io.reactivex.schedulers.Schedulers;


import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import observer.BaseObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import ak.im.R;

public class SetSpeakFrequencyActivity extends SwipeBackActivity {

    /**
     * Indexed by frequency value: slot i holds the icon for frequency i, so icon1 stands for 0 and
     * icon0 for 3.
     */
    private ImageView[] frequencyIcons;
    private ImageView frequencyIcon3, frequencyIcon0, frequencyIcon1, frequencyIcon2;
    private Group group;
    private String groupSimpleName;
    /**
     * True between a tap on frequency 3 and the reply to its first call; during that time the
     * value sent is forced to 0.
     */
    private boolean speakForbidden = false;

    /**
     * Example for 3: the flag is set and 0 is sent. On success the flag is cleared and this method
     * runs again with 3; a failure clears the flag and stops. The success toast shows only after
     * the last call.
     */
    private void updateSpeakFrequency(int frequencyType){
        if(speakForbidden) frequencyType = 0;
        Group group = SetSpeakFrequencyActivity.this.group;
        getIBaseActivity().showPGDialog(" ");
        String[] keys = new String[]{"group_speak_frequency"};
        String[] values  = new String[]{frequencyType+""};
        Log.i("SetSpeakFrequencyActivity","lwxc " +values[0]);
        GroupManager.getInstance().updateGroupInfoToServerWithRx(group,keys,values).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<String>() {
                    @Override
                    public void onError(Throwable e) {
                        speakForbidden = false;
                        getIBaseActivity().dismissPGDialog();
                        e.printStackTrace();
                        Log.d("SetSpeakFrequencyActivity","error is "+e.getMessage());
                        getIBaseActivity().showToast(getString(R.string.modify_failed));
                    }

                    @Override
                    public void onNext(String s) {
                        getIBaseActivity().dismissPGDialog();
                        if (!"success".equals(s)) {
                            // For a reply other than success, null or failed shows the generic
                            // failure text, and any other string is shown as is.
                            getIBaseActivity().showToast(s == null || "failed".equals(s) ? getString(R.string.modify_failed) : s);
                            speakForbidden = false;
                        } else {
                            if (speakForbidden) {
                                speakForbidden = false;
                                updateSpeakFrequency(3);
                            }else {
                                getIBaseActivity().showToast(getString(R.string.modify_success));
                            }
                        }
                    }
                });
        // Logged right after subscribing, before any reply, with the value actually sent, so a
        // choice of 3 logs 0 and then 3.
        AkeyChatUtils.logNormalAppAction(true,group.getSimpleName(), AppAction.APP_ACTION_25,""+frequencyType,0L);
    }

    private void onBackClick(View view){
        finish();
    }

    private void onFrequencyZeroClick(View view){
        updateSpeakFrequency(0);
    }
    private void onFrequencyOneClick(View view){
        updateSpeakFrequency(1);
    }
    private void onFrequencyTwoClick(View view){
        updateSpeakFrequency(2);
    }
    private void onFrequencyThreeClick(View view){
        speakForbidden = true;
        updateSpeakFrequency(3);
    }

    /**
     * Marks the slot for frequencyType and clears the rest; a value outside 0 to 3 leaves every
     * icon unselected.
     */
    private void selectFrequencyIcon(int frequencyType){

        for(int i = 0;i<frequencyIcons.length;i++){
            if(frequencyType == i){
                frequencyIcons[i].setImageResource(R.drawable.ic_user_selected);
            }else{
                frequencyIcons[i].setImageResource(R.drawable.ic_user_unselect);
            }
        }
    }

    /**
     * Leaves the screen when the current user is neither owner nor manager; otherwise shows the
     * group's stored frequency.
     */
    private void applyGroupFrequency(Group group){
        boolean isMeOwnerOrManager = group.isOwnerOrManager(UserManager.getInstance().getUserMe().getJID());

        if (!isMeOwnerOrManager) {
            finish();
            return;
        }
        int frequencyType = group.getSpeakFrenquency();
        selectFrequencyIcon(frequencyType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_speak_frequency);
        findViewById(R.id.tv_title_back).setOnClickListener(v -> onBackClick(v));
        View zeroFrequencyLayout = findViewById(R.id.zero);
        View oneFrequencyLayout = findViewById(R.id.one);
        View twoFrequencyLayout = findViewById(R.id.two);
        View threeFrequencyLayout = findViewById(R.id.three);
        frequencyIcon0 = findViewById(R.id.img0);
        frequencyIcon1 = findViewById(R.id.img1);
        frequencyIcon2 = findViewById(R.id.img2);
        frequencyIcon3 = findViewById(R.id.img3);
        frequencyIcons = new ImageView[]{frequencyIcon1,frequencyIcon2,frequencyIcon3, frequencyIcon0};
        // the layouts are offset by one: "one" selects frequency 0, ..., "zero" selects frequency 3
        oneFrequencyLayout.setOnClickListener(v -> onFrequencyZeroClick(v));
        twoFrequencyLayout.setOnClickListener(v -> onFrequencyOneClick(v));
        threeFrequencyLayout.setOnClickListener(v -> onFrequencyTwoClick(v));
        zeroFrequencyLayout.setOnClickListener(v -> onFrequencyThreeClick(v));

        // The extra carries the group's simple name, despite its key.
        groupSimpleName = getIntent().getStringExtra("group_speak_frequency");

        Log.d("SetSpeakFrequencyActivity","group akeyId is "+groupSimpleName);

        if(TextUtils.isEmpty(groupSimpleName)){
            finish();
            return;
        }
        group = GroupManager.getInstance().getGroupBySimpleName(groupSimpleName);
        if(group == null){
            Log.d("SetSpeakFrequencyActivity","group is null");
            finish();
            return;
        }
        int frequencyType = group.getSpeakFrenquency();
        selectFrequencyIcon(frequencyType);
        // Registered only after the group is found, so the handlers below run with group already
        // set.
        EventBusHelper.register(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        getIBaseActivity().closeInput();

        EventBusHelper.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupUpdateEvent event) {
        Group eventGroup = event.group;
        if (eventGroup == null)
            return;
        // Only updates for this screen's group are applied, using the group object carried by the
        // event.
        if (eventGroup.getSimpleName().equals(group.getSimpleName())) {
            applyGroupFrequency(event.group);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupRefreshEvent event) {
        // Re-reads the group by name after a refresh; a group that is gone closes the screen.
        Group group = GroupManager.getInstance().getGroupBySimpleName(groupSimpleName);
        if(group == null){
            Log.d("SetSpeakFrequencyActivity","group is null");
            finish();
            return;
        }
        applyGroupFrequency(group);
    }
}
