package ak.im.sdk.manager;

import ak.db.DatabaseHelper;
import ak.im.module.AKImageInfo;
import ak.im.module.AKSessionBean;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ThirdAppInfo;
import ak.im.ui.activity.ActivityBaseApi;
import ak.im.uitls.newtransform.AKCForwardCreator;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.BitmapUtil;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ProtobufUtil;
import ak.im.utils.StringUtils;
import ak.view.AKeyDialog;
import ak.worker.HandlerDispatcher;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import event.MessageSendEvent;
import event.SessionDeleteEvent;
import fc.z;
import app.chat.handler.DbTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import listener.ShareCompleteListener;
import observer.BaseObserver;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;
import org.jxmpp.jid.Jid;

import res.StringRes;

/**
 * Stores and updates chat messages in the local database, pulls message status,
 * forwards messages and builds card, image and audio messages.
 */
public class MessageManager {
    private DatabaseHelper dbHelper = null;
    private HandlerDispatcher dbWorker;
    private List<ChatMessage> chatMessages;
    private ConcurrentHashMap<String,ThirdAppInfo> thirdAppInfos;
    private boolean initialized;
    private static int counter = 0;
    /**
     * Shared by all instances; remindSendEventFinish reports finished messages to it.
     */
    private static AKCForwardCreator forwardCreator = new AKCForwardCreator();

    // Updates one row of a table by its id
    public int updateById(String table, String id, ContentValues values) {
        String e;
        if (getDatabase() == null) {
            e = "update by id failed for null db helper,table:" + table + ",id:" + id + ",values:" + values;
            Log.w("MessageManager", e);
            // A missing database returns 0, the same as when no row matched.
            return 0;
        } else {
            return getDatabase().updateById(table, id, values);
        }
    }

    // update file src uri or download status
    public void updateFileSrcUriOrDownloadStatus(String uniqueId, Attachment akatt) {
        ContentValues values = new ContentValues();
        if (akatt != null) {
            String attStr = akatt.dumps(true);
            values.put("attachment", attStr);
        }
        String selection2 = "unique_id=?";
        this.update("im_msg_his", values, selection2, new String[]{"" + uniqueId});
    }

    /**
     * This method updates an existing IM message in the DB.
     *
     * @param msg IM message to update
     */
    public void updateIMMessage(ChatMessage msg) {
        ContentValues cv = new ContentValues();
        cv.put("unique_id", msg.getUniqueId());
        cv.put("status", msg.getStatus());
        cv.put("content", msg.getContent());
        cv.put("with", msg.getWith());
        cv.put("src", msg.getFrom());
        cv.put("type", msg.getType());
        cv.put("dir", msg.getDir());
        cv.put("chatType", msg.getChatType());
        cv.put("security", msg.getSecurityOptions());
        cv.put("destroy", msg.getDestroy());
        cv.put("attention_msg", msg.getmAttention());
        Attachment akatt = msg.getAttachment();
        if (null != akatt) {
            String attStr = akatt.dumps(true);
            cv.put("attachment", attStr);
        }
        cv.put("timestamp", msg.getTimestamp());
        cv.put("enc_ver", Long.valueOf(msg.getEncryptVer()));
        com.google.protobuf.b_2 head = msg.getE2EHead();
        // A null head or attachment leaves the stored column as it is, since no value is put for
        // it.
        if (null != head) {
            cv.put("e2e_head", head.toByteArray());
        }
        // The row is found by its local id; unique_id is rewritten along with the other columns.
        updateById("im_msg_his", msg.getId(), cv);

    }

    // Updates the message on the io scheduler
    @SuppressLint("CheckResult")
    public void updateIMMessageAsync(ChatMessage msg) {
        z.timer(0L, TimeUnit.MILLISECONDS, gd.b_2.io()).subscribe(l -> updateIMMessageAsync2(msg, l));
    }

    // Marks messages still in progress as failed
    public void updateMessagesByLogin() {
        ContentValues values = new ContentValues();
        values.put("status", "error");
        // This affects every session and only rows whose status is exactly "inprogress".
        update("im_msg_his", values, "status=?", new String[]{"inprogress"});
    }

