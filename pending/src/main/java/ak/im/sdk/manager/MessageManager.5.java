package ak.im.sdk.manager;

import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageBuilder;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.utils.BitmapUtil;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.worker.HandlerDispatcher;
import ak.worker.MessageReliabilityManager;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.asim.protobuf.Akeychat;

import codec.Base64Codec;

import event.CollectFinishedEvent;
import event.ToastEventFactory;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import observer.BaseObserver;

import res.StringRes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

public class MessageManager {
    /**
     * Describes one session awaiting message preload. The state field holds one of the three state
     * strings below; attempts and fetchCount are left for callers to maintain.
     */
    public static class PreloadTask
    {
        public Akeychat.ChatSessionInfo sessionInfo;
        public long fetchedLastSeqNo=0L;
        public int fetchCount;
        public static String statePrepared="prepared",stateFetching="fetching",stateFinished="finished";
        public String state;
        public int attempts;
        /**
         * Shared by all tasks. It starts at 100 and only goes down through reducePriority, so each
         * call hands later tasks a lower number than earlier ones.
         */
        private static volatile int priority=100;
        public static synchronized int getCurrentPriority(){
            return priority;
        }
        public static synchronized void reducePriority(){
            priority = priority -1;
        }

    }
    private HashMap<String, HashMap<String, HashMap<String, String[]>>> nestedCacheMap = new HashMap<>();
    private static PriorityBlockingQueue<PreloadTask> preloadQueue;
    private HashMap<String, List<String>> stringListMap;




    private static Map<String,String> destroyJids;
    private static HandlerDispatcher sendWorker = null;
    private static HandlerDispatcher receiveWorker=null;
    private static MessageReliabilityManager reliabilityManager=null;

