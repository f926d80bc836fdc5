package presenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ak.im.R;
import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.activity.ActivityBaseApi;
import ak.im.utils.Log;
import com.asim.protobuf.Akeychat;
import contract.ChatView;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import observer.BaseObserver;

/**
 * The folders ("classify" directories) of the self chat (the cloud): loads the folder list from
 * the server before the folder picker opens, and moves messages into a folder.
 */
public class CloudChatPresenter {
    private static final String TAG = "CloudChatPresenter";

    private final ChatView view;
    private final String jid;
    private final ActivityBaseApi iBase;

    public CloudChatPresenter(ChatView view, String jid, ActivityBaseApi iBase) {
        this.view = view;
        this.jid = jid;
        this.iBase = iBase;
    }

    /**
     * Refreshes the folder list from the server, then opens the folder picker for the message.
     * The caller has shown the progress dialog; it is closed here.
     */
    public void queryMiyunClassify(ChatMessage message) {
        queryFolders()
                .subscribe(new BaseObserver<List<Akeychat.MiyunDirectory>>() {
                    @Override
                    public void onNext(List<Akeychat.MiyunDirectory> dirs) {
                        keepFolders(dirs);
                        view.dismissPGDialog();
                        view.showToolView(true, Collections.singletonList(message));
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        Log.w(TAG, "folders of " + jid + " not loaded");
                        view.dismissPGDialog();
                        iBase.showToast(R.string.net_err_op_failed);
                    }
                });
    }

    /** The folder list from the server, delivered on the main thread. */
    public static Observable<List<Akeychat.MiyunDirectory>> queryFolders() {
        return Observable.fromCallable(() -> {
            List<Akeychat.MiyunDirectory> dirs = MessageManager.getInstance().queryClassifyFromServer();
            if (dirs == null) {
                throw new IOException("folder query failed");
            }
            return dirs;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /** Keeps the server's folders in MessageManager (a known one takes the server's name). */
    public static void keepFolders(List<Akeychat.MiyunDirectory> dirs) {
        MessageManager manager = MessageManager.getInstance();
        for (Akeychat.MiyunDirectory dir : dirs) {
            AsimMiYunClassifyItem known = manager.getClassifyItem(dir.getDirectoryId());
            if (known != null) {
                known.setName(dir.getName());
            } else {
                manager.addOneClassifyItem(new AsimMiYunClassifyItem(dir.getDirectoryId(), dir.getName(), 0));
            }
        }
    }

    /** Moves the messages (by their seq numbers) into the folder; the folder's count follows. */
    public void moveItemsToClassify(long directoryId, List<ChatMessage> messages) {
        List<Long> seqs = new ArrayList<>();
        if (messages != null) {
            for (ChatMessage m : messages) {
                if (m != null && m.isSeqNOValid()) {
                    seqs.add(m.getmSeqNO());
                }
            }
        }
        if (seqs.isEmpty()) {
            Log.w(TAG, "no server message to move in " + jid);
            iBase.showToast(R.string.modify_failed);
            return;
        }
        MessageManager.getInstance().resetMsgsDirectory(directoryId, seqs)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean ok) {
                        if (ok) {
                            AsimMiYunClassifyItem item = MessageManager.getInstance().getClassifyItem(directoryId);
                            if (item != null) {
                                item.setCount(item.getCount() + seqs.size());
                            }
                            iBase.showToast(R.string.modify_success);
                        } else {
                            iBase.showToast(R.string.modify_failed);
                        }
                    }
                });
    }
}