    /**
     * This method sets the status of all sent messages of a session.
     *
     * @param sessionId session ID of chat
     * @param status new status of the messages
     * @return number of updated rows
     */
    public int updateMessagesBySession(String sessionId, String status) {
        // An empty session id returns 0 without touching the database.
        if (StringUtils.empty(sessionId)) return 0;
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Only sent messages are changed, and any current status is overwritten.
        String whereClause = "with=? and dir=? ";
        String[] whereArgs = new String[]{sessionId, "send_message"};
        return this.update("im_msg_his", values, whereClause, whereArgs);
    }

    /**
     * This method updates the local file storage of a message in the DB.
     *
     * @param uniqueId unique ID of the message
     * @param fileStorage new file storage
     */
    public void updateMsgStorage(String uniqueId, String fileStorage) {
        ContentValues values = new ContentValues();
        values.put("storage", fileStorage);
        String whereClause = "unique_id=?";
        String[] whereArgs = new String[]{uniqueId};
        this.update("im_msg_his", values, whereClause, whereArgs);

    }

    /**
     * This method updates the read status of this conversation in the DB.
     * Condition: 1. the session ID is the specified one; 2. the chat type is the specified one;
     * 3. the current message status is unread.
     *
     * @param sessionId session ID of chat
     * @param readStatus read status of message
     * @param chatType chat type of message
     */
    public void updateReadStatus(String sessionId, String readStatus, String chatType) {
        ContentValues values = new ContentValues();
        values.put("readStatus", readStatus);
        String whereClause = "with=? and chatType=? and readStatus=?";
        // Only rows still "unread" are changed, so messages already marked read keep their status.
        String[] whereArgs = new String[]{sessionId, chatType, "unread"};
        this.update("im_msg_his", values, whereClause, whereArgs);

    }

    /**
     * This method updates the send status and the source hd of a message,
     * and its read status if that may be changed.
     *
     * @param uniqueId unique ID of the message
     * @param sendStatus send status of message
     * @param readStatus read status of message
     * @param srcHd message from hd
     */
    public void updateReadStatusAndFromHDByUniqueId(String uniqueId, String sendStatus, String readStatus, String srcHd) {
        ContentValues values = new ContentValues();
        values.put("src_hd", srcHd);
        values.put("status", sendStatus);
        // src_hd and status are always written. readStatus is written only when
        // canUpdateReadStatus allows it.
        if (canUpdateReadStatus(uniqueId, readStatus)) {
            values.put("readStatus", readStatus);
        }
        String whereClause = "unique_id=?";
        String[] whereArgs = new String[]{"" + uniqueId};
        this.update("im_msg_his", values, whereClause, whereArgs);
    }

    /**
     * This method updates the send status of a message.
     *
     * @param uniqueId unique ID of message
     * @param sendStatus send status of message
     */
    public void updateStatusByUniqueId(String uniqueId, String sendStatus) {
        ContentValues values = new ContentValues();
        values.put("status", sendStatus);
        String whereClause = "unique_id=?";
        String[] whereArgs = new String[]{uniqueId};
        this.update("im_msg_his", values, whereClause, whereArgs);
    }

