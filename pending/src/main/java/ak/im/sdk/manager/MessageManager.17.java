package ak.im.sdk.manager;
import ak.im.module.AKImageInfo;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageBuilder;
import ak.im.module.IMMessage;
import ak.im.module.ThirdAppInfo;
import ak.im.ui.activity.ActivityBaseApi;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.BitmapUtil;
import ak.im.utils.DateUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.ZipUtil;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import app.chat.handler.DbTask;

import codec.Base64Codec;
import fc.z;

import event.MessageSendEvent;
import event.SendCardEvent;

import gd.Schedulers;

import base.AppContextProvider;
import base.StringRes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import listener.ForwardListener;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;
import packet.ChatSessionMessageBulkIQ;

public class  MessageManager {

    private static int counter = 0;
    private static volatile HashMap<String, long[]> longArrayMap = new HashMap<>();
    private ConcurrentHashMap<String, ThirdAppInfo> thirdAppInfos;
    private HashMap<String, List<String>> stringListMap;

    public  void update(String table,List<ContentValues> list,String selection, ArrayList<String[]> selectionArgs){
        // With no DB helper the update is only logged and dropped; nothing is thrown.
        if (getDbHelper() != null) {
            getDbHelper().update(table,list,selection,selectionArgs);
        } else {
            Log.w("MessageManager","db helper is null,update failed");
        }
    }


