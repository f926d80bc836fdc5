/*
 * On the io scheduler, queries im_msg_his for messages of type "redpocket" whose status is not
 * "hide", newest first, and passes them through RedPacketManager.handleRedPacketMessageStatus. On
 * the main thread, a row is added for each message that has a red packet body. If no row was
 * added, the body shows the empty text. A failure is only logged.
 */
package ak.im.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ak.im.R;
import ak.im.module.ChatMessage;
import ak.im.module.User;
import ak.im.modules.redpacket.RedPacketMessageBody;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.AkeyChatUtils;
import app.redpacket.RedPacketManager;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The wallet details: the red packets in the user's chats, sent and received, newest first, each
 * with its title, its sender and whether it is opened (the state RedPacketManager keeps).
 */
public class FortuneDetailActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_fortune;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Observable.fromCallable(FortuneDetailActivity::redPackets)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showRedPackets, AkeyChatUtils::logException);
    }

    @SuppressWarnings("unchecked")
    private static List<ChatMessage> redPackets() {
        MessageManager mm = MessageManager.getInstance();
        // The type and status go in as bound parameters of the query.
        List<ChatMessage> list = mm.queryForList(mm.getChatMessageRowMapper(),
                "select * from im_msg_his where type=? and status!=? order by timestamp desc", new String[]{"redpocket", "hide"});
        // A null query result becomes an empty list, which ends in the empty text.
        return list == null ? new ArrayList<>() : RedPacketManager.newInstance().handleRedPacketMessageStatus(list);
    }

    private void showRedPackets(List<ChatMessage> messages) {
        for (ChatMessage message : messages) {
            RedPacketMessageBody packet = message.getRedPacketMessageBody();
            // A message without a red packet body adds no row.
            if (packet == null) {
                continue;
            }
            // Both "opened" and "finished" use the opened label.
            boolean opened = "opened".equals(packet.getStatus()) || "finished".equals(packet.getStatus());
            // The sender's display name is used when the creator is a known user; otherwise the
            // raw creator name is shown.
            User sender = packet.getCreater() == null ? null : UserManager.getInstance().getUserInfoByName(packet.getCreater());
            TextView row = new TextView(this);
            row.setText(getString(opened ? R.string.ui_chat_red_packet_opened : R.string.ui_chat_red_packet, packet.getTitle())
                    + "\n" + getString(R.string.ylt_red_packet_of_somebody, sender != null ? sender.getDisplayName() : packet.getCreater()));
            row.setTextSize(16);
            row.setPadding(0, 24, 0, 24);
            getContentLayout().addView(row);
        }
        // A child count of 1 means only the body is there and no row was added.
        if (getContentLayout().getChildCount() == 1) {
            setBody(getString(R.string.ui_fortune_empty));
        }
    }
}
