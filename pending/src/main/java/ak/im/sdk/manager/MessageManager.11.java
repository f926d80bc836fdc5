package ak.im.sdk.manager;

import ak.im.module.AKStrException;
import ak.im.module.AKTopic;
import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.Attachment;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessage;
import ak.im.module.ThirdAppInfo;
import ak.im.modules.dlp.DLPManger;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.BitmapUtil;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.worker.HandlerDispatcher;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import base.BaseObserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import common.StringHelper;

import core.AppContextProvider;
import core.AppStrings;

import event.AttentionChangedEvent;
import event.SessionUpdateEvent;

import fc.z;

import app.chat.handler.DbTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import jc.b_2;

import kotlin.Pair;

import presence.AttentionPresence;

public class MessageManager {
    private Context context;
    private HandlerDispatcher dbWorker;

    private HashMap<String,HashMap<String,HashMap<String,String[]>>> nestedCacheMap = new HashMap();
    private HashMap<String, String[]> attachmentArrays = new HashMap<>();

    private ConcurrentHashMap<String,ThirdAppInfo> thirdAppInfos;

    private static int counter = 0;
    private static b_2 subscription;

    public static String transformMessageStatus(Akeychat.MessageStatus status, boolean readOutAll) {
        // A null status maps to an empty string. Any status not listed below falls back to
        // "unread".
        if (status == null) {
            Log.w("MessageManager","server status is empty");
            return "";
        }
        if (Akeychat.MessageStatus.Deleted == status) {
            return "hide";
        }
        if (Akeychat.MessageStatus.Received ==status) {
            return "peer_received";
        }
        if (Akeychat.MessageStatus.Readed==status) {
            return "peer_read";
        }
        if (Akeychat.MessageStatus.Destroyed == status) {
            return "peer_destroyed";
        }
        // Sended has no peer state of its own, so readOutAll alone decides between read and
        // unread.
        if (Akeychat.MessageStatus.Sended ==status) {
            if (readOutAll ==true) {
                return "read";
            } else {
                return "unread";
            }
        }
        if (Akeychat.MessageStatus.SomeReaded == status) {
            return "someone_read";
        }
        if (Akeychat.MessageStatus.AllReaded == status) {
            return "all_read";
        }
        if (Akeychat.MessageStatus.SomeDestroyed ==status) {
            return "someone_destroyed";
        }
        if (Akeychat.MessageStatus.AllDestroyed == status) {
            return "all_destroyed";
        }
        Log.w("MessageManager","other status:"+status);
        return "unread";
    }

    private void deleteChildFilesNamed(String filename,File dir) {
        if (dir == null || filename == null) {
            Log.w("MessageManager","some var is null,delete child folder failed:"+filename);
            return;
        }
        File[] fs = dir.listFiles();
        if (fs != null) {
            //只删除名称与filename相同的子文件
            for (File f : fs) {
                if (f == null || !f.exists()) {
                    Log.w("MessageManager","file is null or doesn't exist:"+f);
                    continue;
                }
                // This is logged for every existing child, including the ones that do not match.
                Log.i("MessageManager","delete target file:"+f.getName());
                // Only children whose name matches exactly are removed. The contents are deleted
                // first, then f itself, since a non-empty directory cannot be deleted.
                if (filename.equals(f.getName())) {
                    deleteFolderRecursively(f);
                    f.delete();
                }
            }
        } else {
            Log.w("MessageManager","nothing child files ,delete nothing file");
        }
    }

    private static ChatMessage getFirstMessage(ArrayList<ChatMessage> msgs) throws Exception {
        // An empty list is an error rather than a null result.
        if (msgs.size() ==0 ) {
            throw new AKStrException("nothing top");
        }
        return msgs.get(0);
    }

    private static void startTimer() {
        counter = 0;
        // The first tick fires at once, then one follows every 2 seconds on the io scheduler. The
        // counter is reset for each new run.
        subscription = z.interval(0L, 2L, TimeUnit.SECONDS)
                .subscribeOn(gd.b_2.io())
                .subscribe(e->syncGroupVersions(e));
    }


