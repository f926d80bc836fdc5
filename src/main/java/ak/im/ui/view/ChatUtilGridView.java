/*
 * Builds the tool row of the chat "+" panel and handles taps on it. prepare stores the chat's base
 * screen, name and type and calls rebuild; addSomeOP, showMimoTalkOp and showNormalOp also change
 * the stored options and call rebuild, so the row follows the latest state. rebuild clears the row
 * and adds one equal-width TextView per allowed tool in a fixed order. Each view's click calls
 * onTool with its type, which starts the matching screen or call through base. Until prepare has
 * run, the row stays empty.
 */
package ak.im.ui.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import aidl.ICoreService;
import ak.im.R;
import ak.im.ui.activity.ActivityBaseApi;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.ui.activity.GroupVoteListActivity;
import app.redpacket.SendRedPacketActivity;

/**
 * The "+" panel of the chat input bar: a row of tools. Pictures always, files when the server
 * allows them, a red packet in single and group chats, a group's votes; the screen adds photo, voice call,
 * video conference and work mode. In the satellite (mimo talk) mode only pictures and files are offered.
 * "Photo" asks the host's camera for a picture (an image-capture intent); work mode is not part of this
 * build and says so.
 */
public class ChatUtilGridView extends LinearLayout {
    private static final String TAG = "ChatUtilGridView";
    /**
     * The public type codes are the keys callers put into addSomeOP; the private ones are added by
     * rebuild on its own.
     */
    public static final int TYPE_TAKE_PHOTO = 1;
    public static final int TYPE_VOICE_CALL = 2;
    public static final int TYPE_VIDEO_CONFERENCE = 3;
    public static final int TYPE_WORK_MODE = 4;
    private static final int TYPE_IMAGE = 5;
    private static final int TYPE_FILE = 6;
    private static final int TYPE_RED_PACKET = 7;
    private static final int TYPE_VOTES = 8;

    private ActivityBaseApi base;
    private String name;
    private String chatType;
    private boolean fileSendSupported;
    private ICoreService connectionService;
    /**
     * Keys are the extra tool types asked for through addSomeOP; rebuild only checks whether a key
     * is present.
     */
    private final SparseIntArray extraOps = new SparseIntArray();
    /**
     * When true, rebuild stops after the picture and file tools.
     */
    private boolean mimoTalk;

    public ChatUtilGridView(Context context) {
        super(context);
    }

    public ChatUtilGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The core service, for the calls started here. */
    public void setConnectionService(ICoreService service) {
        connectionService = service;
        Log.i(TAG, "core service " + (service == null ? "gone" : "bound"));
    }

    /** Tools for the chat with name (chatType); files only when fileSendSupported. */
    public void prepare(ActivityBaseApi base, String name, String chatType, boolean fileSendSupported) {
        this.base = base;
        this.name = name;
        this.chatType = chatType;
        this.fileSendSupported = fileSendSupported;
        Log.i(TAG, "prepare tools for " + chatType + " chat " + name);
        rebuild();
    }

    /**
     * Merges the given operations into extraOps; a key already present gets its value overwritten,
     * and keys are never removed. The order of the tools comes from rebuild, not from the order of
     * the keys.
     */
    public void addSomeOP(SparseIntArray operations) {
        for (int i = 0; i < operations.size(); i++) {
            extraOps.put(operations.keyAt(i), operations.valueAt(i));
        }
        rebuild();
    }

    public void showMimoTalkOp() {
        mimoTalk = true;
        rebuild();
    }

    public void showNormalOp() {
        mimoTalk = false;
        rebuild();
    }

    private void rebuild() {
        // Removing all views first keeps repeated calls from stacking duplicate tools.
        removeAllViews();
        // With no base yet no tool is added, so onTool can rely on base being set for every view
        // it serves.
        if (base == null) return;
        addTool(TYPE_IMAGE, R.string.ui_tool_image);
        if (fileSendSupported) addTool(TYPE_FILE, R.string.ui_tool_file);
        // Mimo talk mode ends here, which hides the red packet, the votes and every extra tool
        // even if it was asked for.
        if (mimoTalk) return;
        // A chatType other than "single" or "group" gets no red packet.
        if ("single".equals(chatType) || "group".equals(chatType)) addTool(TYPE_RED_PACKET, R.string.ui_tool_red_packet);
        if ("group".equals(chatType)) addTool(TYPE_VOTES, R.string.ui_tool_votes);
        if (extraOps.indexOfKey(TYPE_TAKE_PHOTO) >= 0) addTool(TYPE_TAKE_PHOTO, R.string.ui_tool_photo);
        if (extraOps.indexOfKey(TYPE_VOICE_CALL) >= 0) addTool(TYPE_VOICE_CALL, R.string.ui_tool_voice_call);
        if (extraOps.indexOfKey(TYPE_VIDEO_CONFERENCE) >= 0) addTool(TYPE_VIDEO_CONFERENCE, R.string.ui_tool_video_conference);
        if (extraOps.indexOfKey(TYPE_WORK_MODE) >= 0) addTool(TYPE_WORK_MODE, R.string.ui_tool_work_mode);
    }

    private void addTool(int type, int label) {
        TextView tool = new TextView(getContext());
        tool.setText(label);
        tool.setGravity(Gravity.CENTER);
        // 12 dp converted to pixels; at density 2.0 that is 24 px on each side.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        tool.setPadding(pad, pad, pad, pad);
        tool.setOnClickListener(v -> onTool(type));
        // Width 0 with weight 1 gives every tool an equal share of the row, e.g. four tools take a
        // quarter each.
        addView(tool, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    private void onTool(int type) {
        switch (type) {
            case TYPE_IMAGE:
                AkeyChatUtils.startSelectImageActivity(base, null);
                break;
            case TYPE_TAKE_PHOTO:
                // The photo comes back to the activity under AkeyChatUtils.REQUEST_TAKE_PHOTO, so
                // the activity's result handling has to expect that code.
                base.getActivity().startActivityForResult(new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE),
                        AkeyChatUtils.REQUEST_TAKE_PHOTO);
                break;
            case TYPE_FILE:
                AkeyChatUtils.handleFileSendAction(base, name);
                break;
            case TYPE_VOICE_CALL:
                // The third argument is false for a voice call and true for the video conference
                // below; the fourth is true in both.
                AkeyChatUtils.prepareAVCall(base.getActivity(), name, false, true);
                break;
            case TYPE_VIDEO_CONFERENCE:
                AkeyChatUtils.prepareAVCall(base.getActivity(), name, true, true);
                break;
            case TYPE_VOTES:
                base.getActivity().startActivity(new Intent(base.getActivity(), GroupVoteListActivity.class).putExtra("aim_group", name));
                break;
            case TYPE_RED_PACKET:
                // The recipient extra is the group name from getGroupNameBySimpleName for a group
                // chat, and the JID from getJidByName otherwise.
                base.getActivity().startActivity(new Intent(base.getActivity(), SendRedPacketActivity.class)
                        .putExtra("message.prop.chattype", chatType).putExtra("aim_user", "group".equals(chatType)
                                ? StringUtils.getGroupNameBySimpleName(name) : StringUtils.getJidByName(name)));
                break;
            // Reached by TYPE_WORK_MODE and by any type not listed above; it logs whether the core
            // service is bound and shows a toast.
            default:
                Log.w(TAG, "work mode is not available in this build, core service " + (connectionService != null));
                base.showToast(R.string.ui_tool_unavailable);
                break;
        }
    }
}