    @SuppressLint("CheckResult")
    public void updateReadStatus(final String uniqueId,final String readStatus){
        final MessageManager ref=this;
        z.timer(0L,TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe(aLong -> ref.updateReadStatusById(readStatus,uniqueId,aLong));
    }



    /**
     * Returns null for a null or empty list. Otherwise it returns a sent, read, never-burn message
     * whose content is the Base64 form of the serialized Articles protobuf.
     */
    public static ChatMessage generateOneArticleMessage(ArrayList<IMMessage.ArticleMsgInfo> articleList,String posterAccount,String channelAccount){
        if (articleList!=null&&articleList.size()!=0){
            boolean encryption = AkeyChatUtils.needEncryption(posterAccount,channelAccount);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType("articles");
            Akeychat.Articles.Builder articles = Akeychat.Articles.newBuilder();
            List<Akeychat.Article> reArticles = new ArrayList<>();
            for (IMMessage.ArticleMsgInfo articleMsgInfo : articleList) {
                Akeychat.Article.Builder builder = Akeychat.Article.newBuilder();
                builder.setArticleId(articleMsgInfo.articleId);
                builder.setChannelInnerId(articleMsgInfo.channelName);
                builder.setTitle(articleMsgInfo.articleTitle);
                builder.setAllowForwarding(articleMsgInfo.allowForward);
                builder.setDigest(articleMsgInfo.articleAbstract);
                builder.setTitleImgKey(articleMsgInfo.articleImgKey);
                reArticles.add(builder.build());
            }
            articles.addAllArticles(reArticles);
            chatMessage.setWith(channelAccount);
            chatMessage.setDir("send_message");
            chatMessage.setReadStatus("read");
            chatMessage.setStatus("success");
            chatMessage.setSecurity(encryption?"encryption":"plain");
            setSecurity(chatMessage,encryption);
            chatMessage.setDestroy("never_burn");
            // The poster account is stored as the chat type, the same as in the file builders.
            chatMessage.setChatType(posterAccount);
            chatMessage.setTimestamp(""+ DateUtils.getRightTime());
            chatMessage.setTime(DateUtils.getCurDateStr());
            chatMessage.setFrom(StringUtils.getJidByName(AccountManager.getInstance().getUsername()));
            chatMessage.setUniqueId(StringUtils.genMessageUniqueId());
            chatMessage.setContent(Base64Codec.encodeBytes(articles.build().toByteArray()));

            return chatMessage;
        } else {
            Log.w("MessageManager","illegal infos:"+articleList);
        }
        return null;
    }

    /**
     * Returns null on null input, when not authenticated, on timeout, or on a non-zero server
     * return code. Otherwise it returns a map from session id to the messages that were parsed and
     * saved.
     */
    public static HashMap<String,List<ChatMessage>> getFeedbackSessionResponse(ArrayList<Object[]> sessionInfos){
        if(null == sessionInfos){
            Log.w("MessageManager","sorry your session id is null");
            return null;
        }
        HashMap<String,List<ChatMessage>> mapObjects = new HashMap<>();
        Stanza stanza = new ChatSessionMessageBulkIQ(sessionInfos);
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        // With no connection object this throws, but an unauthenticated connection only returns
        // null.
        if(connection == null){
            throw new RuntimeException("not connect to server");
        }
        if(!connection.isAuthenticated()){
            Log.w("MessageManager","XMPP is not connected so give up pull task");
            return null;
        }
        Stanza resultPacket = null;
        try {
            connection.sendStanza(stanza);
            // Wait up to 30 seconds for a result.
            resultPacket = connection.createStanzaCollector(new StanzaIdFilter(stanza.getStanzaId())).nextResult(30000L);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.w("MessageManager","other error:"+resultPacket);
        // resultPacket stays null on timeout, on a lost connection, or when the wait is
        // interrupted. All three end in the null return below.
        if(null != resultPacket) {
            // The collector matches on the request's stanza id, so the reply is expected to be the
            // same IQ type.
            ChatSessionMessageBulkIQ packet = (ChatSessionMessageBulkIQ) resultPacket;
            if (null == packet.getmResponse()) {
                Log.i("MessageManager", "getFeedbackSessionResponse failed,response is null");
                return null;
            } else {
                Akeychat.ChatSessionMessageGetBulkResponse bulkMessageResponse = packet.getmResponse();
                Akeychat.OpBaseResult baseResult = bulkMessageResponse.getResult();
                int returnCode = baseResult.getReturnCode();
                if (returnCode != 0) {
                    Log.i("MessageManager", "getFeedbackSessionResponse failed,code is " + returnCode + ",res " + baseResult.getDescription());
                    return null;
                } else {
                    // success, so save the messages
                    HashMap<String,Object[]> requestPackets = new HashMap<>();
                    // If a session id appears twice in sessionInfos, the later entry's bounds win.
                    for(Object[] obj:sessionInfos){
                        requestPackets.put((String)obj[0],obj);
                    }
                    List<Akeychat.ResponseSessionMessage> responseList = bulkMessageResponse.getResponseMsgList();
                    if (responseList.size() > 0) {
                        for (Akeychat.ResponseSessionMessage responseSessionMessage : responseList) {
                            String sessionId = responseSessionMessage.getSessionId();
                            Object[] requestPacket = requestPackets.get(sessionId);
                            //save messages
                            List<ChatMessage> messageHisList = parseIMMessages(responseSessionMessage.getMsgsList(), "feedback");
                            // Sessions whose messages do not parse are left out of the returned
                            // map, and nothing is saved for them.
                            if(messageHisList == null){
                                continue;
                            }
                            // Each request entry must be {sessionId, Long, Long}. Elements 1 and 2
                            // are passed straight to batchSaveMessages for the session the server
                            // answered.
                            MessageManager.batchSaveMessages(messageHisList,(Long)requestPacket[1],(Long)requestPacket[2]);
                            mapObjects.put(sessionId,messageHisList);
                        }
                    }
                    // A successful reply with no sessions yields an empty map, which callers can
                    // tell apart from the null returned on failure.
                    return mapObjects;
                }
            }
        }else{
            Log.i("MessageManager","getFeedbackSessionResponse failed,packet is null");
        }

        return null;
    }


    public  ChatMessage generateOneFileMessage(
                boolean
                forceImg,
                String filePath, String withChatAccount, String posterAccount,
                String destroy,String attention,ChatMessage replyedMessage,
                boolean isDirectory,boolean doNotZip) {
        final   ChatMessage chatMsg = new ChatMessage();
        File filePathStr;
        long currentTime = DateUtils.getRightTime();
        boolean needEncryption = AkeyChatUtils.needEncryption(posterAccount,withChatAccount);
        chatMsg.setReadStatus("read");
        chatMsg.setDir("send_message");
        chatMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
        chatMsg.setType("file");
        // "antiShot" is stored as burn_after_read. Every other destroy value is kept as given.
        if("antiShot".equals(destroy)){
            chatMsg.setDestroy("burn_after_read");
        }else {
            chatMsg.setDestroy(destroy);
        }
        if(needEncryption){
            chatMsg.setEncryptVer(1L);
        }
        chatMsg.setmAttention(attention);
        String content=StringUtils.getStrByResId(StringRes.you_send_a_file);
        chatMsg.setContent(content);
        chatMsg.setTime(DateUtils.getDate(currentTime));
        chatMsg.setTimestamp("" + currentTime);
        chatMsg.setSecurity(needEncryption?"encryption":"plain");
        setSecurity(chatMsg,needEncryption);
        chatMsg.setChatType(posterAccount);
        chatMsg.setWith(withChatAccount);

        Attachment attachment = new Attachment();
        // A vault file is copied to a temp file first, so size, thumbnail and source URI are taken
        // from the copy.
        if(FileUtil.isVaultPath(filePath)){
            Object obj = FileUtil.copyVaultFileToTemp(filePath);
            //这里是在将文件从vault拷贝到temp中的文件，不可能为空
            Objects.requireNonNull(obj);
            filePathStr = (File)obj;
        } else {
            filePathStr = new File(filePath);
        }
        // A folder is zipped unless doNotZip is set. From then on filePath points at the zip, so
        // the size, image check and wrapper all see the archive.
        if(filePathStr.isDirectory() && !doNotZip) {
            String folderZipPath = ZipUtil.getZipFileName(filePathStr.getName());
            ZipUtil.zipFile(filePath,folderZipPath);
            filePathStr = new File(folderZipPath);
            filePath = filePathStr.getAbsolutePath();
            attachment.setAkcType("directory");
        }
        // isDirectory marks the attachment as a directory even when nothing was zipped.
        if(isDirectory)
            attachment.setAkcType("directory");
        // A missing file leaves size and source URI unset. The message is still built and
        // returned.
        if (filePathStr.exists()) {
            attachment.setSize("" +filePathStr.length());
            attachment.setSrcUri(filePath);
        }
        attachment.setFileStatus("download");

        inflateReplyContent(attachment, replyedMessage);
        chatMsg.setAttachment(attachment);
        // forceImg treats the file as an image even when BitmapUtil does not recognise it.
        if(BitmapUtil.isImage(filePath) || forceImg){
            chatMsg.setImageFile(true);
            AKImageInfo akImageInfo = AkeyChatUtils.generateAKImageThumb(filePath);
            if(akImageInfo!=null){
                attachment.setThumbUri(akImageInfo.thumbnailPath);
                attachment.setWidth("" + akImageInfo.width);
                attachment.setHeight("" + akImageInfo.height);
                attachment.setThumbSize(""+(new File(akImageInfo.thumbnailPath)).length());
            }else{
                Log.w("MessageManager","return null send failed");
                chatMsg.setStatus("error");
            }
        }else{
            chatMsg.setImageFile(false);
        }

        chatMsg.setUniqueId(StringUtils.genMessageUniqueId());

        return generateOneGenFileMsgWrapper(chatMsg, filePath);

    }

    /**
     * withJID picks the chat kind. Single-chat ids are checked with canUpdateReadStatus, "group"
     * loads the stored message first, and any other value changes nothing.
     */
    public void updateReadStatusByUniqueId(String uniqueId,String status,String withJID){
        if(ChatMessage.isGeneralizedSingleMessage(withJID)){
            if(!canUpdateReadStatus(uniqueId,status)){
                Log.d("MessageManager","check message read status failed");
                return;
            }
            ContentValues values = new ContentValues();
            values.put("readStatus", status);
            update("im_msg_his", values, "unique_id=?", new String[]{uniqueId + ""});
        }else if("group".equals(withJID)){
            ChatMessage chatMessage = getOneMessageByUniqueId(uniqueId + "");
            if(!checkIsUpdateMsgReadStatus4Group(chatMessage,status)){
                Log.d("MessageManager","no need to update read status for group");
                return;
            }
            ContentValues values = new ContentValues();
            values.put("readStatus", status);
            // If the new group read status calls for it, the send status becomes on_destroy in the
            // same row update.
            if(checkIsUpdateMsgSendStatus4Group(chatMessage,status)){
                values.put("status","on_destroy");
                Log.i("MessageManager","readStatus is all/someone remote destroy but send status isn't on destroy");
        }
            update("im_msg_his", values, "unique_id=?", new String[]{uniqueId + ""});
        } else {
            Log.d("MessageManager","unknow messge type do nothing.");
        }


    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(SendCardEvent sendCardEvent){
        // The name labels the async worker thread in logs.
        Thread.currentThread().setName("send-card-event-"+Thread.currentThread());
        DbTask task=handleTxtMsgBeforeSend(sendCardEvent.message,sendCardEvent.isText);
        // When no task is built, nothing is queued.
        if (task!=null){
            addHandlerIntoSender(task);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(MessageSendEvent event){
        if (event!=null){
            ChatMessage message=event.message;
            String type=message.getType();
            boolean isText = "text".equals(type);
            // Only plain text is checked for sensitive words, and the check runs before the
            // message is queued.
            if (isText) {
                getInstance().checkSensitiveWordMaybeReportIt(message);
            }
            // Every listed type goes through the text send path with isText true, even when the
            // type is not "text". All other types take the file path.
            boolean needUpdatePreId = isText|
                    "card".equals(type)  | "ak_call".equals(type) |
                    "ak_mcu_call".equals(type) | "articles".equals(type) |
                    "webpage".equals(type) | "redpocket".equals(type);
            needUpdatePreId=needUpdatePreId|"tips_redpocket".equals(type);
            if(needUpdatePreId){
                addHandlerIntoSender(handleTxtMsgBeforeSend(message,true));
            }else {
                addHandlerIntoSender(handleFileMsgBeforeSend(message));
            }
        }
    }

    private static class CursorColumns {
         static boolean initialized;
         static short first = -1;
         static short contentTypeColumn = -1;
         static short destroyColumn = -1;
         static short third = -1;
         static short attachColumn = -1;
         static short sixth = -1;

        /**
         * Argument order is first, content type, third, destroy, attach, sixth. The third and
         * fourth values do not follow field declaration order. Fewer than six values throws
         * ArrayIndexOutOfBoundsException.
         */
        static void configure(short... columns) {
            first = columns[0];
            contentTypeColumn = columns[1];
            third = columns[2];
            destroyColumn = columns[3];
            attachColumn = columns[4];
            sixth = columns[5];
            // initialized turns true only after every column is set. A value of -1 means the
            // column has not been set.
            initialized = true;
        }
    }

    /**
     * Pages group history around the timestamp in msgID. A positive count returns up to count
     * messages newer than it, oldest first. Zero or a negative count returns up to |count|
     * messages older than it, also oldest first. A count of 0 becomes LIMIT 0, 0 and so yields an
     * empty list, not null. Any exception is logged and null is returned.
     */
    public synchronized List<ChatMessage> queryGroupMessageList(String jid, String msgID, int count,String attention,String jidInGroup,JSONArray jidList) {
        List<ChatMessage> res = null;
        StringBuilder builder = new StringBuilder();
        // values bound to the "?" placeholders, in the order they appear in the statement
        List<String> args = new ArrayList<>();
        try {
            if (StringUtils.empty(jid)){
                return null;
            }
            args.add(jid);
            if (count>0) {
                builder.append("SELECT * FROM im_msg_his WHERE with=? ");
                // A sender filter of four characters or fewer is ignored, and the query then
                // covers all senders.
                if(jidInGroup != null && jidInGroup.length() > 4) {
                    builder.append(" AND src= ? ");
                    args.add(jidInGroup);
                }
                if(!TextUtils.isEmpty(attention)){
                    builder.append(" AND attention_msg = ? ");
                    args.add(attention);
                }
                if(jidList != null && jidList.size() > 0) {
                    builder.append(" AND (");
                    // Two entries build " AND (  src=? OR  src=?  )". Each name goes through
                    // getJidByName first, so the list holds account names, not full JIDs.
                    for (int i=0;i<jidList.size();i++) {
                        builder.append("  src=? ");
                        args.add(String.valueOf(StringUtils.getJidByName(jidList.getString(i))));
                        if (i <jidList.size()-1)
                            builder.append("OR");
                    }
                    builder.append(" )");
                }
                // Only group rows are returned, and rows with status "hide" never are, whatever
                // the other filters say.
                builder.append(" AND chatType=\"group\" ");
                builder.append(" AND status!=\"hide\" ");
                builder.append(" AND timestamp");
                builder.append(" > ");
                builder.append("?");
                // msgID is compared with the timestamp column, so callers must pass a timestamp
                // string here, not a message id.
                args.add(String.valueOf(msgID));
                builder.append(" ORDER BY timestamp ASC LIMIT ? , ?  ");
            }else {
                // The inner query takes the newest rows below the timestamp, and the outer ORDER
                // BY puts them back in ascending order. For example, count = -20 gives the 20
                // messages just before msgID, listed oldest first.
                builder.append("SELECT * FROM (SELECT * FROM im_msg_his WHERE with=? ");
                if(jidInGroup != null && jidInGroup.length() > 4) {
                    builder.append(" AND src= ? ");
                    args.add(jidInGroup);
                }
                if(!TextUtils.isEmpty(attention)){
                    builder.append(" AND attention_msg = ? ");
                    args.add(attention);
                }
                if(jidList != null && jidList.size() > 0) {
                    builder.append(" AND (");
                    for (int i=0;i<jidList.size();i++) {
                        builder.append("  src=? ");
                        args.add(String.valueOf(StringUtils.getJidByName(jidList.getString(i))));
                        if (i <jidList.size()-1)
                            builder.append("OR");
                    }
                    builder.append(" )");
                }
                builder.append(" AND chatType=\"group\" ");
                builder.append(" AND status!=\"hide\" ");
                builder.append(" AND timestamp");
                builder.append(" < ");
                builder.append("?");
                args.add(String.valueOf(msgID));
                // The inner LIMIT must stay inside the subquery. Moved outside, it would cut the
                // re-sorted list instead of picking the closest older rows.
                builder.append(" ORDER BY timestamp DESC LIMIT ? , ? ) ORDER BY timestamp ASC");
            }
            Log.i("MessageManager","query message sql:"+builder.toString());
            long start = System.currentTimeMillis();
            final  MessageManager ref=this;
            // The sign of count only picks the direction; the row limit is always its magnitude.
            final  int countFinal=Math.abs(count);
            // The offset and limit go last because their two placeholders come after every WHERE
            // placeholder in both statement forms.
            args.add(0+"");
            args.add(countFinal+"");
            res = queryForList((cursor, rowNum) -> ref.mapRowForObject(cursor, rowNum), builder.toString(), args.toArray(new String[0]));
            long end = System.currentTimeMillis();
            if (res!=null){
                StringBuilder sBuilder=new StringBuilder();
                for (ChatMessage chatMessage : res) {
                    sBuilder.append(chatMessage.getmSeqNO());
                    sBuilder.append(".");
                }
                Log.w("MessageManager","query time diff:"+(end-start)+",count:"+res.size()+",left limit:"+0+",right limit:"
                        +countFinal
                        +",seq:"+sBuilder.toString());
            }
        } catch (Exception e) {
            Log.e("MessageManager","query message list excp");
            e.printStackTrace();
        }
        return res;
    }

    public  ChatMessage generateOneFileMessage(String filePath, String withChatAccount, String posterAccount, String destroy,
                                                      String attention, ChatMessage replyedMessage,boolean isDirectory,boolean doNotZip) {
        return generateOneFileMessage(false,filePath,withChatAccount,posterAccount,destroy,attention,replyedMessage,isDirectory,doNotZip);
    }
    public  ChatMessage generateOneFileMessage(
                String filePath, String withChatAccount, String posterAccount, String destroy, String attention,
                ChatMessage replyedMessage, boolean isDirectory, boolean doNotZip, ChatMessage transformMsg) {
        final   ChatMessage chatMsg = new ChatMessage();
        long currentTime = DateUtils.getRightTime();
        boolean needEncryption = AkeyChatUtils.needEncryption(posterAccount,withChatAccount);
        chatMsg.setReadStatus("read");
        chatMsg.setDir("send_message");
        chatMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
        chatMsg.setType("file");
        if("antiShot".equals(destroy)){
            chatMsg.setDestroy("burn_after_read");
        }else {
            chatMsg.setDestroy(destroy);
        }
        if(needEncryption){
            chatMsg.setEncryptVer(1L);
        }
        chatMsg.setmAttention(attention);
        String content=StringUtils.getStrByResId(StringRes.you_send_a_file);
        chatMsg.setContent(content);
        chatMsg.setTime(DateUtils.getDate(currentTime));
        chatMsg.setTimestamp("" + currentTime);
        chatMsg.setSecurity(needEncryption?"encryption":"plain");
        setSecurity(chatMsg,needEncryption);
        chatMsg.setChatType(posterAccount);
        chatMsg.setWith(withChatAccount);
        // A forwarded message that already has storage reuses its attachment and image flag. Its
        // storage is rebased on its own unique id through changePreId, and no file is read or
        // zipped.
        if(transformMsg != null &&!TextUtils.isEmpty(transformMsg.getMsgStorage())){
            chatMsg.setAttachment(transformMsg.getAttachment());
            chatMsg.setMsgStorage(changePreId(transformMsg.getMsgStorage(),transformMsg.getUniqueId()));
            chatMsg.setImageFile(transformMsg.isImageFile());
        }else {
            Attachment attachment = new Attachment();
            // Unlike the forceImg overload, this one does not copy vault paths to a temp file
            // before reading them.
            File filePathStr = new File(filePath);
            if (filePathStr.isDirectory() && !doNotZip) {
                String folderZipPath = ZipUtil.getZipFileName(filePathStr.getName());
                ZipUtil.zipFile(filePath, folderZipPath);
                filePathStr = new File(folderZipPath);
                filePath = filePathStr.getAbsolutePath();
                attachment.setAkcType("directory");
            }
            if (isDirectory)
                attachment.setAkcType("directory");
            if (filePathStr.exists()) {
                attachment.setSize("" + filePathStr.length());
                attachment.setSrcUri(filePath);
            }
            attachment.setFileStatus("download");

            inflateReplyContent(attachment, replyedMessage);
            chatMsg.setAttachment(attachment);
            if(BitmapUtil.isImage(filePath)){
                chatMsg.setImageFile(true);
                AKImageInfo akImageInfo = AkeyChatUtils.generateAKImageThumb(filePath);
                if(akImageInfo!=null){
                    attachment.setThumbUri(akImageInfo.thumbnailPath);
                    attachment.setWidth("" + akImageInfo.width);
                    attachment.setHeight("" + akImageInfo.height);
                    attachment.setThumbSize(""+(new File(akImageInfo.thumbnailPath)).length());
                }else{
                    Log.w("MessageManager","return null send failed");
                    chatMsg.setStatus("error");
                }
            }else{
                chatMsg.setImageFile(false);
            }
        }
        // The unique id is made last, after all attachment fields are filled in.
        chatMsg.setUniqueId(StringUtils.genMessageUniqueId());
        return generateOneGenFileMsgWrapper(chatMsg, filePath);
    }

    public static ChatMessage generateOneTextMessage(ChatMessageBuilder builder){
        return generateOneTextMessage(builder.getContent(),builder.getChatType(),
                builder.getWith(),builder.getDestroy(),
                builder.getReplyedMessage(),builder.getAttention());
    }

    /**
     * The URI is resolved to a file path, and all other arguments are passed through unchanged.
     */
    public ChatMessage generateOneImageMessage(
                    Uri data,
                    String withJID, String posterAccount, String attention, String destroy, int i,
                    String destroyType, ChatMessage replyedMessage, ChatMessage transformMsg) {
            return generateOneImageMessage(FileUtil.getPath(AppContextProvider.get(), data), withJID,
                    posterAccount, attention, destroy, i, destroyType, replyedMessage, transformMsg);

    }
    /**
     * The emoticon flags are applied only when the built message has an attachment.
     */
    public static ChatMessage generateOneImageMessage(ChatMessageBuilder builder){
        final ChatMessage ret=generateOneImageMessage(builder.getSrcFilePath(),builder.getWith(),builder.getChatType()
                ,builder.getAttention(),builder.getDestroy(),builder.getNoshotLength(),
                builder.getDestroyType(),builder.getReplyedMessage(),builder.getTransform());

        if (builder.isEmoticon()&&ret.getAttachment()!=null){
            ret.getAttachment().setEmoticon(true);
            ret.getAttachment().setSendReadOnly(false);
        }
        return ret;
    }

    /**
     * The builder's transform is forwarded, so a forward with stored content skips file handling.
     */
    public static ChatMessage generateOneFileMessage(ChatMessageBuilder builder){
        return MessageManager.getInstance().generateOneFileMessage(builder.getSrcFilePath(),builder.getWith(),builder.getChatType(),
                builder.getDestroy(),builder.getAttention(),builder.getReplyedMessage(),builder.isDirectory(),builder.isDoNotZip(),
                builder.getTransform());
    }

    public static void callSendForwardAfterConfirm(MessageManager manager, final AKeyDialog kProgressHUD,List selectedForwardChatSessions,List editTexts,ActivityBaseApi
            forwardSelectActivity,Object[]params,final ForwardListener listener,ArrayList selectedChatSessions,
                                 boolean finishAfterSend,boolean hasStr,View editText){
        manager.sendForwardAfterConfirm(kProgressHUD,selectedForwardChatSessions,editTexts,forwardSelectActivity,params,listener,selectedChatSessions,
                finishAfterSend,hasStr,editText);
    }

    public static class PreloadTask {
        public static String statePrepared = "prepared";
        public static String stateFetching = "fetching";
        public static String stateFinished = "finished";
        /**
         * Priority is shared by all tasks, starts at 100 and drops by one per reducePriority call,
         * with no lower bound. Both accessors lock on the class.
         */
        static volatile private int priority = 100;
        public String sessionId;
        public int remains;
        public int fetchCount;
        public Akeychat.ChatSessionInfo sessionInfo;
        public long fetchedLastSeqNo = 0L;

        public static synchronized int getCurrentPriority() {
            return priority;
        }

         public static synchronized void reducePriority() {
            priority -= 1;
        }
    }

    private static class MessageColumns {
         static boolean initialized;
         static short value0 = -1;
         static short value1 = -1;
         static short value2 = -1;
         static short value3 = -1;
         static short value4 = -1;
         static short value5 = -1;
         static short value6 = -1;
         static short value7 = -1;
         static short value8 = -1;
         static short value9 = -1;
         static short value10 = -1;
         static short value11 = -1;
         static short value12 = -1;
         static short value13 = -1;
         static short value14 = -1;
         static short value15 = -1;
         static short value16 = -1;
         static short value17 = -1;
         static short value18 = -1;
         static short value19 = -1;
         static short value20 = -1;
         static short value21 = -1;
         static short value22 = -1;
         static short value23 = -1;
         static short value24 = -1;

        /**
         * At least 25 values are required, or an ArrayIndexOutOfBoundsException is thrown before
         * initialized is set. Values past index 24 are ignored.
         */
        static void setValues(short... values) {
            value0 = values[0];
            value1 = values[1];
            value2 = values[2];
            value3 = values[3];
            value4 = values[4];
            value5 = values[5];
            value6 = values[6];
            value7 = values[7];
            value8 = values[8];
            value9 = values[9];
            value10 = values[10];
            value11 = values[11];
            value12 = values[12];
            value13 = values[13];
            value14 = values[14];
            value15 = values[15];
            value16 = values[16];
            value17 = values[17];
            value18 = values[18];
            value19 = values[19];
            value20 = values[20];
            value21 = values[21];
            value22 = values[22];
            value23 = values[23];
            value24 = values[24];
            initialized = true;        }
    }

    // Intentionally does nothing with the value.
    private static void ignoreNumber(Number number) throws Exception {
    }

    // Rethrows any throwable without declaring it as a checked exception.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast is unchecked and erased, so a checked throwable passes through unchanged. The
        // method never returns normally, and its return type lets callers write "throw
        // sneakyThrow(e)".
        throw (T) throwable;
    }

    /**
     * The JVM initializes this holder once, on first access, so the instance is created lazily and
     * only once.
     */
    private static class InstanceHolder{
        static MessageManager instance = new MessageManager();
    }

}