    /**
     * This method updates the read status of a message if the conditions are met.
     * See @canUpdateReadStatus.
     *
     * @param uniqueId unique ID of message
     * @param readStatus read status of message
     */
    public void updateReadStatusByUniqueId(String uniqueId, String readStatus) {
        if (!canUpdateReadStatus(uniqueId, readStatus)) {
            Log.d("MessageManager", "check message read status failed");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("readStatus", readStatus);
        Log.i("MessageManager", "update statue::" + readStatus);
        String whereClause = "unique_id=?";
        String[] whereArgs = new String[]{"" + uniqueId};
        update("im_msg_his", values, whereClause, whereArgs);
    }

    /**
     * This method hides the messages of a sender in a session sent before the given timestamp.
     *
     * @param with with of message
     * @param src from of message
     * @param readStatus read status of message
     * @param timestamp timestamp of message
     */
    public int updateReadStatusByUser(String with, String src, String readStatus, String timestamp) {
        ContentValues values = new ContentValues();
        values.put("readStatus", readStatus);
        // Status, content and attachment are overwritten with "hide", so the original content is
        // gone. Only rows strictly before the timestamp are changed.
        values.put("status", "hide");
        values.put("content", "hide");
        values.put("attachment", "hide");
        String selection = "with = ? and src = ? and timestamp<?";
        String[] selectionArgs = new String[]{with, src, timestamp};
        return update("im_msg_his", values, selection, selectionArgs);
    }

    /**
     * This method updates message timestamp and sequence when message is sent successfully,
     * and the send status if it may be changed.
     *
     * @param msg Message to be sent
     * @param sendStatus Send status of message
     * @param timestamp Timestamp of message
     * @param sequence Sequence number of message
     */
    public synchronized void updateSendStatusAndTimestamp(ChatMessage msg, String sendStatus, String timestamp,long sequence) {
        if (msg == null) {
            Log.w("MessageManager", "msg is null,do not update");
            return;
        }
        ContentValues values = new ContentValues();
        // Only a successful send stores the server timestamp and sequence number.
        if("success".equals(sendStatus)){
            values.put("timestamp", timestamp);
            values.put("seq_no", Long.valueOf(sequence));
        }
        // When the status may not change, the success timestamp and sequence are still written.
        if (!checkIsUpdateMsgSendStatus(msg, sendStatus)) {
            Log.i("MessageManager", "msg send status is " + msg.getStatus() + ", target send status is " + sendStatus + ", so do not need to update");
        } else {
            values.put("status", sendStatus);
        }

        // Nothing is written when the send did not succeed and the status may not change.
        if (values.size() > 0) {
            String selection = "unique_id=?";
            update("im_msg_his", values, selection, new String[]{msg.getUniqueId()});
        }
    }

    /**
     * Generate a card chat message(sendMessage)
     *
     * @param content  card content
     * @param with     Message to whom
     * @param chatType Single chat or group chat
     * @return Generated card message
     */
    protected ChatMessage generateCardMessage(String content, String with, String chatType) {
        new JSONObject();
        ChatMessage chatMsg = new ChatMessage();
        boolean security = AkeyChatUtils.needEncryption(chatType, with);
        chatMsg.setReadStatus("read");
        chatMsg.setDir("send_message");
        chatMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
        chatMsg.setType("card");
        chatMsg.setDestroy("never_burn");
        chatMsg.setContent(content);
        chatMsg.loadsCardInfo(content);
        chatMsg.setTime(DateUtils.getDate(DateUtils.getRightTime()));
        chatMsg.setTimestamp("" + DateUtils.getRightTime());
        chatMsg.setSecurity(security ? "encryption" : "plain");
        setSecurity(chatMsg, security);
        chatMsg.setChatType(chatType);
        chatMsg.setWith(with);
        chatMsg.setUniqueId(StringUtils.genMessageUniqueId());
        return chatMsg;
    }

    /**
     * Private constructor. The instance is registered with EventBus for its whole life, and the db
     * worker starts here.
     */
    private MessageManager() {
        EventBus.getDefault().register(this);
        initialized = false;
        (dbWorker = new HandlerDispatcher()).initilize(" ak-db-worker");
    }

    /**
     * Generate an image chat message(sendMessage)
     *
     * @param filepath       absolute path of the image
     * @param sessionId      Message to whom
     * @param chatType       Single chat or group chat
     * @param isAttention    attention
     * @param destroy        destroy mode, or anti shot
     * @param originTextLen  origin text length for anti shot images
     * @param noShotEffect   anti shot effect
     * @param replyMessage   message replied to
     * @param forwardMessage forwarded message whose attachment is reused
     * @param isEmoticon     whether a large thumbnail is dropped
     * @return Generated image message
     */
    public static ChatMessage generateOneImageMessage(String filepath, String sessionId, String chatType, String isAttention,
            String destroy, int originTextLen, String noShotEffect, ChatMessage replyMessage, ChatMessage forwardMessage,
            boolean isEmoticon) {
        ChatMessage chatMsg = new ChatMessage();
        long curTime = DateUtils.getRightTime();
        boolean security = AkeyChatUtils.needEncryption(chatType, sessionId);
        chatMsg.setReadStatus("read");
        chatMsg.setDir("send_message");
        // The current user is checked before its jid is read for the sender.
        UserManager.getInstance().checkUserMe();
        chatMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
        chatMsg.setType("image");
        chatMsg.setmAttention(isAttention);
        chatMsg.setContent(StringUtils.getStrByResId(StringRes.you_send_a_picture));
        chatMsg.setTime(DateUtils.getDate(curTime));
        chatMsg.setTimestamp(Long.toString(curTime));
        chatMsg.setSecurity(security ? "encryption" : "plain");
        if (security) {
            chatMsg.setEncryptVer(1L);
        }
        setSecurity(chatMsg, security);
        chatMsg.setChatType(chatType);
        chatMsg.setWith(sessionId);
        // The forwarded attachment is reused only when it exists and the forwarded message has a
        // storage. Otherwise a new attachment is built from filepath even for a forward.
        if (forwardMessage != null && forwardMessage.getAttachment() != null
                && !TextUtils.isEmpty(forwardMessage.getMsgStorage())) {
            // Reuse the attachment and storage of the forwarded message
            chatMsg.setAttachment(forwardMessage.getAttachment());
            // antiShot is stored as burn_after_read. The burn text replaces the content only when
            // originTextLen is not 0.
            if ("antiShot".equals(destroy)) {
                chatMsg.setDestroy("burn_after_read");
                if (originTextLen != 0) {
                    chatMsg.setContent(StringUtils.getStrByResId(StringRes.you_send_a_burn));
                }
            } else {
                chatMsg.setDestroy(destroy);
            }
            // The storage is derived with changePreId from the forwarded message's storage and
            // unique id.
            chatMsg.setMsgStorage(changePreId(forwardMessage.getMsgStorage(), forwardMessage.getUniqueId()));
        } else {
            Attachment akatt = new Attachment();
            // On this path the anti shot attachment keeps the source as its origin, and no reply
            // content is added.
            if ("antiShot".equals(destroy)) {
                chatMsg.setDestroy("burn_after_read");
                akatt.setSrcUri(filepath);
                akatt.setOriginUri(filepath);
                akatt.setOriginTextLen(originTextLen);
                akatt.setAntiShot(1);
                if (originTextLen != 0) {
                    chatMsg.setContent(StringUtils.getStrByResId(StringRes.you_send_a_burn));
                }
                if (noShotEffect != null) {
                    akatt.setNoshotEffect(noShotEffect);
                }
            } else {
                akatt.setSrcUri(filepath);
                chatMsg.setDestroy(destroy);
                inflateReplyContent(akatt, replyMessage);
            }
            // For example, /x/a.png gets the thumbnail path /x/a.png.thumb.
            String thumbPath = filepath + ".thumb";
            if (isEmoticon) {
                // Drop an existing thumbnail that is too large or invalid
                try {
                    if (FileUtil.checkPathValid(thumbPath)) {
                        int[] size = BitmapUtil.readBitmapSize(thumbPath);
                        // A thumbnail whose longer side is over 150 is deleted so the code below
                        // builds a new one. For example, 200x100 is dropped and 150x150 is kept; a
                        // negative side from the size read is dropped too.
                        if (Math.max(size[0], size[1]) > 150 || Math.min(size[0], size[1]) < 0) {
                            FileUtil.deleteFile(thumbPath);
                        }
                    }
                } catch (Exception e) {
                    Log.e("MessageManager", "deal emoticon failed ,reason is " + e.getMessage());
                    e.printStackTrace();
                }
            }
            // An existing thumbnail is reused, and its own bitmap size becomes the image size.
            if (FileUtil.checkPathValid(thumbPath)) {
                int[] size = BitmapUtil.readBitmapSize(thumbPath);
                akatt.setWidth(Integer.toString(size[0]));
                akatt.setHeight(Integer.toString(size[1]));
                akatt.setThumbUri(thumbPath);
            } else {
                AKImageInfo info = AkeyChatUtils.generateAKImageThumb(filepath);
                // When thumbnail generation fails, the whole image is copied as its own thumbnail.
                // If the copy fails the size becomes 0x0, but the thumbnail path is still set.
                if (info == null) {
                    Log.i("MessageManager", "generateAKImageThumb failed");
                    try {
                        FileUtil.copyFile(new File(filepath), thumbPath);
                        int[] size = BitmapUtil.readBitmapSize(thumbPath);
                        akatt.setWidth(Integer.toString(size[0]));
                        akatt.setHeight(Integer.toString(size[1]));
                    } catch (IOException e) {
                        Log.i("MessageManager", "copy thumb failed");
                        akatt.setWidth("0");
                        akatt.setHeight("0");
                    }
                    akatt.setThumbUri(thumbPath);
                } else {
                    akatt.setWidth(Integer.toString(info.width));
                    akatt.setHeight(Integer.toString(info.height));
                    akatt.setThumbUri(info.thumbnailPath);
                }
            }
            chatMsg.setAttachment(akatt);
        }
        chatMsg.setUniqueId(StringUtils.genMessageUniqueId());
        // The finished message is passed through generateOneGenFileMsgWrapper together with the
        // original file path.
        return generateOneGenFileMsgWrapper(chatMsg, filepath);
    }

    /**
     * Returns the jid as string; when resolving, a conference occupant jid is mapped to
     * the user's jid and other jids lose their resource.
     */
    public static String getJid(Jid jid, boolean resolveUser) {
        String jidStr = jid.toString();
        if (!resolveUser) {
            return jidStr;
        }
        if (jidStr.contains("@conference.") && jidStr.contains("/")) {
            return UserManager.getJidByName(jidStr.split("/")[1]);
        }
        return jidStr.split("/")[0];
    }

    /**
     * Pulls the status of the messages of a session between two sequence numbers
     * and stores the returned messages.
     *
     * @return the returned messages, or null if there are none
     */
    public static List<ChatMessage> pullChatMessageStatus(String sessionId, long startSeq, long endSeq, boolean isFeedback) {
        long start = ProtobufUtil.cut32Protobuf(startSeq);
        long end = ProtobufUtil.cut32Protobuf(endSeq);
        List<ChatMessage> result = null;
        // Both cut values must be non-negative, or the call logs "invalid seqno" and returns null
        // before the session id is even checked.
        if (start >= 0L && end >= 0L) {
            // Sequence 0 is raised to 1, so a pull from 0 starts at 1.
            if (start < 1L) {
                start = 1L;
            }
            // Start and end may come in either order; the range is normalized here.
            long min = Math.min(start, end);
            long max = Math.max(start, end);
            if (TextUtils.isEmpty(sessionId)) {
                Log.w("MessageManager", "illegal sessionId");
                return null;
            }
            Log.d("MessageManager",
                    "Pull Message Status:" + String.format("%s|{%d:%d}", sessionId, Long.valueOf(min), Long.valueOf(max)));
            // This only logs. Out-of-range and single-sequence requests (max equal to min) still
            // go on to be pulled below.
            if (max <= min || max - min + 1L > 300) {
                Log.e("MessageManager", "over max rang:" + String.format("{%d,%d}", Long.valueOf(min), Long.valueOf(max)));
            }
            // A wide range is reduced to its first and last 100 sequence numbers
            List<long[]> ranges = new ArrayList<>();
            // A range wider than 300 is cut down to its first and last 100 sequence numbers and
            // the middle is never requested. For example, min 1 and max 1000 give {1,100} and
            // {901,1000}, while 1 to 300 is pulled whole as one range.
            if (max - min + 1L > 300) {
                ranges.add(new long[]{min, min + 100 - 1L});
                ranges.add(new long[]{max - 100 + 1L, max});
            } else {
                ranges.add(new long[]{min, max});
            }
            List<ChatMessage> messages = new ArrayList<>();
            for (long[] range : ranges) {
                Akeychat.ChatSessionMessageStatusGetResponse response;
                // A failing range is logged and skipped, so the other range is still pulled.
                try {
                    if (isFeedback) {
                        response = getFeedbackSessionMessageStatusResponse(sessionId, range[0], range[1]);
                    } else {
                        response = getChatSessionMessageStatusResponse(sessionId, range[0], range[1]);
                    }
                } catch (Exception e) {
                    Log.w("MessageManager", "get response is null");
                    e.printStackTrace();
                    response = null;
                }
                if (response != null) {
                    List<ChatMessage> parsed = parseMessageStatuses(response);
                    if (parsed != null) {
                        messages.addAll(parsed);
                    }
                    // The session's unsynced sequences are cleared from each response, even when
                    // parsing it gave no messages.
                    AKSessionBean session = SessionManager.getInstance().getAKSessionBySessionId(sessionId);
                    if (session != null) {
                        session.getUnSyncToLocalSeq().removeUnSyncMsgSeq(response);
                    }
                }
            }
            // An empty result is returned as null, not as an empty list, and nothing is written to
            // the database then.
            if (messages.size() != 0) {
                result = messages;
            }
            if (result != null) {
                getInstance().batchUpdateMessages(result);
            }
            return result;
        }
        Log.e("MessageManager", "invalid seqno:" + sessionId);
        return null;
    }

    /**
     * Sends the one given message through saveAndSendMessage.
     */
    public static z<Boolean> saveAndSendMessages(ChatMessage msg) {
        return saveAndSendMessage(msg);
    }

    /**
     * Deletes the messages of a session together with their local files.
     *
     * @param with      session whose messages are deleted
     * @param clearFlag flag passed on with the delete event
     */
    public void deleteSessionMessage(String with, boolean clearFlag) {
        // The deletion runs as a task on the database handler, not on the calling thread.
        addDBHandler(new DbTask() {
            @Override
            public void execute() {
                // The messages are read before deletion because their attachments are cleaned up
                // after the rows are gone.
                List<ChatMessage> sessionMessages = MessageManager.this.getSessionMessages(with);
                MessageManager.this.deleteMessagesWith(with);
                // The own jid's session is kept and reset with a cloud default message; any other
                // session is removed.
                if (!UserManager.getInstance().isUserMebyJID(with)) {
                    SessionManager.getInstance().removeSession(with);
                } else {
                    SessionManager.getInstance()
                            .updateSessionUnreadCountByDefaultAddCome(MessageManager.this.generateCloudDefaultMessage(null), "update-cloud");
                }
                SessionDeleteEvent event = new SessionDeleteEvent();
                event.with = with;
                event.clearFlag = clearFlag;
                // The delete event is posted before the local files are removed.
                EventBus.getDefault().post(event);
                File videoDir = new File(FileUtil.getUserVideoPath());
                File imageDir = new File(FileUtil.getUserImagePath());
                File audioDir = new File(FileUtil.getUserAudioPath());
                // Files are matched by the local part of the jid, e.g. "bob@host" gives "bob". A
                // null with throws here.
                MessageManager.this.deleteChildFilesNamed(with.split("@")[0], videoDir);
                MessageManager.this.deleteChildFilesNamed(with.split("@")[0], imageDir);
                MessageManager.this.deleteChildFilesNamed(with.split("@")[0], audioDir);
                if (sessionMessages != null) {
                    for (ChatMessage chatMessage : sessionMessages) {
                        // Only received file messages have their attachment files deleted here.
                        if ("recv_message".equals(chatMessage.getDir()) && "file".equals(chatMessage.getType())) {
                            MessageManager.this.deleteAttachmentFiles(chatMessage);
                        }
                    }
                } else {
                    Log.w("MessageManager", "nothing session messages");
                }
            }
        });
    }

    /**
     * Forwards or shares messages to the selected users.
     *
     * @param aBaseActivity            activity that shows the dialogs
     * @param chatMsgList              messages to forward
     * @param actyPara                 extra parameters; index 1 holds the uri of a shared file
     * @param onShareCompleteListener  forward complete listener
     * @param selectedFriendsList      receivers; the selected users when null
     * @param withReviewAndIsShare     passed on to the forwarding
     * @param forwardOrReviewAndIsUrl  whether files that may not be reviewed are checked in a read-only session
     * @param hiddenPB                 hides the progress dialog and skips the check
     * @param jumpIntoWhichPage        passed on to the forwarding
     */
    public void newTransform(final ActivityBaseApi aBaseActivity, final List<ChatMessage> chatMsgList, final Object[] actyPara, final ShareCompleteListener onShareCompleteListener
            , ArrayList<Object> selectedFriendsList, boolean withReviewAndIsShare, boolean forwardOrReviewAndIsUrl, boolean hiddenPB, String jumpIntoWhichPage) {
        ArrayList<Object> finalSelectedFriendsList = selectedFriendsList == null
                ? UserManager.getInstance().getSelectedUserList() : selectedFriendsList;

        // The review check runs only in a read-only session, when asked for, and when the progress
        // dialog is not hidden.
        if ((AccountManager.getInstance().isOnlyReadSession()) && (forwardOrReviewAndIsUrl) && (!hiddenPB)) {
            try {
                // true when no file may be reviewed
                boolean cannotReviewAll = false;
                boolean showWarmDialog;
                final List<ChatMessage> message = new ArrayList<>();
                if (chatMsgList.size() > 0) {
                    for (int index = 0; index < chatMsgList.size(); ++index) {
                        ChatMessage chatMessage1 = chatMsgList.get(index);
                        Attachment itemAkaAttachment = chatMessage1.getAttachment();
                        if (itemAkaAttachment != null) {
                            String fileName = itemAkaAttachment.getFilename();
                            if (!TextUtils.isEmpty(fileName)) {
                                if ("image".equals(chatMessage1.getType())) {
                                    // Images and videos are checked under a .jpg or .mp4 name so
                                    // that the name based review check can judge them. Messages
                                    // without an attachment or a file name always pass.
                                    fileName += ".jpg";
                                } else if ("video".equals(chatMessage1.getType())) {
                                    fileName += ".mp4";
                                }
                                boolean isDir = "directory".equals(itemAkaAttachment.getAkcType());
                                if (!FileUtil.judgeCanReviewByFileName(fileName, isDir)) {
                                    message.add(chatMessage1);
                                }
                            }
                        }
                    }
                    showWarmDialog = message.size() > 0;
                    // The message "cannot forward anything" is shown only when every message is
                    // blocked; otherwise the user may forward the rest.
                    if (message.size() == chatMsgList.size()) {
                        cannotReviewAll = true;
                    }
                } else {
                    // Verify only one type file, whether enable forwarding
                    boolean canReviewByFileName = false;
                    // With an empty message list a single shared file is checked. No uri counts as
                    // not reviewable, so forwarding is refused.
                    Uri uri = (Uri) actyPara[1];
                    if (uri != null) {
                        String filePath = FileUtil.getPath(aBaseActivity.getActivity(), uri);
                        canReviewByFileName = FileUtil.judgeCanReviewByFileName(filePath, false);
                    }
                    showWarmDialog = !canReviewByFileName;
                    cannotReviewAll = !canReviewByFileName;
                }
                if (showWarmDialog) {
                    final AKeyDialog dialog = new AKeyDialog(aBaseActivity.getActivity());
                    if (cannotReviewAll) {
                        dialog.setTitle(aBaseActivity.getString(StringRes.transForm_dialog_hint_title));
                        dialog.setMessage(aBaseActivity.getString(
                                StringRes.transForm_dialog_hint_content1));
                        dialog.setPositiveButton(aBaseActivity.getString(StringRes.ok),
                                view -> dismissDialog(dialog, view));
                    } else {
                        dialog.setTitle(aBaseActivity.getString(StringRes.transForm_dialog_hint_title));
                        dialog.setMessage(aBaseActivity.getString(
                                StringRes.transForm_dialog_hint_content2));
                        dialog.setPositiveButton(aBaseActivity.getString(StringRes.cancel), view ->
                                dismissAlertDialog(dialog, view));
                        // Forward only the messages that may be reviewed
                        dialog.setNegativeButton(aBaseActivity.getString(StringRes.transmit), view -> {
                            dismissAlertDialog(dialog, view);
                            List<ChatMessage> right_list = new ArrayList<>();
                            int total = chatMsgList.size();
                            for (int index = 0; index < total; index++) {
                                ChatMessage chatMessage1 = chatMsgList.get(index);
                                if (!message.contains(chatMessage1)) {
                                    right_list.add(chatMessage1);
                                }
                            }
                            // The re-call passes false for forwardOrReviewAndIsUrl so the review
                            // check and dialog are not shown again. It passes the original
                            // selectedFriendsList, so a null list is read from the user manager
                            // again at that point.
                            newTransform(aBaseActivity, right_list, actyPara, onShareCompleteListener
                                    , selectedFriendsList, withReviewAndIsShare, false, hiddenPB, jumpIntoWhichPage);
                        });
                    }
                    dialog.show();
                    // After the dialog, forwarding happens only through its transmit button.
                    return;
                }
            } catch (Exception e) {
                AkeyChatUtils.logException(e);
            }
        }
        // The progress dialog is shown before forwarding starts unless hiddenPB is set.
        if (!hiddenPB) {
            aBaseActivity.showPGDialog(aBaseActivity.
                    getString(StringRes.waiting));
        }
        z.just("")
                .map(s -> forwardMessagesToPeers(chatMsgList,
                        actyPara, finalSelectedFriendsList, aBaseActivity, onShareCompleteListener, withReviewAndIsShare,
                        hiddenPB, jumpIntoWhichPage, s))
                .subscribeOn(gd.b_2.io())
                .observeOn(ic.a_2.mainThread())
                .subscribe(new BaseObserver<Object>() {
                    // On both error and success the progress dialog is dismissed, also when
                    // hiddenPB kept it from being shown.
                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        aBaseActivity.showToast("转发失败");
                        aBaseActivity.dismissPGDialog();
                    }

                    @Override
                    public void onNext(@NotNull Object result) {
                        aBaseActivity.dismissPGDialog();
                    }
                });


    }

