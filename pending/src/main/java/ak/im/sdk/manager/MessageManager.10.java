package ak.im.sdk.manager;

import app.chat.handler.DbTask;
import app.chat.handler.DlpSendView;
import app.chat.handler.GroupReadAction;
import app.chat.handler.SingleReadAction;
import app.chat.handler.UnstableReadAction;
import ak.im.module.AKSessionBean;
import ak.im.module.AKStrException;
import ak.im.module.AKTopic;
import ak.im.module.AKey;
import ak.im.module.Attachment;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessage;
import ak.im.module.TokenException;
import ak.im.modules.redpacket.RedPacketMessageBody;
import ak.im.uitls.GsonUtil;
import ak.im.uitls.newtransform.AKCForwardCreator;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.EventBusHelper;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.InvalidProtocolBufferException;
import com.tencent.wcdb.database.SQLiteDatabase;

import codec.Base64Codec;
import fc.z;
import event.MessagesLoadedEvent;
import event.SendResultEvent;

import res.StringRes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import org.jivesoftware.smack.packet.Stanza;
import org.pjsip.pjsua2.app.AKCallInfo;
import org.pjsip.pjsua2.app.CallLog;

import app.redpacket.RedPacketManager;
import xmpp.ResponseStanza;

/**
 * 消息管理器
 */
public class MessageManager
{
	/**
	 * Stays null until a task is queued elsewhere. removePreloadTask treats null as no tasks.
	 */
	private static PriorityBlockingQueue<PreloadTask> preloadQueue;
	private static AKCForwardCreator forwardCreator = new AKCForwardCreator();

