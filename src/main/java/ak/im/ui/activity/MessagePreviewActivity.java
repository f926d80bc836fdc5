package ak.im.ui.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.FileUtil;
import constant.ActionConstants;
import event.MessageRefreshEvent;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * A page for the one message in extra "message.im.key" (its unique id): the chat puts it into
 * MessageManager's temporary holder, else it is read from the message table. A received
 * burn-after-reading message ("burn_message_left_or_right_tag" = "left") is burnt when the page
 * closes: the burn receipt is broadcast, its files are deleted and its row is hidden (the open chat
 * lets its bubble go).
 */
public abstract class MessagePreviewActivity extends TitledScreenActivity {
    protected ChatMessage message;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private volatile boolean burnDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = findMessage();
        if (message == null) {
            finish();
        }
    }

    protected ChatMessage findMessage() {
        String uid = getIntent().getStringExtra("message.im.key");
        ChatMessage found = MessageManager.getTmpMsg(uid);
        return found != null || uid == null ? found : MessageManager.getInstance().getOneMessageByUniqueId(uid);
    }

    /** Runs show with the message's file once it is on disk, downloading it first when needed. */
    protected void withLocalFile(ChatMessage m, Consumer<String> show) {
        Attachment att = m.getAttachment();
        if (att == null) return;
        disposables.add(Observable.fromCallable(() -> {
            if (!FileUtil.checkPathValid(localPath(att))) {
                FileUtil.downloadMessageAttachmentSync(m);
                // a burn that ran meanwhile deleted the files before these arrived
                if (burnDone && m == message) MessageManager.getInstance().deleteChatMessageAttachment(m);
            }
            return localPath(att);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(path -> {
                    if (FileUtil.checkPathValid(path)) show.accept(path);
                }, AkeyChatUtils::logException));
    }

    /** The original of an anti-shot picture, else the source file. */
    private static String localPath(Attachment att) {
        return FileUtil.checkPathValid(att.getOriginUri()) ? att.getOriginUri() : att.getSrcUri();
    }

    /** An image view showing the picture of m. */
    protected ImageView imageOf(ChatMessage m) {
        ImageView image = new ImageView(this);
        image.setAdjustViewBounds(true);
        withLocalFile(m, path -> image.setImageBitmap(BitmapFactory.decodeFile(path)));
        return image;
    }

    /** The message's picture under the title. */
    protected void addImage() {
        getContentLayout().addView(imageOf(message), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.dispose();
        if (message != null && !isChangingConfigurations()
                && "left".equals(getIntent().getStringExtra("burn_message_left_or_right_tag"))) {
            burn(message);
        }
    }

    private void burn(ChatMessage burnt) {
        burnDone = true;
        Intent receipt = new Intent(ActionConstants.MESSAGE_RECEIPTS_ACTION);
        receipt.putExtra("immessage.receipts.key.message", burnt);
        sendBroadcast(receipt);
        Observable.fromCallable(() -> {
            MessageManager.getInstance().deleteChatMessageAttachment(burnt);
            MessageManager.getInstance().hideBurMessageById(burnt);
            // the open chat lets the burnt bubble go
            burnt.setStatus("hide");
            EventBusHelper.sendEvent(new MessageRefreshEvent(burnt, false, true));
            return true;
        }).subscribeOn(Schedulers.io()).subscribe(ok -> { }, AkeyChatUtils::logException);
    }
}