    private void clearUserMediaFiles() {
        try {
            File video = new File(FileUtil.getUserVideoPath());
            File image = new File(FileUtil.getUserImagePath());
            File audio = new File(FileUtil.getUserAudioPath());
            File file = new File(FileUtil.getUserFilePath());
            File temp = new File(FileUtil.getUserTempPath());
            deleteFolderRecursively(video);
            deleteFolderRecursively(image);
            deleteFolderRecursively(audio);
            deleteFolderRecursively(file);
            deleteFolderRecursively(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	private static String getUniqueIdFromCursor(Cursor c,int i) {
		// The column is found by name, so the row layout does not matter.
		return c.getString(c.getColumnIndex("unique_id"));
    }

    private static String getReadStatusFromCursor(Cursor c,int i) {
		return c.getString(c.getColumnIndex("readStatus"));
    }

    private b_2 pendingDisposable;

    private void scheduleDelayedCheck() {
        // Only one 500 ms timer is pending at a time, so calls made within that window share a
        // single flush.
        if (pendingDisposable == null || pendingDisposable.isDisposed()) {
            pendingDisposable = z.timer(500L, TimeUnit.MILLISECONDS, gd.b_2.io())
                    .subscribe(
                        i->flushPendingReadStatus(i),
                            Throwable::printStackTrace
                    );
        }
    }


    /**
     * 删除当前消息的附件文件（原文件和缩略图）
     * 不能在主线程调用
     * @param chm 消息对象
     */
    private void deleteAttachmentFiles(ChatMessage chm) {
        // Throws on the main thread because it does file I/O. Main-thread callers go through
        // deleteChatMessageAttachment.
        if (AkeyChatUtils.isMainThread()) {
            throw new RuntimeException("should not invoke this method in main thread," +
                    "please invoke:deleteChatMessageAttachment");
        }
        if (chm == null) {
            Log.w("MessageManager","msg is null delete attachment failed");
            return;
        }
        //第一步，获取文件并删除文件
        Attachment att = chm.getAttachment();
        String security = chm.getSecurity();
        if (att != null) {
            // Emoticons sent by me keep their file, so nothing is deleted for them, not even the
            // thumbnail.
            if ("send_message".equals(chm.getDir()) ) {
                if (att.isEmoticon()) {
                    //自己发出的消息并且为emoticon不能删除
                    Log.i("MessageManager","deleteAttachment stop,msg is emoticon from me ");
                    return;
                }
            }
            Log.i("MessageManager","we will delete attachment:"+att);
            String src = att.getSrcUri();
            File srcFile = new File(src);
            if (srcFile.exists()) {
                deleteFile(srcFile);
            } else {
                Log.w("MessageManager","1.file:"+src+",delete failed:"+srcFile);
            }
            String thumb = att.getThumbUri();
            //明文和密文的缩略图都删除
            File thumbFile = new File(thumb);
            if (thumbFile.exists()) {
                thumbFile.delete();
            } else {
                Log.w("MessageManager","2.file:"+thumb+",delete failed:"+thumbFile);
                // Removes the 5-character ".decr" suffix, so "a.jpg.decr" becomes "a.jpg". This
                // plain copy is tried only when the encrypted thumbnail was not found.
                if (!"plain".equals(chm.getSecurity()) && thumb.endsWith(".decr")) {
                    //去掉后缀.decr
                    thumb = thumb.substring(0,thumb.length() - 5);
                }
                //尝试删除明文的thumb
                File plainThumb = new File(thumb);
                if (plainThumb.exists()) {
                    plainThumb.delete();
                } else {
                    Log.w("MessageManager","3.file:"+thumb+",delete failed:"+plainThumb);
                }
            }

        } else {
            Log.w("MessageManager", "nothing attachment will be delete,delete op over-in:" + Thread.currentThread().getName());
        }
    }



    private void putMsgDLPInfo(String uniqueId,ChatMessage msg) {
        DLPManger.Companion.getInstance().getMDLPInfoMap().put(uniqueId, DLPManger.getMsgDLPDetailsWrapper(msg));
    }

	private void deleteMessagesWith(String with) {
        //让消息物理删除
        deleteByCondition("im_msg_his", "with=?",new String[]{with});
    }

    /**
     * 处理关注消息的presence
     * {@link Akeychat.AttentionMessageManagementPresence}
     * @param evt presence
     * @param versionCode 版本号
     * @throws Exception 有异常直接抛出
     * @return 返回版本号，数据为空时返回0
     */
    private Number handleAttentionPresence(AttentionPresence evt, Long versionCode) throws Exception {
        Akeychat.AttentionMessageManagementPresence data = evt.getPresenceProtoData();
        if (data != null) {
            //找到关注或者取消关注的会话
            String session = data.getSessionId();
            List<Long> seqNoList = data.getSeqNosList();
            if (TextUtils.isEmpty(session) || seqNoList == null || seqNoList.size() == 0) {
                Log.w("MessageManager","empty data handle modify presence over");
                return 0;
            }
            // Only the part after the first "_" is used. Without a "_" the whole id is used,
            // because indexOf returns -1 and -1 + 1 = 0.
            String sessionName = StringUtils.getGroupNameBySimpleName(session.substring(session.indexOf("_") + 1));
            boolean cancel = data.getCancel();
            //在DB里标记一下，通知其他地方
            for (Long seqNo : seqNoList) {
                ContentValues values =new ContentValues();
                // Cancelling clears the attention mark but leaves readStatus alone. Marking
                // attention also makes the message unread again.
                values.put("attention_msg",cancel?"":"attention");
                if (!cancel) {
                    values.put("readStatus","unread");
                }
                update("im_msg_his", values, "seq_no =? AND with =? ",
                        new String[]{Long.toString(seqNo), sessionName});
                EventBusHelper.sendEvent(new AttentionChangedEvent(sessionName, seqNo, cancel));
                //用seqNo对应的消息更新Session最新消息内容并在未读数上+1
                ChatMessage chm = getOneMsgByWithAndSeqNo(sessionName, seqNo);
                // The session unread count goes up only when attention is added and the message is
                // found locally.
                if (!cancel ) {
                    if (chm != null) {
                        Log.d("MessageManager","translate msg:"+chm.toString());
                        SessionManager.getInstance().updateSessionUnreadCountByDefaultAddCome(chm,"translate_atten_msg");
                        EventBusHelper.sendEvent(new SessionUpdateEvent(sessionName));
                    }
                }
            }
        }
        // Null presence data also returns versionCode. Only empty session or seq list data returns
        // 0.
        return  versionCode;
    }

	/**
     * 更新topic
     * @param ak AKTopic对象
     * @return 影响的行数，或者-1为错误
     */
    private int updateTopic(AKTopic ak) {
        ContentValues values = topicToValues(ak);
        // -1 means no values could be built, and nothing is written.
        if (values == null) {
            return -1;
        }
        return update("topics", values, "tp=? AND with=?", new String[]{ak.topic,ak.with});
    }

    /**
     * 转发文件消息转换
     * @param lastMsg 被转发的消息
     * @param noReference 为true时不引用原消息
     * @return 转换后的msg
     */
    private ChatMessage generateTransformedFileMessage(ChatMessage lastMsg, String messageTo, String fileDestroy, boolean noReference, boolean fileType) {
        ChatMessage reusedMsg;
        if (noReference) {
            reusedMsg = null;
        } else {
            reusedMsg = lastMsg;
        }
        String currentDestroy = lastMsg.getDestroy();
        String fileLocalPath = lastMsg.getAttachment().getSrcUri();
        String chatType = lastMsg.getAKeyType();
        // "directory" chat type is treated as one-on-one.
        boolean oneOnOne = "directory".equals(chatType);
        // With a reference, the original message is reused. Otherwise a fresh file message is
        // built from the local source path. lastMsg must carry an attachment either way.
        if (reusedMsg != null) {
            return getInstance().generateOneFileMessageForTransform(messageTo,fileDestroy,currentDestroy,"",
                    reusedMsg);
        } else {
            return getInstance().generateOneFileMessage(BitmapUtil.isImageFile(lastMsg.getAttachment()),fileLocalPath,messageTo,fileDestroy,currentDestroy,"",null,oneOnOne,fileType);
        }
    }

	private void saveOrUpdateTopic(AKTopic ak,Long versionCode) throws Exception {
        //判断是新插入还是更新
        String[] fields = new String[]{"tp","with"};
        String[] values =new String[]{ak.topic,ak.with};
        // A topic is identified by the (tp, with) pair, so the same topic in another chat is a
        // separate row.
        if (getDatabase().isExistsByFields("topics", fields, values)) {
            updateTopic(ak);
        } else {
            insertTopic(ak);
        }
    }

    protected ChatMessage generateImageMessage(String fromJID,String chatJID,ChatMessage fromMsg, boolean copyAll) {

        String uri;
        String destory;
        String fileType;
        // Anti-screenshot images are sent from the origin URI with destroy "antiShot", and keep
        // their no-shot effect as the file type.
        if (fromMsg.getAttachment().getAntiShot() == 1) {
            uri = fromMsg.getAttachment().getOriginUri();
            destory = "antiShot";
            fileType = fromMsg.getAttachment().getNoshotEffect();
        }else {
            uri = fromMsg.getAttachment().getSrcUri();
            destory = fromMsg.getDestroy();
            fileType = null;
        }
        Uri imageUri = Uri.parse(uri);
        // With copyAll the source message is not passed, so nothing is reused from it.
        ChatMessage oneImageMessage = getInstance().generateOneImageMessage(imageUri, fromJID, chatJID, "", destory, fromMsg.getAttachment().getOriginTextLen(), fileType, null, (copyAll ? null : fromMsg));
        // Burn-after-read anti-screenshot images are reset to origin text row 0.
        if ("burn_after_read".equals(oneImageMessage.getDestroy()) && oneImageMessage.getAttachment().getAntiShot() == 1) {
            oneImageMessage.getAttachment().setOriginTextRow(0);
        }
        return oneImageMessage;
    }

    protected ChatMessage generateVideoMessage(Uri fileUri, Uri thumbItemUri, String destory, ChatMessage fromMsg, int messageType, String messageTo, String ChatType) {
        String path = FileUtil.getPath(AppContextProvider.get(), fileUri);
        String thumbItemPath = FileUtil.getPath(AppContextProvider.get(), thumbItemUri);
        Log.i("MessageManager", "send video uri: " + path + ", thumb uri: " + thumbItemPath + ", destroy: " + destory + " to: " + messageTo);
        ChatMessage msg = new ChatMessage();
        long timestamp = DateUtils.getRightTime();
        boolean needSendEnc = AkeyChatUtils.needEncryption(ChatType, messageTo);
        msg.setReadStatus("read");
        msg.setDir("send_message");
        msg.setFrom(UserManager.getInstance().getUserMe().getJID());
        msg.setType("video");
        // "antiShot" is sent as burn_after_read.
        if ("antiShot".equals(destory)) {
            msg.setDestroy("burn_after_read");
        }else {
            msg.setDestroy(destory);
        }
        msg.setmAttention("");
        msg.setContent(context.getString(AppStrings.you_send_a_video));
        msg.setTime(DateUtils.getDate(timestamp));
        msg.setTimestamp("" + timestamp);
        msg.setSecurity(needSendEnc ? "encryption" : "plain");
        MessageManager.setSecurity(msg, needSendEnc);
        msg.setChatType(ChatType);
        msg.setWith(messageTo);
        Attachment att;
        // The original attachment is reused only when the source message also has storage data.
        // Otherwise a new attachment is built, to be downloaded from the local path.
        if(fromMsg != null && fromMsg.getAttachment() != null && !TextUtils.isEmpty(fromMsg.getMsgStorage())){
            //复用原消息的attachment
            att = fromMsg.getAttachment();
            msg.setMsgStorage(MessageManager.changePreId(fromMsg.getMsgStorage(),fromMsg.getUniqueId()));
        }else {
            att = new Attachment();
            att.setSrcUri(path);
            att.setFileStatus("download");
        }
        //设置attachment的消息类型
        att.setAttType(messageType);
        msg.setAttachment(att);
        msg.setEncryptVer(1L);
        msg.setUniqueId(StringUtils.genMessageUniqueId());
        String thumbPath;
        // When no usable thumbnail is given, one is taken from the video and saved under a new
        // timestamp-named path. Width and height are stored as strings.
        if (!FileUtil.checkPathValid(thumbItemPath)) {
            //没有可用的缩略图时从视频生成
            thumbPath = FileUtil.getEmoticonPath("" + System.currentTimeMillis());
            Bitmap thumbItem = BitmapUtil.getVideoThumbnail(path);
            att.setWidth(thumbItem.getWidth() + StringHelper.getEmptyString());
            att.setHeight(thumbItem.getHeight() + StringHelper.getEmptyString());
            BitmapUtil.saveImage(thumbItem, thumbPath);
        } else {
            int[] wh = BitmapUtil.readBitmapSize(thumbItemPath);
            att.setWidth(Integer.toString(wh[0]));
            att.setHeight(Integer.toString(wh[1]));
            thumbPath = thumbItemPath;
        }
        att.setThumbUri(thumbPath);
        generateOneGenFileMsgWrapper(msg, path);
        return msg;
    }

    /**
     * 生成云默认消息
     */
    protected ChatMessage generateCloudDefaultMessage(String currentDate) {
        Log.i("MessageManager", "generate akey cloud default message");
        ChatMessage defaultMsg = new ChatMessage();
        defaultMsg.setContent(AppContextProvider.get().getResources().getString(AppStrings.cloud_default_msg));
        defaultMsg.setUniqueId("00000000000000000000000");
        defaultMsg.setDir("recv_message");
        defaultMsg.setStatus("success");
        defaultMsg.setReadStatus("unread");
        defaultMsg.setChatType("single");
        String me = UserManager.getInstance().getUserMe().getJID();
        defaultMsg.setWith(me);
        defaultMsg.setFrom(me);
        defaultMsg.setType("text");
        defaultMsg.setSecurity("plain");
        defaultMsg.setDestroy("never_burn");
        // A null date means the message is stamped with the current time.
        if (currentDate == null) {
            defaultMsg.setTimestamp("" + DateUtils.getRightTime());
        } else {
            defaultMsg.setTimestamp(currentDate);
        }
        return defaultMsg;
    }

    protected ChatHisBean getValidMsgById(String uniqueId) {
        if (uniqueId == null) {
            Log.w("MessageManager","id is null");
            return null;
        }
        Log.i("MessageManager","get one valid msg:"+uniqueId);
        // Hidden messages are left out, so a hidden id returns the same as a missing one.
        return queryForObject(chatHisRowMapper(), "SELECT *  FROM im_msg_his WHERE unique_id =? AND status<>\"hide\"", new String[]{uniqueId});
    }

    public void addDBHandler(DbTask task) {
        dbWorker.addHandler(task);
    }



    public void addOneClassifyItem(AsimMiYunClassifyItem item) {
        // Items are keyed by directory id, so a repeated id replaces the earlier item.
        getClassifyItems().put(item.getDirectoryId(), item);
    }


    public void addToTransformMap(String originName,String[] trans) {
        // A later call for the same originName replaces the earlier entry.
        attachmentArrays.put(originName,trans);
        Log.debug("MessageManager","lwxtt addToTransformMap map: " + JSON.toJSONString(attachmentArrays));
    }


    /**
     * 批量删除消息的附件
     */
    public void batchDeleteAttachment(List<ChatMessage> msgs) {
        // An empty list deletes nothing. Each message still goes through the main-thread check.
        if (msgs == null) {
            Log.w("MessageManager","list is null batch delete nothing");
            return;
        }
        for (ChatMessage chm : msgs) {
            deleteAttachmentFiles(chm);
        }
    }

    public void batchDeleteMessageByUniqueIdAsync(ArrayList<String> uIds) {
        addDBHandler(()->batchDeleteMessagesAsync(uIds));
    }

    /***
     * 同步方式来删除数据库记录
     */
    public void batchDeleteMessageByUniqueIdSync(ArrayList<String> uIds) {
        // Runs on the caller's thread. batchDeleteMessageByUniqueIdAsync queues the same work on
        // the db worker instead.
        deleteByConditions("im_msg_his","unique_id=?",uIds);
    }

    public void batchUpdateMessages(List<ChatMessage> chatMessages) {
        if (chatMessages == null || chatMessages.size() == 0) {
            Log.w("MessageManager","list is empty:"+chatMessages);
            return;
        }
        List<ContentValues> valueList = new ArrayList<>(chatMessages.size());
        ArrayList<String[]> conditionParams = new ArrayList<>();
        ArrayList<String> toBeDeleted = new ArrayList<>();
        for (ChatMessage msg :chatMessages) {
            if (msg == null) {
                Log.w("MessageManager","chat message is null");
                continue;
            }
            ContentValues  values = new ContentValues();
            if (msg.getStatus() != null) {
                // A "delete" status sends the message to deletion instead of updating it, so none
                // of its other fields are written.
                if ("delete".equals(msg.getStatus())) {
                    toBeDeleted.add(msg.getUniqueId());
                    continue;
                } else {
                    values.put("status", msg.getStatus());
                }
            }
            if (msg.getReadStatus() != null) {
                values.put("readStatus",msg.getReadStatus());
            }
            // A seq_no of -1 means unset and is not written.
            if (msg.getmSeqNO() != -1) {
                values.put("seq_no", msg.getmSeqNO());
            }
            // valueList and conditionParams stay index-aligned, one entry per updated message.
            // Messages with nothing to set add to neither list.
            if (values.size() != 0) {
                valueList.add(values);
                conditionParams.add(new String[]{msg.getUniqueId()});
            } else {
                Log.w("MessageManager","content values is empty:"+msg.getUniqueId());
            }
        }
        //批量更新数据库
        update("im_msg_his",valueList,"unique_id=?",conditionParams);

        //批量删除数据库
        List<ChatMessage> tobeDeletedFiles = new ArrayList<>();
        // Messages are loaded before their rows are deleted, because the attachment paths come
        // from the row. Files are removed only after the rows are gone.
        for (String uniqueId : toBeDeleted) {
            //获取一下对象先
            ChatMessage needDelete = getOneMessageByUniqueId(uniqueId);
            if (needDelete != null) {
                tobeDeletedFiles.add(needDelete);
            }
        }
        //删除数据库记录
        batchDeleteMessageByUniqueIdSync(toBeDeleted);
        //再删除文件
        if (tobeDeletedFiles.size() > 0) {
            for (ChatMessage msg : tobeDeletedFiles) {
                Log.i("MessageManager","delete attachment,msg id:"+msg.getUniqueId());
                deleteChatMessageAttachment(msg);
            }
        }
    }

    /**
     * 检测当前是否有voip会话
     * @param context 上下文
     */
    public void chechkCurrentVoipMessage(Context context) {
        // The query runs on io and the result comes back to the main thread, where onNext ignores
        // it.
        z.just("")
                .map(a->queryVoipSessionStatus(context,a))
                .subscribeOn(gd.b_2.io())
                .observeOn(ic.a_2.mainThread())
                .subscribe(new BaseObserver<Object>() {
                    @Override
                    public void onNext(Object status) {
                    }
                });
    }

    /**
     * Walks the transform table three levels deep (wishMe, then outer, then originName) down to a
     * two-element array of [uniqueId, flag]. Returns true when the flag is "true"
     * (case-insensitive), or when the marked message exists and already has a positive seq_no.
     */
    public Pair<Boolean, String> checkHadTransform(String wishMe, String outer, String originName) {
        try {
            JSONObject table = getTransFormTable();
            Object secondDeep = table.get(wishMe);
            JSONObject subTable = (JSONObject) secondDeep;
            Object thirdDeep = subTable.get(outer);
            JSONObject subSubTable = (JSONObject) thirdDeep;
            Object originNameValue = subSubTable.get(originName);
            JSONArray thirdDeepArray = (JSONArray) originNameValue;

            // Index 1 holds the flag and index 0 holds the message id. Any flag text other than
            // "true" parses as false.
            String flagStr = thirdDeepArray.getString(1);
            String markUniqueId = thirdDeepArray.getString(0);
            boolean flag = Boolean.parseBoolean(flagStr);
            if (flag) {
                return new Pair<Boolean, String>(true,markUniqueId);
            } else {
                if (!TextUtils.isEmpty(markUniqueId)) {
                    ChatMessage secondTryUpload = getOneMessageByUniqueId(markUniqueId);
                    //seq_no大于0时视为已转换
                    if (secondTryUpload != null && secondTryUpload.getmSeqNO() > 0) {
                        return new Pair<Boolean, String>(true,markUniqueId);
                    } else {
                        return new Pair<Boolean, String>(false,markUniqueId);
                    }
                }
            }
        } catch (Exception e) {
            Log.debug("MessageManager","lwxt checkHadTransform e " + e.getMessage());
        }
        // Every failed lookup ends here: a missing level in the table, a wrong type at any level,
        // or a false flag with an empty id. Callers must catch this exception, since no other
        // result means "not found".
        throw new NullPointerException("");
    }

    /**
     * Read status only moves forward. all_remote_destroyed is final. someone_remote_destroyed may
     * only become all_remote_destroyed. all_destroyed may only become all_remote_destroyed or
     * someone_destroyed. someone_destroyed may also become all_destroyed. Any other current status
     * accepts every target.
     */
    public boolean checkIsUpdateMsgReadStatus4Group(ChatMessage msg, String readStatus){
        boolean update;
        if (msg == null){
            Log.d("MessageManager", "before check msg read status,msg is null.");
            return false;
        }else if("hide".equals(msg.getStatus())){
            return false;
        }
        Log.d("MessageManager", "before check msg read status,target:"+readStatus+",src:"+msg.getReadStatus());
        //阅后即焚消息不处理someone read
        if ("someone_read".equals(readStatus) && "burn_after_read".equals(msg.getDestroy())) {
            Log.w("MessageManager","someone read receipt to a burn after message");
            return false;
        }
        //如果之前状态为all_remote_destroyed, 后面所有状态都不再改变；
        if(msg.getReadStatus().equals("all_remote_destroyed"))
        {
            update=false;
        }
        //如果之前的状态为someone_remote_destroyed,后面状态只能改成all_remote_destroyed
        else if(msg.getReadStatus().equals("someone_remote_destroyed") && !"all_remote_destroyed".equals(readStatus)) {
            update = false;
        }
        //如果原来的状态为all_destroyed,则后面只能改成all_remote_destroyed,someone_destroyed
        else if(msg.getReadStatus().equals("all_destroyed") ){

            if("all_remote_destroyed".equals(readStatus) || "someone_destroyed".equals(readStatus))
                update = true;
            else
                update = false;

        }
        //如果原来的状态是someone_destroyed,则后面只能改成all_remote_destroyed,someone_destroyed,all_destroyed
        else if(msg.getReadStatus().equals("someone_destroyed")){
            if("all_remote_destroyed".equals(readStatus) ||"someone_destroyed".equals(readStatus)|| "all_destroyed".equals(readStatus))
                update = true;
            else
                update=false;

        }
        else {
            update = true;
        }
        return update;
    }

    /**
     * success is refused once the message is success or hide. error is refused for hide and for
     * any peer_ read status. inprogress is refused once the message is success, error or hide. Any
     * other status is always applied.
     */
    public  boolean checkIsUpdateMsgSendStatus( ChatMessage msg, String status) {
        String readStatus= msg.getReadStatus();
        boolean update;
        if("success".equals(status)){
            //已经成功发送的不需要再操作
            if("success".equals(msg.getStatus()) || "hide".equals(msg.getStatus()))
                update = false;
            else
                update = true;
        }

        else if("error".equals(status)){
            //隐藏的不动
            if("hide".equals(msg.getStatus())){
                update = false;
            }
            else {
                if("peer_received".equals(readStatus) || "peer_read".equals(readStatus) || "peer_destroyed".equals(readStatus)) {
                    update = false;
                    //不能将成功变为error
                }
                else {
                    update=true;
                }
            }

        }
        else if("inprogress".equals(status)){
            if("success".equals(msg.getStatus()) || "error".equals(msg.getStatus()) || "hide".equals(msg.getStatus()))
                update = false;
            else
                update= true;
        }
        else {
            update = true;
        }
        return update;
    }


    /**
     * Only the two remote-destroyed statuses are accepted, and never while the message is
     * on_destroy.
     */
    public boolean checkIsUpdateMsgSendStatus4Group(ChatMessage msg, String status) {
        boolean update;
        //只有远程销毁状态，并且消息不在销毁中时才更新
        if(("someone_remote_destroyed".equals(status) || "all_remote_destroyed".equals(status))
            && !"on_destroy".equals(msg.getStatus())){
            update = true;
        }
        else {
            update=false;
        }
        return update;
    }

}