	private ChatMessage assembleChatMessage(Cursor cursor) {
		if (cursor == null) {
			new Exception("cursor is null assemble chat-msg failed").printStackTrace();
			return null;
		}
		// Column indexes are cached once in MessageColumns statics, so every cursor passed here
		// must have the same column layout as the first one. A missing column gives index -1.
		if (!MessageColumns.init){
			MessageColumns.setValues((short)(cursor.getColumnIndex("_id")),
					(short)(cursor.getColumnIndex("unique_id")),
					(short)(cursor.getColumnIndex("chatType")),
					(short)(cursor.getColumnIndex("content")),
					(short)(cursor.getColumnIndex("type")),
					(short)(cursor.getColumnIndex("destroy")),
					(short)(cursor.getColumnIndex("attention_msg")),
					(short)(cursor.getColumnIndex("dir")),
					(short)(cursor.getColumnIndex("src")),
					(short)(cursor.getColumnIndex("src_hd")),
					(short)(cursor.getColumnIndex("readStatus")),
					(short)(cursor.getColumnIndex("status")),
					(short)(cursor.getColumnIndex("security")),
					(short)(cursor.getColumnIndex("timestamp")),
					(short)(cursor.getColumnIndex("with")),
					(short)(cursor.getColumnIndex("attachment")),
					(short)(cursor.getColumnIndex("replyInfo")),
					(short)(cursor.getColumnIndex("at_msg")),
					(short)(cursor.getColumnIndex("enc_ver")),
					(short)(cursor.getColumnIndex("e2e_head")),
					(short)(cursor.getColumnIndex("seq_no")),
					(short)(cursor.getColumnIndex("mimo_type")),
					(short)(cursor.getColumnIndex("storage")),
					(short)(cursor.getColumnIndex("bot_type")),
					(short)(cursor.getColumnIndex("bot_msg")));
		}

		ChatMessage message=new ChatMessage();
		//ID
		message.setId(cursor.getString(MessageColumns.idIndex));
		//unique id
		message.setUniqueId(cursor.getString(MessageColumns.uniqueIdIndex));
		//会话类型
		message.setChatType(cursor.getString(MessageColumns.chatTypeIndex));
		// articles and mimo_text do not read the content column. articles takes its content from
		// the attachment column further down.
		String type=cursor.getString(MessageColumns.typeIndex);

		if("unknown".equals(type)){
			message.setContent(StringUtils.getStrByResId(StringRes.unknown_msg_hint));
		}else if ("articles".equals(type) || "mimo_text".equals(type)) {
			//articles和mimo_text类型不从content列读取内容
		}
		else {
			//content内容
			message.setContent(cursor.getString(MessageColumns.contentIndex));
		}
		//类型
		message.setType(type);
		// These parsers read the content just set above, so they must run after it. The
		// notification-session branch tests chat type and is reached only when the type matched
		// none of the earlier branches.
		if("card".equals(type)){
			message.loadsCardInfo(message.getContent());
		}
		else if("muc_vote".equals(type))
		{
			message.loadVoteInfoFromContent(message.getContent());
		}
		else if("muc_review".equals(type))
		{
			message.loadReviewInfoFromContent(message.getContent());
		}
		else if("sip_call".equals(type))
		{
			message.setCallLog(CallLog.loads(message.getContent()));
		}
		else if("voip_call".equals(type))
		{
			message.setCallLog(CallLog.loads(message.getContent()));
		}
		else if("ak_call".equals(type)||"ak_mcu_call".equals(type))
		{
			message.setCallInfo(GsonUtil.akGson().fromJson(message.getContent(),AKCallInfo.class));
		}
		else if ("webpage".equals(type)){
			message.loadShareInfoFromContent(message.getContent());
		}else if ("notification".equals(type)){//通知公告
			message.setApprovalNoticeInfo(message.getContent());
		} else if ("session_type_notification".equals(message.getChatType())) {
			message.setNotificationBean(message.getContent(), message.getType());
		} else if("redpocket".equals(type)){//加载红包
			message.setRedPacketMessageBody(GsonUtil.akGson().fromJson(message.getContent(), RedPacketMessageBody.class));
		}else if("tips_redpocket".equals(type)){
			message.setRedPacketTipsBody(RedPacketManager.newInstance().parseTips(message.getContent()));
		}
		//destroy
		message.setDestroy(cursor.getString(MessageColumns.destroyIndex));
		//attention
		message.setmAttention(cursor.getString(MessageColumns.attentionIndex));
		//拉取 or 发送
		message.setDir(cursor.getString(MessageColumns.dirIndex));
		//对面
		message.setFrom(cursor.getString(MessageColumns.srcIndex));
		message.setFromHD(cursor.getString(MessageColumns.srcHdIndex));
		//已读未读
		message.setReadStatus(cursor.getString(MessageColumns.readStatusIndex));
		//状态
    	message.setStatus(cursor.getString(MessageColumns.statusIndex));
		//安全option
		String securityOpt = cursor.getString(MessageColumns.securityIndex);
    	// Encrypted rows with no key type in their security options fall back to "akey.sw", the
    	// same default setSecurity uses.
    	message.setSecurityBySecurityOptions(securityOpt);
		message.setAKeyTypeBySecurityOptions(securityOpt);
		//加密消息没有AKeyType时，默认使用软件key类型
		if(TextUtils.isEmpty(message.getAKeyType())
				&& "encryption".equals(message.getSecurity())){
			message.setAKeyType("akey.sw");
		}

		//时间戳
    	message.setTimestamp(cursor.getString(MessageColumns.timestampIndex));
		//跟谁talk
		message.setWith(cursor.getString(MessageColumns.withIndex));
		//attachment
		String attachment = cursor.getString(MessageColumns.attachmentIndex);
		if(attachment != null){
			if("articles".equals(type)){
				//articles类型，content中保存的是articles json
				message.setContent(attachment);
			} else if("mimo_text".equals(type)){
			}else{
				message.setAttachment(Attachment.loads(attachment));
			}
		}
		//replyInfo
		String replyInfo = cursor.getString(MessageColumns.replyInfoIndex);
		message.setReplyInfo(replyInfo);
		//@information
		String atMsg = cursor.getString(MessageColumns.atMsgIndex);
		//e2e多版本
		long encVersion = cursor.getLong(MessageColumns.encVerIndex);
		message.setEncryptVer(encVersion);
		// The e2e head blob is parsed only for encryption versions AKeyManager includes. A bad
		// blob is logged and the head stays unset.
		if(AKeyManager.getInstance().isIncluded(encVersion)){
			//消息类型支持e2e密文消息协议中时，转换DB中数据为e2eMsgHead
			byte[] e2eHeadBytes = cursor.getBlob(MessageColumns.e2eHeadIndex);
			if(e2eHeadBytes != null){
				try{
					Akeychat.E2EMessageHead e2eHead = Akeychat.E2EMessageHead.parseFrom(e2eHeadBytes);
					message.setE2EHead(e2eHead);
				}
				catch(InvalidProtocolBufferException ex){
					ex.printStackTrace();
				}
			}
		}
		// getLong returns 0 for a NULL column, so a missing seq no becomes 0.
		String seqNO = cursor.getLong(MessageColumns.seqNoIndex) + "";
		message.setmSeqNO(Long.valueOf(seqNO).longValue());
		if(!TextUtils.isEmpty(atMsg))
		{
			JSONArray objs = null;
			try {
				// at_msg must hold a JSON array. Any other JSON fails the cast, is caught, and
				// leaves the @ list unset.
				objs = (JSONArray)JSON.parse(atMsg);
				message.setmBeAtJidsList(objs);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		//mimo-talk-chat-type
		message.setMimoTalkChatType(cursor.getString(MessageColumns.mimoTypeIndex));
		// A failure reading the storage column is logged and the message is still returned.
		try {
			String msgStorage = cursor.getString(MessageColumns.storageIndex);
			message.setMsgStorage(msgStorage);
		}catch (Exception e){
			Log.e("MessageManager","maybe the sql is old");
		}
		// An empty type returns here, so sign_in parsing and the bot fields are skipped for it.
		if(TextUtils.isEmpty(message.getType())) return message;
		if(message.getType().equals("sign_in")){
			try {
				// sign_in content is Base64 of a MucSignInInfo protobuf. On success the content is
				// replaced by the sign-in text. On failure the raw Base64 stays as content.
				Akeychat.MucSignInInfo inInfo = Akeychat.MucSignInInfo.parseFrom(Base64Codec.decode(message.getContent()));
				message.setInInfo(inInfo);
				message.setContent(inInfo.getSigninMessage());
			}catch (Exception e){
				e.printStackTrace();
				Log.w("MessageManager","parse message body failed");
			}
		}
		try {
			message.setBot_type(cursor.getString(MessageColumns.botTypeIndex));
		}catch (Exception e){
			Log.e("MessageManager","get bot_type failed , " + e.getMessage());
		}
		try {
			message.setBot_original_msg(cursor.getString(MessageColumns.botMsgIndex));
		}catch (Exception e){
			Log.e("MessageManager","get bot_msg failed , "+e.getMessage());
		}
		return message;
	}

	private static ChatHisBean assembleChatHisBean(Cursor cursor, int position){
		ChatHisBean bean = new ChatHisBean();

		// A row with a NULL _id yields null, not an empty bean.
		if(cursor.isNull(cursor.getColumnIndex("_id")))
		{
			return null;
		}

		bean.setId(cursor.getString(cursor.getColumnIndex("_id")));
		bean.setFrom(cursor.getString(cursor.getColumnIndex("src")));
		bean.setWith(cursor.getString(cursor.getColumnIndex("with")));
		bean.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
		bean.setChatType(cursor.getString(cursor.getColumnIndex("chatType")));
		bean.setDir(cursor.getString(cursor.getColumnIndex("dir")));
		bean.setDestroy(cursor.getString(cursor.getColumnIndex("destroy")));
		bean.setType(cursor.getString(cursor.getColumnIndex("type")));
		bean.setContent(cursor.getString(cursor.getColumnIndex("content")));
		bean.setmAtmsg(cursor.getString(cursor.getColumnIndex("at_msg")));
		bean.setmAttention(cursor.getString(cursor.getColumnIndex("attention_msg")));
		bean.setmReplyInfo(cursor.getString(cursor.getColumnIndex("replyInfo")));
		if(!TextUtils.isEmpty(bean.getmAtmsg()) || !TextUtils.isEmpty(bean.getmAttention()) ||
				!TextUtils.isEmpty(bean.getmReplyInfo())){
			// Keeps the part of src before the first "@", e.g. "user@domain/res" gives "user".
			bean.setmAtOrAttenMsgSrc(cursor.getString(cursor.getColumnIndex("src")).split("@")[0]);
		}
		return bean;
	}

	/**
	 * pull session's message
	 */
	private static List<ChatMessage> pullSingleMessages(String sessionId,long besideSeqNO,long limit,String chatType){
		Log.i("MessageManager","start pull single message," +
				"session id:"+sessionId+",startSeqNO:"+besideSeqNO+",offset:"+limit+",chatType is "+chatType);
		Akeychat.ChatSessionMessageGetResponse response = null;
		// feedback sessions use their own fetch and skip the local save and the loaded event
		// below.
		if("feedback".equals(chatType)){
			return getFeedbackSessionResponse(sessionId,besideSeqNO,limit);
		}
		try {
			response = getChatSessionResponse(sessionId,besideSeqNO,limit);
		}catch (Exception e){
			Log.w("MessageManager","get response is null");
			e.printStackTrace();
			return null;
		}
		List<ChatMessage> messageList = parseSessionMessages(response,chatType);
		if(messageList != null) {
			// Messages are saved before the event is posted. A failed fetch returns null and posts
			// nothing.
			batchSaveMessages(messageList,besideSeqNO,limit);

			MessagesLoadedEvent event = new MessagesLoadedEvent();
			event.messages = messageList;
			EventBusHelper.sendEvent(event);
		}
		Log.i("MessageManager","pull message count:"+(messageList == null ? 0 : messageList.size()));
		return messageList;
	}

	public static ChatMessage queryChatMessageFromServer(String sessionId,long seqNO,String chatType,boolean saveInLocal){
		Log.w("MessageManager","one message's e2e-head is null we need get it from server:"+seqNO);
		Akeychat.ChatSessionMessageGetResponse response = null;
		try {
			// The id is mapped through SessionManager before the request. An unknown session
			// throws here and the method returns null.
			sessionId = SessionManager.getInstance().getAKSession(sessionId).getSessionId();
			response = getChatSessionResponse(sessionId,seqNO,1L);
		}catch (Exception e){
			Log.w("MessageManager","get response is null");
			e.printStackTrace();
			return null;
		}
		List<ChatMessage> messageList = parseSessionMessages(response,chatType);
		if(messageList != null){
			ChatMessage msg = messageList.get(0);
			if(saveInLocal){
				getInstance().updateIMMessage(msg);
			}
			return msg;
		}
		return null;
	}

	/**
	 * Each map value is an _id cutoff for the session in its key. Rows of that session with a
	 * smaller _id are deleted, and cutoffs of 0 or below are skipped. A non-numeric value throws
	 * before setTransactionSuccessful, so the whole batch is rolled back.
	 */
	private void deleteOldMessages(HashMap<String, String> sessionDeleteMap){
		SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
		try
		{
			db.beginTransaction();
			for(Map.Entry<String,String> entry : sessionDeleteMap.entrySet()){
				String truncateIndex = entry.getValue();
				if(Integer.parseInt(truncateIndex) > 0){
					Log.w("MessageManager","start delete:"+entry.getKey()+","+entry.getValue());
					db.execSQL("delete from im_msg_his where with=? and _id <?",
							new Object[]{entry.getKey(), entry.getValue()});
				}
			}
			db.setTransactionSuccessful();
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(db != null){
				db.endTransaction();
			}
		}
	}

	/**
	 * maps one cursor row to a chat message
	 */
	private ChatMessage mapChatMessage(Cursor cursor, int index){
		return assembleChatMessage(cursor);
	}

	/**
	 * A negative offset reads |offset| rows older than ts, newest first, then re-sorts them
	 * ascending. For example, -20 gives the 20 messages just before ts, oldest first. A positive
	 * offset reads rows newer than ts, ascending. An offset of 0 gives LIMIT 0,0 and so no rows.
	 */
	private List<ChatMessage> queryMessagesByTimestamp(String name, String ts, int offset, String chatType){
		StringBuilder sq=new StringBuilder();
		List<ChatMessage> messageList = null;
		try{
			if(StringUtils.empty(name))
				return null;
			if(offset < 0){
				sq.append(" SELECT * FROM (SELECT * FROM im_msg_his WHERE with=? ")
						.append(" and chatType=? ")
						.append(" and status!=\"hide\" ")
						.append(" and timestamp ")
						.append(" < ")
						.append("?")
						.append(" ORDER BY timestamp DESC LIMIT ? , ? )");
				sq.append(" ORDER BY timestamp ASC");
			}else{
				sq.append(" SELECT * FROM im_msg_his WHERE with=? ")
						.append(" AND chatType=? ")
						.append(" AND status!='hide' ")
						.append(" AND timestamp ")
						.append(" > ")
						.append(" ? ")
						.append(" ORDER BY timestamp ASC LIMIT ? , ? ");
			}
			Log.i("MessageManager","query message sql:"+sq.toString()+",offset:"+offset);
			long startTS = System.currentTimeMillis();
			int limit = Math.abs(offset);
			messageList = queryForList(getChatMessageRowMapper(),sq.toString(),new String[]{name,chatType,ts,0+"",limit+""});
			long endTS = System.currentTimeMillis();
			if(messageList != null){
				Log.w("MessageManager","query time diff:"+(endTS - startTS)+",count:"+messageList.size()+",left limit:"+0+",right limit:"+limit);
			}
		}catch(Exception e)
		{
			Log.e("MessageManager", "query message list excp");
			e.printStackTrace();
		}
		return messageList;
	}
	/**
	 * The send result event is posted before the forward creator is told that this unique id
	 * finished.
	 */
	public static void remindSendEventFinish(ChatMessage msg,TokenException e){
		SendResultEvent sendResultEvent = new SendResultEvent(msg,e);
		EventBusHelper.sendEvent(sendResultEvent);
		forwardCreator.remindOneMsgFinish(msg.getUniqueId());
	}

	/**
	 * Only the first task for the session is removed, and only if it is not fetching. A task being
	 * fetched is left to finish.
	 */
	public static boolean removePreloadTask(String sessionId){
		if(preloadQueue == null){
			Log.w("MessageManager","preload queue is empty");
			return false;
		}
		if(TextUtils.isEmpty(sessionId)){
			Log.w("MessageManager","session id is empty,so do not cancel preload task");
			return false;
		}
		for(PreloadTask task : preloadQueue){
			if(task.sessionInfo.getSessionId().equals(sessionId) && !PreloadTask.stateFetching.equals(task.state)){
				Log.i("MessageManager","not fetching session message so we cancel this task:"+sessionId);
				return preloadQueue.remove(task);
			}
		}
		Log.w("MessageManager","can not find target task:"+sessionId);
		return false;
	}

	private static String getAttachmentString(Cursor cursor,int ind){
		return cursor.getString(cursor.getColumnIndex("attachment"));
	}

	/**
	 * leftLimit is the row offset and rightLimit the row count, taken from the newest end and
	 * returned ascending. For example, (0, 20) gives the 20 latest messages, oldest first.
	 */
	private List<ChatMessage> queryLatestMessages(String name, int leftLimit, int rightLimit, String chatType){
		StringBuilder sq=new StringBuilder();
		List<ChatMessage> messageList = null;
		try{
			if(StringUtils.empty(name))
				return null;
			sq.append("SELECT * from(SELECT * FROM ")
					.append("im_msg_his")
					.append(" WHERE ")
					.append("with")
					.append(" =? ")
					.append(" AND chatType=? ")
					.append(" AND status!=\"hide\" ")
					.append(" ORDER BY timestamp DESC  LIMIT ? , ? )");
			sq.append(" ORDER BY timestamp ASC");
			Log.i("MessageManager","query message sql:"+sq.toString()+",name:"+name);
			long startTS = System.currentTimeMillis();
			// A negative count is clamped to 0, which returns no rows.
			if(rightLimit < 0){
				rightLimit = 0;
			}
			messageList = queryForList(getChatMessageRowMapper(),sq.toString(),new String[]{name,chatType,Integer.toString(leftLimit),Integer.toString(rightLimit)});
			long endTS = System.currentTimeMillis();
			if(messageList != null) {
				StringBuilder sequNOList = new StringBuilder();
				for(ChatMessage msg : messageList){
					sequNOList.append(msg.getmSeqNO()).append(".");
				}
				Log.w("MessageManager", "query time diff:" + (endTS - startTS) + ",count:" + messageList.size()
						+ ",left limit:" + leftLimit + ",right limit:" + rightLimit+",name:"+name+",seq:"+sequNOList.toString());
			}
		}catch(Exception e)
		{
			Log.e("MessageManager", "query message list excp");
			e.printStackTrace();
		}
		// For the user's own JID, an empty result gets a generated default message when the
		// session is unknown or its last seq no is below 1. An exception in the query also ends
		// here with an empty list, not null.
		if(UserManager.getInstance().isUserMebyJID(name)){
			AKSessionBean session = SessionManager.getInstance().getAKSession(name);
			if(messageList == null) messageList = new ArrayList<>();
			if(messageList.size() == 0 && (session == null || session.getLastMessageSeqNo() < 1L)){
				messageList.add(0,generateCloudDefaultMessage(null));
			}
		}
		return messageList;
	}

	public static synchronized z<Boolean> saveAndSendMessage(ChatMessage message){
		return z.create(emitter -> emitSaveAndSendMessage(message, emitter));
	}

	public static synchronized z<Boolean> saveAndSendMessages(List<ChatMessage> messages) {
		return z.create(emitter -> emitSaveAndSendMessages(messages, emitter));
	}

	/**
	 * Nothing is sent while the privacy receipt switch is off. Group receipts also need server
	 * support.
	 */
	public static void setReadToServer(ArrayList<String> unReadIds,String sessionId,String chatType)
	{
		if(!AccountManager.getInstance().getPrivacyRecvAndReadSwitch()){
			Log.w("MessageManager","switch is off,do not send read receipts");
			return;
		}
		if ("group".equals(chatType)) {
			if (!AccountManager.getInstance().isSupportGroupReceipt()) {
				return;
			}
		}
		DbTask action = null;
		if("single".equals(chatType)||
				"channel".equals(chatType)||
				"bot".equals(chatType)||
		"approval_notice".equals(chatType)
				|| "session_type_notification".equals(chatType))
		{
			action = new SingleReadAction(sessionId,unReadIds);
		}
		else if("unstable".equals(chatType))
		{
			action = new UnstableReadAction(sessionId,unReadIds);
		}
		else if("group".equals(chatType))
		{
			// This string only feeds the log line. GroupReadAction gets the list itself.
			StringBuilder sb = new StringBuilder();
			if(unReadIds != null) {
				for (int i = 0; i < unReadIds.size(); i++) {
					sb.append(",");
					sb.append(unReadIds.get(i));
				}
			}
			action = new GroupReadAction(unReadIds,sessionId);
			Log.i("MessageManager","recv group chat read receipt action"+sb.toString());
		}
		else if("feedback".equals(chatType))
		{
			action = new DlpSendView(unReadIds,sessionId);
		} else {
			Log.w("MessageManager", "unknown message type want to send read receipt.");
		}
		if(action != null){
			addHandlerIntoSender(action);
		}
	}

	/**
	 * Encrypted messages take the working key's type, or "akey.sw" when there is none. Plain
	 * messages clear the key type.
	 */
	public static void setSecurity(ChatMessage cm, boolean isEncodeMessage) {
		if(isEncodeMessage){
			cm.setSecurity("encryption");
			AKey aKey = AKeyManager.getInstance().getWorkingAKey();
			cm.setAKeyType(aKey != null ? aKey.getType() : "akey.sw");
		}else{
			cm.setSecurity("plain");
			cm.setAKeyType(null);
		}
	}

	/**
	 * Only files are deleted. Directories, including this one, are emptied and left in place.
	 * Failed deletes are ignored, and the final listing only logs what remains.
	 */
	private void deleteFolderRecursively(File folder){
		if(folder == null){
			Log.w("MessageManager"," folder is null");
			return;
		}
		if(folder.isFile()){//文件夹是文件的情况，直接删除
			folder.delete();
			return;
		}
		File[] files =  folder.listFiles();
		if(files != null) {
			for (File file : files) {
				if(file == null || !file.exists()){
					Log.w("MessageManager","one file is null");
					continue;
				}
				if (file.isDirectory()) {
					deleteFolderRecursively(file);
				} else {
					file.delete();
				}
			}
		}else{
			Log.w("MessageManager",folder.getName()+" folder is null");
		}
		File[] files2 =  folder.listFiles();
		if(files2 != null) {
			Log.i("MessageManager","delete "+folder.getName()+" finish,child files count:"+files2.length);
		}else{
			Log.i("MessageManager","delete "+folder.getName()+"finish,child files is null");
		}
	}

	/**
	 * Throws when the stanza is not a ResponseStanza or the return code is non-zero. Entries that
	 * parse to null are dropped.
	 */
	private static ArrayList parseGroupUnconfirmedTopMessages(Stanza stanza) throws Exception {
		if(!(stanza instanceof ResponseStanza)){
			throw new AKStrException("other exception");
		}
		ResponseStanza iq = (ResponseStanza) stanza;
		Akeychat.GroupUnconfirmedTopMessageGetResponse response = iq.getmResponse();
		Akeychat.OpBaseResult result = response.getResult();
		if(result.getReturnCode() != 0){
			throw new AKStrException(result.getDescription());
		}
		ArrayList<ChatMessage> messageList = new ArrayList<>();
		List<Akeychat.IMMessage> list = response.getMsgsList();
		for(Akeychat.IMMessage message : list){
			// Content is trimmed before parsing.
			Stanza parseStanza = MessageManager.parsePacket(message.getContent().trim());
			ChatMessage cm = parseGroupChatMessage(parseStanza,false);
			if(cm != null) {
				messageList.add(cm);
			}
		}
		return messageList;
	}

	private List<ChatMessage> searchTextMessages(String name, String query){
		StringBuilder sq=new StringBuilder();
		List<ChatMessage> messageList = null;
		try{
			if(StringUtils.empty(name))
				return null;
			sq.append("SELECT * FROM ")
					.append("im_msg_his")
					.append(" WHERE ")
					.append("with")
					.append(" =? ")
					.append(" AND status!=\"hide\" ")
					.append(" AND type=\"text\" ")
					.append(" AND content LIKE ?");
			sq.append(" ORDER BY timestamp ASC");

			Log.i("MessageManager","query message sql:"+sq.toString());
			// The query is wrapped in % without escaping, so % or _ in it also act as wildcards.
			messageList = queryForList(getChatMessageRowMapper(),sq.toString(),new String[]{name,"%"+query+"%"});
			if(messageList != null){
				Iterator<ChatMessage> messageIterator = messageList.iterator();
				while (messageIterator.hasNext()){
					ChatMessage msg = messageIterator.next();
					// Only messages in which AKTopic finds a topic are kept.
					if(AKTopic.findTopic(msg.getContent()) == null){//filter topic is null
						messageIterator.remove();
					}
				}
			}
		}catch(Exception e)
		{
			Log.e("MessageManager", "query message list excp");
			e.printStackTrace();
		}
		return messageList;
	}

	/**
	 * 预抓取任务
	 */
	public static class PreloadTask{
		public static String statePrepared = "prepared";
		public static String stateFetching = "fetching";
		public static String stateFinished = "finished";
		/**
		 * priority is one counter shared by all tasks. It starts at 100 and only goes down through
		 * reducePriority.
		 */
		private static volatile int priority = 100;
		public synchronized static int getCurrentPriority(){
			return priority;
		}
		public synchronized static void reducePriority(){
			priority--;
		}
		public Akeychat.ChatSessionInfo sessionInfo;
		public int fetchCount;
		public long fetchedLastSeqNo = 0L;
		public String state;
		public int attempts;
	}
}
