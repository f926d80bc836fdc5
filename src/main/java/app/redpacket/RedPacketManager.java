package app.redpacket;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import ak.im.module.ChatMessage;
import ak.im.modules.redpacket.RedPacketMessageBody;
import ak.im.modules.redpacket.RedPacketTipsBody;
import ak.im.sdk.manager.AccountManager;
import ak.im.uitls.GsonUtil;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import app.AppContextProvider;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * The state of red packets seen in chats: a "taken" tip for me, or a "finished" tip, is kept per
 * wallet id, and red packet messages shown later carry that state.
 */
public class RedPacketManager {
    private static final String PREFS = "ak_red_packets";

    public static RedPacketManager newInstance() {
        return new RedPacketManager();
    }

    /** The body of a red packet tip message, or null when it cannot be read. */
    public RedPacketTipsBody parseTips(String content) {
        try {
            return GsonUtil.akGson().fromJson(content, RedPacketTipsBody.class);
        } catch (RuntimeException e) {
            Log.w("RedPacketManager", "bad tips: " + content);
            return null;
        }
    }

    /** Gives every red packet message in list its kept state; returns the same list. */
    @SuppressWarnings({"rawtypes"})
    public List handleRedPacketMessageStatus(List list) {
        SharedPreferences prefs = prefs();
        for (Object item : list) {
            if (!(item instanceof ChatMessage)) {
                continue;
            }
            RedPacketMessageBody body = ((ChatMessage) item).getRedPacketMessageBody();
            if (body != null && body.getWalletid() != null) {
                String state = prefs.getString(body.getWalletid(), null);
                if (state != null) {
                    body.setStatus(state);
                }
            }
        }
        return list;
    }

    /** Keeps what a tip message says: "opened" when I took the packet, "finished" when none is left. */
    public void updateRedPacketStatusByTipsAsync(ChatMessage message) {
        RedPacketTipsBody tips = message.getRedPacketTipsBody();
        if (tips == null || tips.getWalletid() == null) {
            return;
        }
        Observable.fromCallable(() -> {
                    String me = AccountManager.getInstance().getUsername();
                    String state = "finished".equals(tips.getStatus()) ? "finished"
                            : me != null && me.equals(tips.getReciver()) ? "opened" : null;
                    if (state != null) {
                        prefs().edit().putString(tips.getWalletid(), state).apply();
                    }
                    return state == null ? "" : state;
                })
                .subscribeOn(Schedulers.io())
                .subscribe(state -> Log.d("RedPacketManager", tips.getWalletid() + " " + state), AkeyChatUtils::logException);
    }

    private static SharedPreferences prefs() {
        return AppContextProvider.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