    /**
     * Builds a "sign_in" ChatMessage from the packet's Jive properties. The body is expected to be
     * a Base64-encoded MucSignInInfo protobuf; if it fails to decode, the message is still
     * returned without sign-in info.
     */
    private static ChatMessage parseSignInMessage(Message param) {
        Message packet = (Message) param;
        Map<String, Object> properties = JivePropertiesManager.getProperties(packet);
        String from = getJid(packet, true);
        String name = from.split("@")[0];
        String time = (String) properties.get("message.prop.time");
        String deviceHD = (String) properties.get("message.prop.source_device");
        String uniqueId = (String) properties.get("message.prop.id");
        String msgType = (String) properties.get("message.prop.ctrl.msgtype");
        String destroy = (String) properties.get("message.prop.destroy");
        // A missing or empty destroy property means the message never burns.
        if(TextUtils.isEmpty(destroy))destroy = "never_burn";
        String dir;
        String with = (String) properties.get("message.prop.with");
        String attention = (String) properties.get("message.prop.attention");
        String atJids = (String) properties.get("message.prop.at");
        String security = (String) properties.get("message.prop.security");
        String chatType = (String) properties.get("message.prop.chattype");
        String timestamp = (String) properties.get("message.prop.timestamp");
        //get reply info
        String refUid = (String) properties.get("message.prop.ref_uid");
        String refSrc = (String) properties.get("message.prop.ref_src");
        String refBody = (String) properties.get("message.prop.ref_body");
        String refMsgHead = (String) properties.get("message.prop.ref_original_msg_head");
        String refMsgType = (String) properties.get("message.prop.ref_original_msg_type");

        String seqNo = (String) properties.get("message.prop.seqNo");
        long encryptVer = -1;
        Object object = properties.get("message.prop.encryptVer");
        // encryptVer may arrive as a Long or as a numeric String. Any other type, or none, leaves
        // it at -1.
        if (object instanceof Long){
            encryptVer = (Long) object;
        }else if(object instanceof String){
            encryptVer = Long.parseLong((String) object);
        }
        ChatMessage chatMessage = new ChatMessage();
        Log.i("MessageManager", "ctrl type:" + msgType+","+properties.get("message.prop.im.msgtype"+""));
        //set basic information of message
        chatMessage.setUniqueId(uniqueId);
        //设置发送方向
        boolean isMyMsg = false;
        // Direction comes from comparing the sender's local part with our username. Our own
        // messages, for example from another device, are stored as sent and already read.
        if (AccountManager.getInstance().getUsername().equals(name)){
            dir = "send_message";
            chatMessage.setDir(dir);
            chatMessage.setReadStatus("read");
            isMyMsg = true;
        }else{
            dir = "recv_message";
            chatMessage.setDir(dir);
        }
        long mSeqNo = -1;
        // A missing or non-numeric seqNo is logged and stored as -1 instead of dropping the
        // message.
        try {
            mSeqNo = Long.parseLong(seqNo);
        }catch (Exception e){
            e.printStackTrace();
            Log.w("MessageManager", "this message is:" + packet.toXML());
        }
        chatMessage.setmSeqNO(mSeqNo);
        chatMessage.setFrom(from);
        chatMessage.setWith(with);
        chatMessage.setDestroy(destroy);
        chatMessage.setmAttention(attention);
        chatMessage.setFromHD(deviceHD);
        // An "attention" message from someone else is treated as mentioning only us. Our own
        // attention messages keep the received at list.
        String finalAtJids = "attention".equals(attention) && !isMyMsg?
                "[\"" + AccountManager.getInstance().getUsername() + "\"]":atJids;
        try {
            JSONArray beAtJids = (JSONArray) JSON.parse(finalAtJids);
            chatMessage.setmBeAtJidsList(beAtJids);
        } catch (JSONException e) {
            Log.w("MessageManager", "recv one at_message,parse be at jids failed");
        }
        chatMessage.setChatType(chatType);
        // This uses contains, so any security value with "encryption" in it, "raw_encryption"
        // included, counts as encrypted here. parseChatMessage uses an exact match.
        boolean encrypt = security.contains("encryption");
        String content = packet.getBody();
        chatMessage.setSecurity(security);
        if (TextUtils.isEmpty(refBody)){
            refBody = null;
        }
        try {
            chatMessage.setInInfo(Akeychat.MucSignInInfo.parseFrom(Base64Codec.decode(packet.getBody())));
        }catch (Exception e){
            e.printStackTrace();
            Log.w("MessageManager","parse message body failed"+packet.toXML());
        }
        String beAtJids = chatMessage.getmBeAtJidsList()!=null?chatMessage.getmBeAtJidsList().toString():"";
        // This is a substring match on the list's JSON text. If our username appears anywhere in
        // it, the list is narrowed to just us.
        if (beAtJids.contains(AccountManager.getInstance().getUsername())){
            String atJid = "[\"" + AccountManager.getInstance().getUsername() + "\"]";
            JSONArray beAtJidsList;
            try {
                beAtJidsList = (JSONArray) JSON.parse(atJid);
                chatMessage.setmBeAtJidsList(beAtJidsList);
            } catch (JSONException e) {
                Log.w("MessageManager", "recv one at_message,parse be at jids failed");
            }
        }
        chatMessage.setContent(content);
        chatMessage.setType("sign_in");
        setSecurity(chatMessage, encrypt);
        // A reply is attached only when uid, source and body are all present. The body was set to
        // null above if it was empty.
        if (!TextUtils.isEmpty(refUid) && !TextUtils.isEmpty(refSrc) && !TextUtils.isEmpty(refBody)) {//reply a message
            Log.i("MessageManager", "recv reply-message and package local message.");
            if (AccountManager.getInstance().getUsername().equals(refSrc.split("@")[0])){
                chatMessage.setReplyInfo("replyMe");
            }
            attachReplyReferenceWithoutAttachment(chatMessage,refUid,refSrc,refBody,refMsgType,null);
        }
        chatMessage.setStatus("success");

        // With no sender time, the local clock is used. The timestamp is then derived from that
        // time.
        if (time == null || time.length() == 0){
            time = DateUtils.getCurDateStr();
            Log.e("MessageManager","time is error!  local time:"+time);
        }
        if (timestamp == null || timestamp.isEmpty()) {
            timestamp=DateUtils.dateToStr(time);
        }

        chatMessage.setTime(time);
        chatMessage.setTimestamp(timestamp);
        getInstance().handleTopicInText(chatMessage.getContent(),chatMessage.getWith(),chatMessage.getChatType());
        return chatMessage;
    }
    /**
     * Parses a chat message whose body is an Attachment. It returns null when the sender or group
     * is unknown, when decryption fails or throws, or when the body does not load as an
     * Attachment. The displayed content is then replaced with a localized placeholder for each
     * media type.
     */
    private static ChatMessage parseChatMessage(Message param) {
        Message packet = (Message) param;
        Map<String, Object> properties = JivePropertiesManager.getProperties(packet);
        String from = getJid(packet, true);
        String name = from.split("@")[0];
        String username = AccountManager.getInstance().getUsername();
        String time = (String) properties.get("message.prop.time");
        String with = (String) properties.get("message.prop.with");
        String destroy = (String) properties.get("message.prop.destroy");
        String attention = (String) properties.get("message.prop.attention");
        String security = (String) properties.get("message.prop.security");
        String chatType = (String) properties.get("message.prop.chattype");
        String msgType = (String) properties.get("message.prop.ctrl.msgtype");
        String uniqueId = (String) properties.get("message.prop.id");
        String akey = (String) properties.get("message.prop.akey");

        String timestamp = (String) properties.get("message.prop.timestamp");
        String atJids = (String) properties.get("message.prop.at");
        String deviceHD = (String) properties.get("message.prop.source_device");
        //get reply info
        String refUid = (String) properties.get("message.prop.ref_uid");
        String refSrc = (String) properties.get("message.prop.ref_src");
        String refBody = (String) properties.get("message.prop.ref_body");
        String refMsgHead = (String) properties.get("message.prop.ref_original_msg_head");
        String refMsgType = (String) properties.get("message.prop.ref_original_msg_type");
        String seqNo = (String) properties.get("message.prop.seqNo");
        String msgStorage = (String)properties.get("message.prop.storage");
        long encryptVer = -1;
        Object object = properties.get("message.prop.encryptVer");
        if (object instanceof Long){
            encryptVer = (Long) object;
        }else if(object instanceof String){
            encryptVer = Long.parseLong((String) object);
        }
        ChatMessage chatMessage = new ChatMessage();
        //set basic information of message
        chatMessage.setUniqueId(uniqueId);
        //设置发送方向
        String dir;
        boolean isMyMsg = false;
        if (username.equals(name)){
            dir = "send_message";
            chatMessage.setDir(dir);
            chatMessage.setReadStatus("read");
            isMyMsg = true;
        }else{
            dir = "recv_message";
            chatMessage.setDir(dir);
        }
        long mSeqNo = -1;
        try {
            mSeqNo = Long.parseLong(seqNo);
        }catch (Exception e){
            e.printStackTrace();
            Log.w("MessageManager", "this message is:" + packet.toXML());
        }
        chatMessage.setmSeqNO(mSeqNo);
        chatMessage.setFrom(from);
        chatMessage.setWith(with);
        chatMessage.setDestroy(destroy);
        chatMessage.setmAttention(attention);
        chatMessage.setFromHD(deviceHD);
        chatMessage.setMsgStorage(msgStorage);
        // Unlike the sign-in path, this does not exclude our own messages: any "attention" message
        // gets an at list of just us.
        String finalAtJids = "attention".equals(attention)?
                "[\"" + AccountManager.getInstance().getUsername() + "\"]":atJids;
        try {
            JSONArray beAtJids = (JSONArray) JSON.parse(finalAtJids);
            chatMessage.setmBeAtJidsList(beAtJids);
        } catch (JSONException e) {
            Log.w("MessageManager", "receive one at_message,parse be at jids failed");
        }
        chatMessage.setChatType(chatType);
        chatMessage.setSecurity(security);
        boolean encrypt = "encryption".equals(chatMessage.getSecurity());
        setSecurity(chatMessage, encrypt);
        // Content starts empty and is set only after decryption succeeds.
        chatMessage.setContent("");

        if(time == null||time.length()==0){
            time = DateUtils.getCurDateStr();
            Log.e("MessageManager","time is error!  local time:"+time);
        }
        if (timestamp==null||timestamp.isEmpty())timestamp=DateUtils.dateToStr(time);

        chatMessage.setTime(time);
        chatMessage.setTimestamp(timestamp);
        chatMessage.setType(msgType);
        String content = "";
        // decrypted header of the referenced message, only set for new group encryption
        String decryptedRefMsgHead = null;
        if(security == null){
            Log.w("MessageManager","this illegal message" + packet.toXML());
        }
        if (encrypt) {
            try {
                // Versions recognized by AKeyManager use the group E2E format. Other encrypted
                // messages fall back to the working key and the per-message akey.
                boolean newEncMsg = AKeyManager.getInstance().isIncluded(encryptVer);
                User p = null;
                if (isMyMsg){
                    p = UserManager.getInstance().getUserMe();
                }else {
                    // The last two flags depend on whether the message uses the new format. Their
                    // meaning lives in UserManager.
                    p = UserManager.getInstance().getUserInfoByName(name,newEncMsg,!newEncMsg);
                }
                Group g = GroupManager.getInstance().getGroupBySimpleName(with.split("@")[0]);
                if (p == null){
                    Log.w("MessageManager","this guy do not in this group,ignore this message"+packet.toXML());
                    return null;
                }
                if (g == null){
                    Log.w("MessageManager","g is null so will ignore this msg");
                    return null;
                }
                chatMessage.setSecurity(security);
                if (newEncMsg){
                    chatMessage.setEncryptVer(encryptVer);
                    chatMessage.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(packet.getBody())));
                    // The result holds the content first, then optionally the decrypted reply body
                    // and the decrypted reply header. A null result drops the message.
                    String []tmp = AKeyManager.getInstance().decryptGroup(g,chatMessage,refBody,refMsgHead);
                    if (tmp == null){
                        Log.w("MessageManager","encrypted data is null so ignore this msg");
                        return null;
                    }else {
                        content = tmp[0];
                        refBody = tmp.length>1 ? tmp[1] : null;
                        decryptedRefMsgHead = tmp.length>2 ? tmp[2] : null;
                    }
                }else if (AKeyManager.getInstance().getWorkingAKey()!=null) {
                    // The reply body is decrypted with the same sender and akey as the main
                    // content.
                    content = AKeyManager.getInstance().decryptData(p,packet.getBody(),akey).trim();
                    if (!TextUtils.isEmpty(refBody)){
                        refBody = AKeyManager.getInstance().decryptData(p,refBody,akey).trim();
                    }
                }else {
                    // With no working key the body stays ciphertext and the message is marked
                    // hidden.
                    Log.w("MessageManager", "working key is null parse g file");
                    content = packet.getBody();
                    chatMessage.setSecurity("raw_encryption");
                    chatMessage.setStatus("hide");
                    if (TextUtils.isEmpty(refBody)){
                        refBody = null;
                    }
                }
            } catch (Exception   e) {
                e.printStackTrace();
                return null;
            }
        }else{
            content = packet.getBody();
            Log.i("MessageManager", "not encryption");
            chatMessage.setSecurity(security);
            if (TextUtils.isEmpty(refBody)){
                refBody = null;
            }
        }
        chatMessage.setContent(content);
        Attachment att = null;
        // This compares the received security property. A message that arrived as raw_encryption
        // is returned with its body as content and no attachment.
        if("raw_encryption".equals(security)){
            return chatMessage;
        }else {
            att = Attachment.loads(content);
            if (att == null){
                Log.w("MessageManager","att is null");
                return null;
            }
        }
        boolean readOnly = att.isReadOnly();
        // decryptedRefMsgHead is non-null only on the new group-encryption path.
        if (!TextUtils.isEmpty(refUid) && !TextUtils.isEmpty(refSrc) && !TextUtils.isEmpty(refBody)){//reply a message
            if (AccountManager.getInstance().getUsername().equals(refSrc.split("@")[0])){
                chatMessage.setReplyInfo("replyMe");
            }
            attachReplyReference(chatMessage,att,refUid,refSrc,refBody,refMsgType,decryptedRefMsgHead);
        }
        if("image".equals(msgType)||"video".equals(msgType)){
            // The original URI is kept only for anti-shot media (antiShot == 1).
            if(att.getAntiShot() != 1)
                att.setOriginUri("");
            String parentSrcUri;
            if("video".equals(msgType)){
                parentSrcUri = FileUtil.getVideoPathByWith(with);
                if("recv_message".equals(chatMessage.getDir()))
                    chatMessage.setContent(StringUtils.getStrByResId(StringRes.get_a_video));
                else
                    chatMessage.setContent(StringUtils.getStrByResId(StringRes.you_send_a_video));
                // Video source files always get the ".decr" suffix, whatever the security type.
                String fullName = FileUtil.getVideoPathByWith(with)+att.getKey() + ".decr";
                att.setSrcUri(fullName);
            }else{
                parentSrcUri = FileUtil.getImagePathByWith(with,readOnly);
                // A non-zero original text length marks a burn-after-reading image, which gets its
                // own placeholder text.
                if(att.getOriginTextLen() != 0){
                    if("recv_message".equals(chatMessage.getDir()))
                        chatMessage.setContent(StringUtils.getStrByResId(StringRes.get_a_burn_message));
                    else
                        chatMessage.setContent(StringUtils.getStrByResId(StringRes.you_send_a_burn));
                }else{
                    if("recv_message".equals(chatMessage.getDir()))
                        chatMessage.setContent(StringUtils.getStrByResId(StringRes.get_a_picture));
                    else
                        chatMessage.setContent(StringUtils.getStrByResId(StringRes.you_send_a_picture));
                }
                // For anti-shot images the local source file is named from the original key, not
                // the attachment key.
                String srcKey = att.getAntiShot() == 1 ? att.getOriginKey() : att.getKey();
                String srcImageName = BitmapUtil.getLocalSrcImageNameByKey(srcKey);
                // With readOnly the image directory may differ. parentSrcUri above was built with
                // the same flag, so the thumbnail sits beside the source.
                String fullName = FileUtil.getImagePathByWith(with,readOnly)+srcImageName;
                att.setSrcUri(fullName);
            }
            String thumbImageName = BitmapUtil.getLocalSrcImageNameByKey(att.getThumbKey());
            String thumbFullName=parentSrcUri+thumbImageName;
            att.setThumbUri(thumbFullName);
            chatMessage.setAttachment(att);
            chatMessage.setStatus("success");
            return chatMessage;
        }else if("audio".equals(msgType)){
            if("recv_message".equals(chatMessage.getDir()))
                chatMessage.setContent(StringUtils.getStrByResId(StringRes.get_a_voice));
            else
                chatMessage.setContent(StringUtils.getStrByResId(StringRes.you_send_a_voice));
            // Encrypted audio gets the ".decr" suffix, plain audio does not. Any other security
            // value leaves the source URI unset.
            if("encryption".equals(security)) {
                String srcAudioName = BitmapUtil.getLocalSrcImageNameByKey(att.getKey());
                String fullName = FileUtil.getAudioPathByWith(with)+srcAudioName+ ".decr";
                att.setSrcUri(fullName);
            }
            else if("plain".equals(security)) {
                String srcAudioName = BitmapUtil.getLocalSrcImageNameByKey(att.getKey());
                String fullName = FileUtil.getAudioPathByWith(with)+srcAudioName;
                att.setSrcUri(fullName);
            }
            else {
                Log.w("MessageManager", "other security type:" + security);
            }
        }
        else if("file".equals(msgType)){
            if("recv_message".equals(chatMessage.getDir()))
                chatMessage.setContent(StringUtils.getStrByResId(StringRes.get_a_file));
            else
                chatMessage.setContent(StringUtils.getStrByResId(StringRes.you_send_a_file));
            // New file messages always start as not downloaded. Their thumbnail path is the same
            // for encrypted and plain messages.
            att.setFileStatus("undownload");
            if(!TextUtils.isEmpty(att.getThumbKey())){
                String srcAudioName = BitmapUtil.getLocalSrcImageNameByKey(att.getThumbKey());
                if("encryption".equals(security)) {
                    String fullName = FileUtil.getUserFilePath()+srcAudioName;
                    att.setThumbUri(fullName);
                }else if("plain".equals(security)) {
                    String fullName = FileUtil.getUserFilePath()+srcAudioName;
                    att.setThumbUri(fullName);
                }
            }
        }
        chatMessage.setAttachment(att);
        if (!"raw_encryption".equals(security)){
            chatMessage.setStatus("success");
        }
        return chatMessage;
    }

    private static ObservableSource createOneImageMessageObservable(ChatMessageBuilder builder) throws Exception {
        return Observable.just(generateOneImageMessage(builder));
    }

    /**
     * Acts only on messages pending in the collect map. Others are ignored. seqNoStr must be
     * numeric, or Long.parseLong throws.
     */
    public static void handleAKCloudFavoriteEvent(String msgUniqueId,String seqNoStr) {
        Map<String,String> map = getInstance().getCollectMsg();
        String aj = map.get(msgUniqueId);
        if(aj==null)
            return;

        Log.i("MessageManager", "collect msg " + msgUniqueId + " to collection");
        List<Long> ls = new ArrayList<>();
        ls.add(Long.parseLong(seqNoStr));
        // Moves the message into directory 1 and updates the local counters of directories 0 and 1
        // to match.
        getInstance().resetMsgsDirectory(1L,ls)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new BaseObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        if (aBoolean){
                            AsimMiYunClassifyItem noclass = getInstance().getClassifyItem(0L);
                            AsimMiYunClassifyItem shoucang = getInstance().getClassifyItem(1L);
                            if(noclass!=null){
                                noclass.setCount(noclass.getCount()-1);
                            }
                            if(shoucang!=null){
                                shoucang.setCount(shoucang.getCount()+1);
                            }
                            EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(StringRes.collect_success)));
                        }else {
                            EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(StringRes.collect_fail)));
                        }
                        // The pending entry is removed only after a result arrives. On error it
                        // stays in the map.
                        getInstance().getCollectMsg().remove(msgUniqueId);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // CollectFinishedEvent is sent on both error and completion, so listeners
                        // always learn when the attempt ends.
                        EventBusHelper.sendEvent(new CollectFinishedEvent());
                    }

                    @Override
                    public void onComplete() {
                        EventBusHelper.sendEvent(new CollectFinishedEvent());
                    }
                });
    }

    /**
     * Emits exactly one message, then completes the emitter.
     */
    private void emitOneImageMessage(Uri uri, String with, String text, String thumbKey, String srcKey, int antiShot, String uniqueId, ChatMessage replyMsg, ObservableEmitter<ChatMessage> emitter)throws Exception {
        ChatMessage message;
        message = generateOneImageMessage(uri,with,text,thumbKey,srcKey,antiShot,uniqueId,replyMsg,null);
        emitter.onNext(message);
        emitter.onComplete();
    }

    /**
     * Copies reply-reference fields from replyToMsg into the outgoing attachment. A null
     * replyToMsg leaves it unchanged.
     */
    public static void inflateReplyContent(Attachment message, ChatMessage replyToMsg) {
        if (replyToMsg != null){
            message.setRefUid(replyToMsg.getUniqueId());
            // For feedback chats the reference source is mapped through UserManager instead of
            // using the raw sender.
            message.setRefSrc("feedback".equals(replyToMsg.getChatType())?
                    UserManager.getFeedBackWithByJid(replyToMsg.getFrom()):replyToMsg.getFrom());
            message.setRefBody(replyToMsg.getContent());
            message.setRefMsgType(replyToMsg.getType());
            if ("image".equals(replyToMsg.getType())|"video".equals(replyToMsg.getType())
                    |"audio".equals(replyToMsg.getType())|"file".equals(replyToMsg.getType())){
                Attachment att = replyToMsg.getAttachment();
                if (att!=null){
                    // For media, the reference body becomes the attachment's dump, but only if
                    // that dump loads back. The E2E head is copied alongside it. Otherwise the
                    // text content set above remains.
                    String data = att.dumps(false);
                    Attachment or = Attachment.loads(data);
                    if (or!=null){
                        message.setRefBody(data);
                        message.setRefMsgHead(replyToMsg.getE2EHead().toByteArray());
                    }
                }
            }
        }
    }

    /**
     * 初始化消息处理worker
     * */
    public static void initWorker(){
        if(sendWorker==null){
            sendWorker = new HandlerDispatcher();
            sendWorker.initilize("XMPP-SENDER");
        }
        if(receiveWorker==null){
            receiveWorker = new HandlerDispatcher();
            receiveWorker.initilize("XMPP-RECVER");
        }
        if(reliabilityManager==null){
            reliabilityManager = MessageReliabilityManager.getInstance();
            reliabilityManager.initialize("message reliability");
        }


    }

    public static boolean isFromOtherBox(String sender){
        // A sender counts as from another box whenever a server id is known for its jid.
        return !TextUtils.isEmpty(AccountManager.getInstance().getServerIdByJid(sender));
    }
    /**
     * 是否正在销毁中
     * */
    public static boolean isInDestroy(String uniqueid){
        // With no destroy map yet, or an empty id, nothing is being destroyed.
        if (destroyJids == null)
            return false;
        if(TextUtils.isEmpty(uniqueid))
            return false;
        if(destroyJids.containsKey(uniqueid))
            return true;
        return false;
    }



    /**
     * 判断是否为新返回的加密消息
     * */
    public static boolean isNewEncMsg(Attachment att){
        // Only attachment version 1 counts as the new encrypted format. A null attachment does
        // not.
        return att!=null && att.getVerson() == 1;
    }

    public static boolean isPreloadSessionMessage(String session){
        if(preloadQueue==null){
            Log.w("MessageManager", "preload queue is empty");
            return false;
        }
        // Only the first task found for the session is checked. PriorityBlockingQueue's iterator
        // does not follow priority order. The result is true only while that task is fetching.
        for (MessageManager.PreloadTask task:preloadQueue){
            if(task.sessionInfo.getSessionId().equals(session)){
                return MessageManager.PreloadTask.stateFetching.equals(task.state);
            }
        }
        return false;
    }



    public static boolean isTxtMsg(String t){
        boolean rst = false;
        // These are the text-like types. A null or unknown type gives false.
        rst = "text".equals(t)|
                "card".equals(t)|
                "ak_call".equals(t)|
                "articles".equals(t)|
                "webpage".equals(t)|
                "redpocket".equals(t)|
                "tips_redpocket".equals(t);
        return rst;
    }

}