    /**
     * Queries one page of the messages of a chat
     * @param with chat id
     * @param pageIndex The current page number
     * @param count The number of messages per page
     * @param filter queried types after filtering
     * @return Chat messages set by query
     */
    public List<ChatMessage> querySingleMessageList(String with, int pageIndex, int count, String filter) {
        // Paging and filtering are done by queryLatestMessages.
        return queryLatestMessages(with, pageIndex, count, filter);
    }

    /**
     * Posts a send event for the message and tells the forward creator that it is finished.
     *
     * @param cMsg finished message
     */
    public static void remindSendEventFinish(ChatMessage cMsg) {
        // The send event is posted before the forward creator is told the message is finished.
        // cMsg must not be null.
        EventBusHelper.sendEvent(new MessageSendEvent(cMsg, new Exception()));
        forwardCreator.remindOneMsgFinish(cMsg.getUniqueId());
    }

    /**
     * Generate a audio chat message(sendMessage)
     *
     * @param filepath        absolute path of the audio file
     * @param sessionId       Message to whom
     * @param chatType        Single chat or group chat
     * @param destroy         destroy mode, or anti shot
     * @param isAttention     attention
     * @param audioLength     length of the audio
     * @param replyMessage    message replied to
     * @param replyOrForward  forwarded message
     * @return Generated audio information
     */
    public ChatMessage generateOneAudioMessage(String filepath, String sessionId, String chatType, String destroy, String isAttention, int audioLength, ChatMessage replyMessage, ChatMessage replyOrForward) {
        ChatMessage chatMsg = new ChatMessage();
        long curTime = DateUtils.getRightTime();
        String timestamp = "" + curTime;
        boolean security = AkeyChatUtils.needEncryption(chatType, sessionId);
        chatMsg.setReadStatus("read");
        chatMsg.setDir("send_message");
        String jid = UserManager.getInstance().getUserMe().getJID();
        chatMsg.setFrom(jid);
        chatMsg.setType("audio");
        // antiShot is stored as burn_after_read; any other mode is kept as given.
        if ("antiShot".equals(destroy)) {
            chatMsg.setDestroy("burn_after_read");
        } else {
            chatMsg.setDestroy(destroy);
        }
        // Encrypted audio is marked with encrypt version 1.
        if (security) {
            chatMsg.setEncryptVer(1L);
        }
        chatMsg.setmAttention(isAttention);
        String audioForward = StringUtils.getStrByResId(StringRes.you_send_a_voice);
        chatMsg.setContent(audioForward);
        chatMsg.setTime(DateUtils.getDate(curTime));
        chatMsg.setTimestamp(timestamp);
        if (security) {
            chatMsg.setSecurity("encryption");
        } else {
            chatMsg.setSecurity("plain");
        }
        setSecurity(chatMsg, security);
        chatMsg.setChatType(chatType);
        chatMsg.setWith(sessionId);

        if (replyOrForward == null || !TextUtils.isEmpty(replyOrForward.getMsgStorage())) {
            Attachment akatt = new Attachment();
            akatt.setSrcUri(filepath);
            akatt.setAudioLength(audioLength);
            MessageManager.inflateReplyContent(akatt, replyMessage);
            // A new audio attachment starts with file status "download".
            akatt.setFileStatus("download");
            chatMsg.setAttachment(akatt);
        } else {
            // Reuse the attachment and storage of the forwarded message
            chatMsg.setAttachment(replyOrForward.getAttachment());
            chatMsg.setMsgStorage(MessageManager.changePreId(replyOrForward.getMsgStorage(), replyOrForward.getUniqueId()));
        }
        String msgUniqueId = StringUtils.genMessageUniqueId();
        chatMsg.setUniqueId(msgUniqueId);
        return chatMsg;
    }

    /**
     * Inserts rows into a table.
     *
     * @param table table name
     * @param values rows to insert
     * @return ids of the inserted rows, or null without a db helper
     */
    public long[] insert(String table, List<ContentValues> values) {
        if (getDatabase() != null) {
            return getDatabase().insert(table, values);
        } else {
            Log.w("MessageManager", "db helper is null,insert failed");
            // Null means no database was available, unlike an empty result.
            return null;
        }
    }


}
