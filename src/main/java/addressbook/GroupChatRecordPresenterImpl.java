/*
 * Drives a group chat record screen: it loads messages from the local database a page at a time,
 * pulls them from the server by sequence number when local pages run out, and hides messages
 * according to the view filters. The filters are blackboard "attention" mode, special attention,
 * only-watch-one-member and topic mode. loadMessageFromDatabase runs one RxJava chain that hops
 * between io and main threads: DB read, rebuild of messageItems, red packet status, an optional
 * server pull, list positioning, and finally a jump to a pending topic message. The three page
 * loaders each cancel the previous loader, run their loader body on an io thread and apply results
 * on the main thread. Their observers clear the loading state on complete, error or dispose. The
 * filter fields are set through setters and are read at call time by the loaders, display checks
 * and sequence-gap checks.
 */
package addressbook;

import ak.application.AKApplication;
import ak.im.module.AKSessionBean;
import ak.im.module.AKStrException;
import ak.im.module.AKTopic;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IMMessage;
import ak.im.module.User;
import ak.im.sdk.manager.AKCUnConfirmedTopMessageManager;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.MucSignInManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ActivityBaseApi;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;

import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import display.DisplayNameUtils;

import event.MessageRefreshEvent;
import event.MessageRemoveEvent;
import event.SessionDestroyEvent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.redpacket.RedPacketManager;


import observer.BaseObserver;

import view.AtHintView;
import chatrecord.ChatRecordContext;

public class GroupChatRecordPresenterImpl extends ChatBasePresenter {
	private String TAG = "IGroupChatRecordPresenterImpl";
	private Group group;
	/**
	 * Consumed by pullNewerFromServer: the first time a server pull returns a non-null list, the
	 * pulled list is not appended; an empty list is emitted and the whole screen is reloaded from
	 * the DB instead. The flag is cleared first so that reload does not trigger another reload.
	 */
	private boolean firstLoad = true;
	private AtHintView atHintView;//at了你的消息和最新的留言，更新UI
	private BaseObserver<ChatMessage> atMessageObserver;//加载at我的消息的观察者
	/**
	 * Compared with the full sender value from msg.getFrom() in isDoNotDisplayMessage and
	 * checkAtMessage; while non-empty, canPullFromServer refuses server pulls.
	 */
	private String onlyWatchSomebody;//仅看ta，群成员jid
	/**
	 * The value "attention" puts the presenter into attention mode (see isAttentionMode), which
	 * changes both the DB queries and the server queries.
	 */
	private String blackboardSwitch;//群公告开关
	/**
	 * The value "spec_attn_on" restricts loads to members in the group's attention list and
	 * disables server pulls.
	 */
	private String specialAttentionSwitch;//特别关注开关

	/**
	 * The group name becomes chatWith and "group" the chat type in the base class; the session
	 * lookup may yield null, which every loader below checks before using it.
	 */
	public GroupChatRecordPresenterImpl(ChatRecordContext mapi, AtHintView m, ActivityBaseApi a, Group mg) {
		super(mapi, a, mg.getName(), "group");
		this.group = mg;
		session = SessionManager.getInstance().getAKSession(group.getName());
		atHintView = m;
		// Runs after group, session and atHintView are assigned, so the default state can rely on
		// them.
		initState();//给出默认的状态
	}

	private List transformThreadMessage(List list) throws Exception {
		// Runs on the main thread in the load chain; the flag makes the activity's transform step
		// happen once, and later reloads pass the list through untouched. activity must be a
		// BaseChatActivity for the cast.
		Log.i(TAG, "check thread-transmit-msg:" + Thread.currentThread().getName() + needTransformMessage);
		if (needTransformMessage) {
			((BaseChatActivity) activity).maybeTransformMessage();
			needTransformMessage = false;
		}
		return list;
	}

	private static void emitIfNotNull(String uid, ObservableEmitter<String> emitter) throws Exception {
		// onNext fires only for a non-null uid, so the final observer in loadMessageFromDatabase
		// jumps only when a topic was pending; completion is always signalled.
		if (uid != null) {
			emitter.onNext(uid);
		}
		emitter.onComplete();
	}

	/**
	 * 加载较新的一页消息，本地没有时从服务器拉取.
	 */
	private void loadNewerPage(ChatMessage mmsg, ObservableEmitter emitter) throws Exception {

		Log.w(TAG, "we set is loading is true");
		// The page observers clear this flag through finishLoading on complete, error or dispose,
		// so every early return below still ends the loading state.
		setIsLoading(true);

		List<ChatMessage> msgs = null;
		// With no anchor message the DB is skipped and control goes straight to the server checks.
		if (mmsg != null) {
			msgs = readNewerPageMessageFromDB(chatWith, mmsg.getTimestamp());//该群较新的20条msgs
		}

		int size = 0;
		if (msgs != null) {
			size = msgs.size();
		}
		if (size > 0) {//本地已有较新消息，不再从服务器拉取
			emitter.onNext(msgs);
			emitter.onComplete();
			Log.w(TAG, "load message count more than 0 so return:" + size);
			return;
		}

		// Without a session only attention mode may continue, because the attention query is keyed
		// by chatWith rather than by a session id.
		if (session == null && !isAttentionMode()) {
			Log.w(TAG, "session info is null do not pull more message");
			emitter.onComplete();
			return;
		}
		if (!canPullFromServer()) {//特别关注模式或只看某人模式不再拉取
			Log.w(TAG, "do not pull newer message from server for some reason");
			emitter.onComplete();
			return;
		}


		// Starting point for the forward pull: the session's highest fetched seq, or, when that is
		// below 1 or unavailable, the highest seq in the pool. Example: fetched 0 and pool maximum
		// 57 give maxSeq 57, so the pull starts at 58.
		long maxSeq = -1;
		if(session != null && !isAttentionMode()) {
			maxSeq = session.getFetchedLastSeqNo();//已拉取过的最大消息序号
		}
		if (maxSeq < 1) {
			ChatMessage max = messagePool.getBiggestSeqNOMessage();
			if (max != null) {
				maxSeq = max.getmSeqNO();
			}
		}

		long lastSeq = 0;
		if(session != null) {
			lastSeq = session.getLastMessageSeqNo();//服务器端最新消息序号
		}
		Log.i(TAG, "load from db:" + size + ",last seq NO:" + lastSeq + ",seqNO:" + maxSeq);

		// A maxSeq of 1 or below (including the -1 default with an empty pool) skips the pull and
		// only completes, so the observer receives no batch.
		if (maxSeq > 1) {
			String sid = "";
			if(session != null) {
				sid = session.getSessionId();
			} else {
				String me = AccountManager.getInstance().getUsername();
				sid = StringUtils.getSessionIdByName(chatWith, me);
			}
			List<ChatMessage> pulledMsg = null;
			if(isAttentionMode()) {
				pulledMsg = MessageManager.getInstance().queryGroupAttentionMessage(chatWith, (maxSeq + 1), 20);
			} else {
				// A positive count reads forward from the start seq; the older-page loaders pass
				// negative counts to read backward.
				pulledMsg = MessageManager.pullGroupChatMessage(sid, (maxSeq + 1), 20);//从maxSeq + 1起拉取20条
			}
			if (pulledMsg != null && pulledMsg.size() > 0) {
				// A reply longer than 20 is cut to its first 20 entries, so one batch never
				// exceeds a page.
				if(pulledMsg.size() > 20) {
					ArrayList mList = new ArrayList();
					mList.addAll(pulledMsg.subList(0, 20));
					pulledMsg = mList;//只取前20条
				}
				emitter.onNext(pulledMsg);
			} else {
				Log.w(TAG, "load from sever nothing-newer page");
			}
		}
		emitter.onComplete();
	}

	/**
	 * 加载更早的一页消息，本地没有时从服务器拉取.
	 */
	private void loadOlderPage(ChatMessage mmsg, boolean mPullOldFromServer, ObservableEmitter emitter) throws Exception {

		// Cleared by the older-page observer's finishLoading, as in loadNewerPage.
		setIsLoading(true);
		List<ChatMessage> msgs = null;
		if (mmsg != null) {
			msgs = readOlderPageMessageFromDB(chatWith, mmsg.getTimestamp());
		}

		int size = 0;
		if (msgs != null) size = msgs.size();

		// Local results are used unless the only local message has a negative seq. Example: one
		// message with seq -1 falls through to the server, while one message with seq 5 is shown
		// from the DB.
		if (size > 0 && (size != 1 || msgs.get(0).getmSeqNO() >= 0)) {//本地已有可用消息，不从服务器拉取
			// Post-load handling runs here on the io thread before emission; the false flag tells
			// onNext the page came from the DB, so it records the seq range.
			handleLoadedMessages(msgs);
			emitter.onNext(new Object[]{msgs, false});//false表示来自本地DB
			emitter.onComplete();
			Log.w(TAG, "load messages from db do not load it from server:" + size);
			return;
		}

		//load from remote
		if (session == null && !isAttentionMode()) {
			Log.w(TAG, "session info is null do not pull more older message");
			emitter.onComplete();
			return;
		}

		// Outside attention mode the caller decides whether an empty DB page may go to the server;
		// attention mode always tries.
		if (!mPullOldFromServer && !isAttentionMode()) {
			Log.w(TAG, "do not need load from sever");
			emitter.onComplete();
			return;
		}

		if (!canPullFromServer()) {
			Log.w(TAG, "do not pull older message from server for some reason");
			emitter.onComplete();
			return;
		}

		// Here lastSeq holds the session's first seq (1 if there is no session) and maxSeq the
		// lowest seq already fetched; a pull happens only while maxSeq is above lastSeq.
		long lastSeq = 1;
		long maxSeq = -1;
		if(session != null) {
			lastSeq = session.getFirstMessageSeqNo();//会话的第一条消息序号
			maxSeq = session.getFetchedFirstSeqNo();//已拉取过的最小消息序号

			Log.i(TAG, "check fetched seq first:" + maxSeq);
		}

		// Attention mode ignores the session's fetched range and always takes the smallest seq
		// held in the pool.
		if (isAttentionMode()) {
			maxSeq = -1;
		}
		if (maxSeq < 1) {
			ChatMessage min = messagePool.getSmallestSeqNOMessage();
			if (min != null) {
				maxSeq = min.getmSeqNO();
			}
		}

		Log.i(TAG, "load from db count:" + size + ",first seq NO:" + lastSeq + ",seqNO:" + maxSeq);

		// When the fetched low end has reached the session's first seq, or is 1, it is checked
		// against the lowest visible seq in the DB, and the DB value wins. Example: first 10,
		// fetched 10, DB minimum 25 gives maxSeq 25, which is saved to the session, and the pull
		// starts at 24.
		if (lastSeq == maxSeq || maxSeq == 1) {
			long seq = 0;
			ChatMessage min = MessageManager.getMinSeqVisibleMessage(chatWith);//DB中可见的最小序号消息
			if(min != null) {
				seq = min.getmSeqNO();
			} else {
				// With no visible message in the DB, the session's last seq becomes the reference
				// instead.
				if(session != null) {
					seq = session.getLastMessageSeqNo();
				}
			}

			if (seq != maxSeq) {//本地最小序号与会话记录不一致时以本地为准
				Log.w(TAG, chatWith + "local min seqNo " + seq + ",but session local first seqNo " + maxSeq);
				if(session != null) {
					session.setFetchedFirstSeqNo(seq);
					SessionManager.getInstance().updateSessionFetchedInfoSync(seq, session.getFetchedLastSeqNo(), chatWith);
				}
				maxSeq = seq;
			}
		}

		List<ChatMessage> pulledMsg = null;
		// Example: maxSeq 10 and lastSeq 10 give no pull, so pulledMsg stays null and nothing is
		// emitted before completion.
		if (maxSeq > 0 && maxSeq > lastSeq) {
			String sid = "";
			if(session != null) {
				sid = session.getSessionId();
			} else {
				String me = AccountManager.getInstance().getUsername();
				sid = StringUtils.getSessionIdByName(chatWith, me);
			}
			if ("attention".equals(blackboardSwitch)) {
				if(maxSeq > 1) {
					// size can only be 0 or 1 at this point (larger local pages returned earlier),
					// so the backward count is -20 or -19, filling one page together with the
					// local message.
					pulledMsg = MessageManager.getInstance().queryGroupAttentionMessage(chatWith, maxSeq - 1, -(20 - size));
				} else {
					Log.w(TAG, "load over do not load it again");
				}
			} else {
				pulledMsg = MessageManager.pullGroupChatMessage(sid, (maxSeq - 1), -(20 - size));//从maxSeq - 1起向前拉取
			}
		}

		if (pulledMsg != null) {

			Log.i(TAG, "load older page from server:" + pulledMsg.size());
			// An empty server answer means nothing older exists below maxSeq; storing maxSeq as
			// the session's first seq makes the maxSeq > lastSeq check fail on later calls unless
			// reconciliation moves maxSeq.
			if(pulledMsg.size() == 0) {
				if(session != null) {
					Log.i(TAG, "server pulledMsg size is 0,session first seq is " + session.getFirstMessageSeqNo() + ",session FetchedFirstSeqNo is " + maxSeq + ",so change session first seq to " + session.getFetchedFirstSeqNo());
					session.setFirstMessageSeqNo(maxSeq);
					SessionManager.getInstance().updateSessionFirstSeqInfoSync(maxSeq, chatWith);
				}
			}
			// An empty list is emitted as well; the observer treats it as no more messages.
			emitter.onNext(new Object[]{pulledMsg, true});//true表示来自服务器
		} else {
			Log.w(TAG, "load from server nothing-older page");
		}
		emitter.onComplete();
	}

	/**
	 * 从指定序号起向服务器拉取更早的一页消息.
	 */
	private void pullOlderPageFromServer(long startSeq, ObservableEmitter emitter) throws Exception {
		// Shares the guards of loadOlderPage but reads no DB page and does no seq reconciliation.
		if (session == null && !isAttentionMode()) {
			Log.w(TAG, "session info is null do not pull more older message");
			emitter.onComplete();
			return;
		}

		if (!canPullFromServer()) {
			Log.w(TAG, "do not pull older message from server for some reason");
			emitter.onComplete();
			return;
		}

		long maxSeq = -1;
		// The caller's startSeq is used only when a session exists; without a session, or in
		// attention mode, the pool's smallest seq is used instead.
		if(session != null) {
			maxSeq = startSeq;
			Log.i(TAG, "check fetched seq first:" + maxSeq);
		}

		if (isAttentionMode()) {
			maxSeq = -1;
		}
		if (maxSeq < 1) {
			ChatMessage min = messagePool.getSmallestSeqNOMessage();
			if (min != null) {
				maxSeq = min.getmSeqNO();
			}
		}

		List<ChatMessage> pulledMsg = null;
		// With an empty pool and no usable start seq, nothing is pulled and only completion is
		// signalled.
		if (maxSeq > 0) {
			String sid = "";
			if(session != null) {
				sid = session.getSessionId();
			} else {
				String me = AccountManager.getInstance().getUsername();
				sid = StringUtils.getSessionIdByName(chatWith, me);
			}
			Log.i(TAG, "loadOneOlderPageFromServer startSeq: " + maxSeq);
			if ("attention".equals(blackboardSwitch)) {
				if(maxSeq > 1) {
					// Unlike loadOlderPage, the backward read starts at maxSeq itself rather than
					// maxSeq - 1.
					pulledMsg = MessageManager.getInstance().queryGroupAttentionMessage(chatWith, maxSeq, -20);
				} else {
					Log.w(TAG, "load over do not load it again");
				}
			} else {
				pulledMsg = MessageManager.pullGroupChatMessage(sid, maxSeq, -20);
			}
		}

		if (pulledMsg != null) {
			Log.i(TAG, "load older page from server:" + pulledMsg.size());
			emitter.onNext(new Object[]{pulledMsg, true});
		} else {
			Log.w(TAG, "load from server nothing-older page");
		}
		emitter.onComplete();
	}

	/**
	 * 特别关注模式、只看某人模式不从服务器拉取聊天记录
	 */
	private boolean canPullFromServer() {
		// Filtered views show only part of the group's messages, so their seq ranges have gaps
		// that server pulls by seq would not fill meaningfully; both filters return false here.
		if("spec_attn_on".equals(specialAttentionSwitch)) {
			Log.w(TAG, "special attention do not need pull message from server");
			return false;
		}
		if(!TextUtils.isEmpty(onlyWatchSomebody)) {
			Log.w(TAG, "only watch some guys");
			return false;//仅看某人，无需再拉取消息
		}
		return true;
	}

	private SparseArray<String> getMemberNameHashes() {
		// Stays null when the pool is null or empty, which handleSyncAllFinishEvent treats as no
		// senders.
		SparseArray<String> hashNames = null;
		if (messagePool != null && messagePool.size() > 0) {
			hashNames = new SparseArray<>(messagePool.size());

			for (String k : messagePool.keySet()) {
				if (k != null) {
					String from = messagePool.getOneMessage(k).getFrom();
					if (from == null) {
						Log.w(TAG, "from is null remove msg excp");
					} else {
						// Takes the part before the first "@", or the whole value when there is
						// none; keying by the name's hash collapses repeated senders to one entry.
						String name = from.split("@")[0];
						hashNames.put(name.hashCode(), name);
					}
				}
			}
		}
		return hashNames;//以用户名的hash为key，用户名为value
	}

	private boolean isAttentionMode() {
		// Uses the same "attention" test as several inline checks below.
		return "attention".equals(blackboardSwitch);//群公告模式
	}


	private void emitSimpleName(ObservableEmitter<String> emitter) throws Exception {
		// Feeds autoSign's chain with the group's simple name as the sign-in key.
		emitter.onNext(group.getSimpleName());
		emitter.onComplete();
	}

	private static Akeychat.MucSignInResponse signInMuc(String str) throws Exception {
		return MucSignInManager.getInstance().signIn(str, true);
	}

	private ObservableSource<String> emitTopMessageHint(List list) throws Exception {
		Log.i("TOP MESSAGE", "b load");
		// Runs on an io thread near the end of the load chain: it refreshes the at-hint, then
		// takes pendingTopic and clears it so one pending jump is used once.
		checkAtMessage(true);
		String uid = pendingTopic;
		pendingTopic = null;
		try {
			// Holds the io thread for 1200 ms before the jump target is emitted, so the jump
			// happens after the list has been laid out by the earlier main-thread stages.
			Thread.sleep(1200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return Observable.create(emitter -> emitIfNotNull(uid, emitter));
	}

	private List resetItemsFromDb(List list) throws Exception {//db对象转成了messageItems
		// Runs on the main thread: messageItems is emptied or created, refilled from the DB list,
		// and handed to the adapter; the list itself passes unchanged to the next stage.
		Log.i(TAG, "check thread-msg-from-db-map:" + Thread.currentThread().getName());
		if (messageItems == null) {
			messageItems = new ArrayList<>();
		} else {
			messageItems.clear();
		}
		appendMessageItems(list);
		messageView.inflateAdapter(messageItems);
		return list;
	}

	private static List handleRedPacketStatus(List list) throws Exception {
		// The returned list, not the input, continues down the load chain.
		return RedPacketManager.newInstance().handleRedPacketMessageStatus(list);
	}

	private List handleStatusAfterDb(List list) throws Exception {
		// Topic mode skips status handling and passes the list through.
		if (topicInfo != null) return list;
		handleMessageStatusAfterLoadDB(list);
		return list;
	}

	private void pullNewerFromServer(List list, ObservableEmitter emitter) throws Exception {
		// Every branch emits exactly one list (often empty) and then completes, so
		// onMessagesLoaded always runs once per load; an empty list makes it return early.
		Log.i(TAG, "check thread-msg-pull-msg-from-server:" + Thread.currentThread().getName());
		if (topicInfo != null) {
			emitter.onNext(new ArrayList<>());
			emitter.onComplete();
			return;
		}
		// Attention mode never pulls newer messages here; the DB list is passed on as it is.
		if (isAttentionMode()) {
			emitter.onNext(list);
			emitter.onComplete();
			return;
		}

		int size = 0;
		if (list != null) {
			size = list.size();
		}
		// Any DB result means no server pull on a reload.
		if (size > 0) {
			Log.w(TAG, "load count more than 0 do not load it again:" + size);
			emitter.onNext(new ArrayList());
			emitter.onComplete();
			return;
		}

		if (session == null && !"attention".equals(blackboardSwitch)) {
			Log.w(TAG, "session is null can not load more message");
			emitter.onNext(new ArrayList());
			emitter.onComplete();
			return;
		}

		// lastSeq is the highest seq fetched locally and seq is the server's latest; both are
		// filled only when a session exists.
		long lastSeq = 0;
		long seq = -1;
		String sid = "";
		if(session != null) {
			sid = session.getSessionId();
			lastSeq = session.getFetchedLastSeqNo();//本地已拉取到的最大消息序号
			seq = session.getLastMessageSeqNo();//服务器端最新消息序号
		} else {
			String me = AccountManager.getInstance().getUsername();
			sid = StringUtils.getSessionIdByName(chatWith, me);
		}

		Log.i(TAG, "session ,original seqNO:" + 0L);

		if (!canPullFromServer()) {
			Log.w(TAG, "do not pull more message from server for some reason");
			emitter.onNext(new ArrayList());
			emitter.onComplete();
			return;
		}

		// No fetched range recorded yet, so the highest seq in the pool is used instead.
		if (lastSeq < 1) {
			ChatMessage max = messagePool.getBiggestSeqNOMessage();
			if (max != null) {
				lastSeq = max.getmSeqNO();
			}
		}

		Log.i(TAG, "load message from db,last-local-seq:" + lastSeq + ",last-server-seq:" + seq);
		// A mismatch with the DB's highest visible seq is only logged here; nothing is corrected,
		// unlike the older-page reconciliation.
		if (lastSeq == seq) {
			ChatMessage max = MessageManager.getMaxmiumSeqVisibleMessage(chatWith);
			long maxSeq = 0;
			if(max != null) {
				maxSeq = max.getmSeqNO();
			}
			if (maxSeq != lastSeq) {//本地DB最大序号与会话记录不一致
				Log.w(TAG, chatWith + " local max seqNo " + maxSeq + ",but session local last seqNo " + lastSeq);
			}
		}

		List<ChatMessage> pulledMsg = null;
		// The null-session and attention cases have already returned, so session is non-null from
		// here on. Example: lastSeq 100 and seq 130 give 100 < 150, so 40 messages are read
		// backward from seq 150.
		if (lastSeq < seq + 20) {
			// A preload already running for this session id makes this load skip the pull;
			// otherwise the pending preload task is removed so it does not pull the same range
			// again.
			if (!"attention".equals(blackboardSwitch) && MessageManager.isPreloadSessionMessage(sid)) {
				emitter.onNext(new ArrayList());
				emitter.onComplete();
				return;
			}
			MessageManager.removePreloadTask(sid);
			pulledMsg = MessageManager.pullGroupChatMessage(sid, seq + 20, -40);
		} else if (seq < lastSeq) {
			Log.w(TAG, "last server seq less than last local:" + seq + "," + lastSeq);
			pulledMsg = MessageManager.pullGroupChatMessage(session.getSessionId(), lastSeq + 1, 20);
		} else {
			Log.w(TAG, "should not be here");
		}

		if (pulledMsg != null) {
			if (firstLoad) {//初次加载时拉取完毕后重新从DB加载
				firstLoad = false;
				emitter.onNext(new ArrayList());
				emitter.onComplete();
				// Called from the io thread after this emitter has completed, so the current chain
				// finishes with an empty list while a fresh load replaces the screen.
				loadMessageFromDatabase(true);
			} else {
				emitter.onNext(pulledMsg);
				emitter.onComplete();
			}
		} else {
			Log.w(TAG, "nothing message will add into message pool");
			emitter.onNext(new ArrayList());
			emitter.onComplete();
		}
	}

	private ObservableSource<List> pullMessagesFromServer(List list) throws Exception {
		// Wraps pullNewerFromServer for flatMap, so the server step runs inside the chain.
		return Observable.create((emitter) -> pullNewerFromServer(list, emitter));
	}

	private List onMessagesLoaded(List list) throws Exception {
		// Runs on the main thread: when the last row is not fully visible, the list first jumps to
		// the newest message in the pool.
		if (!messageView.checkIsLastItemCompleteVisible()) {
			IMMessage newt = messagePool.getNewestMessage();
			if (newt == null) {
				Log.w(TAG, "msg is null do not position to it");
			} else {
				jumpToMessage(newt.getUniqueId());
			}
		}
		if (topicInfo != null) return list;
		Log.i(TAG, "check thread-msg-pull-over:" + Thread.currentThread().getName());
		if (list == null || list.size() == 0) {
			Log.w(TAG, "list is null");
			return list;
		}
		int originalSize = messageItems.size();
		int loadCount = list.size();
		Log.i(TAG, "we load message count:" + loadCount + "original count:" + originalSize);
		int added = appendMessageItems(list);
		// A history hint row goes before the newly appended block only when items already existed.
		// Example: 30 items plus 5 added gives 35, so the hint is inserted at 35 - 5 = 30, between
		// the old and new rows.
		if (originalSize > 0 && added > 0) {
			messageItems.add(messageItems.size() - added, createHistoryMessageHint());
			messageView.notifyDataChanged();
		}
		// Both branches scroll to the last item.
		if (originalSize == 0) {
			messageView.positioningMessageListView(messageItems.size() - 1, false, 0);
		} else {
			messageView.positioningMessageListView(messageItems.size() - 1, false, 0);
		}

		// Assumes every list element is a ChatMessage; the first and last seqs bound the range
		// just shown.
		recordSeqRange(((ChatMessage) list.get(0)).getmSeqNO(), ((ChatMessage) list.get(list.size() - 1)).getmSeqNO());
		Log.i(TAG, "original message count is :" + originalSize);
		return list;
	}

	public void autoSign() {
		// Emits the simple name and calls signInMuc on io threads, then handles the response on
		// the main thread.
		Observable.create(this::emitSimpleName).subscribeOn(Schedulers.io())
			.observeOn(Schedulers.io()).map(GroupChatRecordPresenterImpl::signInMuc)
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<Akeychat.MucSignInResponse>() {
			@Override
			public void onComplete() {
				Log.i(TAG, "load msg observable completed");
			}
			@Override
			public void onError(Throwable e) {
				Log.i(TAG, "auto sign is failed " + e);
			}
			@Override
			public void onNext(Akeychat.MucSignInResponse iqResponse) {
				if (iqResponse == null) {
					Log.i(TAG, "iq response is null");
					return;
				}
				Akeychat.OpBaseResult response = iqResponse.getResult();
				// Success (0) and already-signed codes are silent; any other code shows the
				// server's description as a toast.
				if (response.getReturnCode() != 0 && response.getReturnCode() != MucSignInManager.ALREADY_SIGNED_CODE) {
					activityApi.showToast(response.getDescription());//签到失败时提示
				}
			}
		});
	}

	public void checkAtMessage(Boolean loadUnreadMessage) {
		// The previous query is disposed first, so only the latest query can update the hint.
		if (atMessageObserver != null) {
			atMessageObserver.dispose();
		}

		atMessageObserver = new BaseObserver<ChatMessage>() {
			@Override
			public void onComplete() {
				Log.i(TAG, "check at message complete");
			}

			@Override
			public void onError(Throwable e) {
				Log.w(TAG, "check at message error:" + e.getMessage());
				if (e instanceof AKStrException) {
					Log.i(TAG, "check our error:" + ((AKStrException) e).des);
					atHintView.clearAtMessageHint();
				}
			}

			@Override
			public void onNext(ChatMessage msg) {
				Log.i(TAG, "there is at_msg or ref_msg:" + onlyWatchSomebody);
				// With the only-watch filter on, the hint is shown only for messages whose sender
				// equals the watched value; other senders clear it.
				if (onlyWatchSomebody == null) {
					atHintView.generateAtTextView(msg);
				} else {
					Log.i(TAG, "there is at_msg-clear:" + msg.getFrom());
					if (onlyWatchSomebody.equals(msg.getFrom())) {
						atHintView.generateAtTextView(msg);
					} else {
						atHintView.clearAtMessageHint();
					}
				}
			}
		};

		Observable<ChatMessage> obs = MessageManager.getInstance().getLatestAtMessage(chatWith, loadUnreadMessage);
		// The new observer is already stored even when no query is returned, so destroy and the
		// next call dispose it safely.
		if (obs == null) {
			Log.w(TAG, "obs is null");
			return;
		}
		// subscribeOn applies to the source wherever it appears in the chain, so the query runs on
		// io and the observer runs on the main thread.
		obs.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(atMessageObserver);
	}

	@Override
	public boolean checkMessageCanBeDestroyed(ChatMessage msg) {
		// Red packet messages are never destroyable; received ones are destroyable only by the
		// group owner or a manager; anything else returns true.
		if ("redpocket".equals(msg.getType())) {
			return false;
		}
		if ("recv_message".equals(msg.getDir())) {
			return group.isOwnerOrManager(AccountManager.getInstance().getUsername());
		}
		return true;
	}

	@Override
	public void destroy() {
		// Base cleanup runs first, then the at-message subscription is released.
		super.destroy();
		if (atMessageObserver != null) {
			atMessageObserver.dispose();
			atMessageObserver = null;
		}
	}

	@Override
	public String getDisplayNameIgnoreRemark(String fromJid) {
		if (TextUtils.isEmpty(fromJid)) {
			return null;
		}
		// The member record is preferred; the user's nickname is the fallback, and null is
		// returned when neither exists.
		GroupUser gu = group.getMemberByName(fromJid);
		if (gu != null) {//优先使用群成员的显示昵称
			return DisplayNameUtils.getGroupUserDisplayNameWithoutOrgGroupIgnorRemark(gu);
		}
		//群内未找到，则取用户信息中的昵称
		User from = UserManager.getInstance().getUserInfoByName(fromJid);
		if (from == null) {
			return null;
		}
		return from.getNickName();
	}

	public List<ChatMessage> getNormalSeqMsgsFromDB(String withName, String baseTime, List<ChatMessage> totalResult, String blackboardSwitch, String onlyWatchSomeone, JSONArray msgAttentionArray) {
		// Reads 20 messages older than baseTime and adds them to the front of totalResult. While a
		// batch holds no message with a normal seq, it recurses from the timestamp of the batch's
		// first element. Example: an abnormal batch of 20 followed by a batch containing one
		// normal message leaves 40 in totalResult.
		List<ChatMessage> msgs = MessageManager.getInstance().queryGroupMessageList(withName, baseTime, -20, blackboardSwitch, onlyWatchSomeone, msgAttentionArray);//从baseTime起向前读取20条
		if (msgs != null && msgs.size() != 0) {
			totalResult.addAll(0, msgs);
			try {
				boolean needLoadMore = true;
				for(ChatMessage msg: msgs) {
					if(msg.hasNormalSeqNO()) {
						needLoadMore = false;
						break;
					}
				}
				if(needLoadMore == true) {//本批没有正常序号的消息时继续向前读取
					msgs = getNormalSeqMsgsFromDB(withName, msgs.get(0).getTimestamp(), totalResult, blackboardSwitch, onlyWatchSomeone, msgAttentionArray);
				}
			} catch (Exception e) {
				// A failure during recursion keeps what totalResult already holds.
				e.printStackTrace();
			}
		} else {
			Log.w(TAG, "has no more message-in-read-old");
		}
		// The accumulated list wins; otherwise the last batch is returned, which may be empty or
		// null.
		if(totalResult.size() > 0) return totalResult;
		return msgs;
	}


	@Override
	public void handleRefreshEvent(MessageRefreshEvent refreshEvent) {
		ChatMessage m = refreshEvent.message;
		// A null message reloads the whole conversation from the DB and clears the pool first.
		if (m == null) {//m == null时，刷新整个会话
			Log.i(TAG, "global refresh");
			loadMessageFromDatabase(true);
			return;
		}
		Log.i(TAG, "recv one message in g-chat," + m);
		// Events for other conversations are dropped; getWith() must be non-null.
		if (!m.getWith().equals(chatWith)) {
			Log.w(TAG, "not cur user ignore");
			return;
		}
		if ("hide".equals(m.getStatus())) {
			refreshEvent.hidden = true;
		}
		boolean needReturn = !refreshEvent.hidden && isDoNotDisplayMessage(m);// a hidden message is removed below, not skipped
		if (!shouldHandleMessage(m)) {
			return;
		}
		// Without security mode only plain messages are processed; messages the filters hide are
		// dropped here too.
		if ((!AKeyManager.isSecurity() && !m.getSecurity().equals("plain")) || needReturn) {
			Log.w(TAG, "return ,needreturn:" + needReturn);
			return;
		}
		// Replies to me and unread messages that name me in the at-list are queued as unconfirmed
		// top messages, and the at-hint is refreshed.
		if ("group".equals(m.getChatType()) && "replyMe".equals(m.getReplyInfo())) {//回复我的群消息
			AKCUnConfirmedTopMessageManager.unconfirmedTopMessages.add(m);
			checkAtMessage(false);
		}
		JSONArray np = m.getmBeAtJidsList();//被at的人的列表
		if ("unread".equals(m.getReadStatus()) && np != null && np.size() > 0) {
			User me = UserManager.getInstance().getUserMe();
			for (int i = 0; i < np.size(); i++) {
				if (me.getName().equals(np.get(i))) {
					AKCUnConfirmedTopMessageManager.unconfirmedTopMessages.add(m);
					checkAtMessage(false);//更新at消息提示
				}
			}
		}
		int position = getMessagePosition(m);
		boolean shouldNotifyAdapter = true;
		boolean addOne = false;
		// A message already on screen is replaced at the same position, or removed with a
		// MessageRemoveEvent when it is now hidden.
		if (position != -1) {
			if (refreshEvent.hidden) {
				removeMessage(m);
				EventBus.getDefault().post(new MessageRemoveEvent(m));
				return;//隐藏的消息不再显示
			}
			messagePool.addOneMessage(m);
			messageItems.remove(position);
			messageItems.add(position, createMessageItem(m));
			shouldNotifyAdapter = false;//不是新加入的消息，而是更新原来position的消息显示
		} else {
			if (refreshEvent.needAdd) {
				// In topic mode only messages whose content belongs to the current topic are
				// appended.
				if (topicInfo != null) {
					String t = AKTopic.findTopic(m.getContent());
					if (!topicInfo.topic.equals(t)) {
						Log.w(TAG, "topic mode do not display it");
						return;//话题模式下不显示其他话题的消息
					}
				}

				messagePool.addOneMessage(m);
				messageItems.add(createMessageItem(m));
				addOne = true;
			} else {
				Log.w(TAG, "did not need add into msg pool.");
				shouldNotifyAdapter = false;
			}
		}
		int totalCount = messageView.getAllChildViewsCount();
		int lastPosition = messageView.getLastVisibleItemPosition();
		// Scrolls up only when the view is within two rows of the bottom and a row was added.
		// Example: 50 rows with row 48 last visible gives a difference of 2, so the list is pushed
		// up.
		if (totalCount - lastPosition <= 2 && shouldNotifyAdapter) {
			Log.i(TAG, "push list total count:" + totalCount + ",last p:" + lastPosition);
			pushUpChatRecord();
		}
		RedPacketManager.newInstance().updateRedPacketStatusByTipsAsync(m);
		// An in-place update at position 0 falls through to a full notifyDataChanged, since addOne
		// is false in that case.
		if (position > 0) {//只更新了一个item
			messageView.notifyItemChanged(position);
		} else {
			if (addOne) {
				messageView.notifyItemAdded(messageItems.size() - 1);
			} else {
				messageView.notifyDataChanged();
			}
		}
	}

	@Override
	public void handleSessionRemoteDestroy(Object remoteDestroyEvent) {
		SessionDestroyEvent destroy = (SessionDestroyEvent) remoteDestroyEvent;
		Log.i(TAG, "group remote destroy:" + destroy.simpleName + ",src:" + destroy.src);
		if (group == null) {
			Log.w(TAG, "group is null group remote destroy excp");
			return;
		}
		// Only an event for this group's simple name is acted on; messages from the given source
		// are removed and the pool is redisplayed.
		if (group.getSimpleName().equals(destroy.simpleName)) {
			Log.i(TAG, "before remove src ,size:" + messageItems.size());
			removeMessageBySrc(destroy.src);
			displayAllMessageInPool();
			Log.i(TAG, "after remove src ,size:" + messageItems.size());
			pushUpChatRecord();
		}
	}

	@Override
	public void handleSyncAllFinishEvent() {
		//同步完毕后，移除已不在本群的成员的消息并刷新
		if (group == null) {
			Log.w(TAG, "mgroup is null handle what? just stop");
			return;
		}
		// Each distinct sender name in the pool is checked once against the group's member list.
		SparseArray<String> hashes = getMemberNameHashes();
		if (hashes != null) {
			for (int i = 0; i < hashes.size(); i++) {
				String mname = hashes.get(hashes.keyAt(i));
				if (!group.isMemberInGroup(mname)) {
					Log.w(TAG, "member:" + mname + " does not exist in group:" + group.getName());
					// Messages are removed by jid, rebuilt from the bare name.
					removeMessageBySrc(StringUtils.getJidByName(mname));
				}
			}
		} else {
			Log.w(TAG, "no body say any words");
		}
		messageView.refreshTitle();
		displayAllMessageInPool();
	}

	@Override
	public boolean isDoNotDisplayMessage(ChatMessage msg) {
		if (msg == null) return true;

		// The three filters below can only add hiding to the base result. Special attention hides
		// my own messages and those from senders outside the attention list, compared by the part
		// before "@". Only-watch compares the full sender value. Attention mode hides any message
		// not marked "attention".
		boolean doNotDisplay = super.isDoNotDisplayMessage(msg);

		//特别关注模式下不显示自己的消息及不在关注列表中的成员的消息
		if("spec_attn_on".equals(specialAttentionSwitch)) {
			doNotDisplay = (AccountManager.getInstance().getUsername().equals(msg.getFrom().split("@")[0])
				|| !group.getmAttentionList().contains(msg.getFrom().split("@")[0])) || doNotDisplay;
		}
		if(onlyWatchSomebody != null && !onlyWatchSomebody.equals(msg.getFrom())) {//仅看某人时不显示其他人的消息
			doNotDisplay = true;
		}
		if("attention".equals(blackboardSwitch)) {//群公告模式下只显示attention消息
			doNotDisplay = !"attention".equals(msg.getmAttention()) || doNotDisplay;
		}
		return doNotDisplay;
	}

	@Override
	public void loadMessageFromDatabase(boolean clearAllOldDataInPool) {
		// Reloads without a remote preload.
		loadMessageFromDatabase(clearAllOldDataInPool, false);
	}

	@Override
	public void loadOneNewerPage(ChatMessage maxPositionMsg, ChatMessage message) {

		// In non-security mode or topic mode nothing loads and the loading state is left
		// untouched.
		if (!AKeyManager.isSecurity()) {
			Log.w(TAG, "not sec mode forbidden load msg");
			return;
		}
		if (topicInfo != null) {
			Log.w(TAG, "topic mode do not load newer");
			return;
		}
		// Disposing any running page loader ends its loading state through its dispose override
		// before the new observer is created.
		cancelPageLoader();
		newerPageObserver = new BaseObserver<List<ChatMessage>>() {
			@Override
			public void dispose() {
				super.dispose();
				finishLoading();//不再loading
			}

			@Override
			public void onComplete() {
				Log.w(TAG, "load newer page message complete");
				finishLoading();//不再loading
			}

			@Override
			public void onError(Throwable e) {
				Log.w(TAG, "load newer page message error");
				AkeyChatUtils.logException(e);
				finishLoading();//不再loading
			}

			@Override
			public void onNext(List<ChatMessage> oneBatch) {
				if (oneBatch != null && oneBatch.size() > 0) {
					int messageItemIndex = messageView.getFirstVisibleItemPosition();
					int topOffset = messageView.firstMessageItemFromTop();
					// The first visible row object is remembered so the view can return to it
					// after the append shifts positions; indexOf finds its new index.
					Object allPointer = messageItems.get(messageItemIndex);//加载前第一个可见的条目
					int itemSize = getItemCountBeforeLoad();
					appendMessageItems(oneBatch);
					messageView.notifyDataChanged();

					// Repositioning is done only when items existed before the load.
					if (itemSize > 0) {//加载后定位回原来第一个可见的条目
						messageItemIndex = messageItems.indexOf(allPointer);
						messageView.positioningForAfterLoadOnePage(messageItemIndex, topOffset);
					}
					recordSeqRange(oneBatch.get(0).getmSeqNO(), oneBatch.get(oneBatch.size() - 1).getmSeqNO());
				} else {
					Log.w(TAG, "no more message in db for loading newer");
				}

				// The optional target is jumped to after the batch, whether or not any rows were
				// added.
				if (message != null) {
					jumpToMessage(message, false);
				}
			}
		};
		// loadNewerPage emits at most one list, always followed by completion.
		Observable.<List<ChatMessage>>create(emitter -> loadNewerPage(maxPositionMsg, emitter))
			.subscribeOn(Schedulers.io())//message loading in a secondary thread
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(newerPageObserver);
	}

	@Override
	public void loadOneOlderPage(ChatMessage mintimeMsg, ChatMessage message, boolean pullOld) {

		if (!AKeyManager.isSecurity()) {
			Log.w(TAG, "not sec mode forbidden load msg");
			return;
		}
		if (topicInfo != null) {
			Log.w(TAG, "topic mode do not load older");
			return;
		}
		cancelPageLoader();//取消之前的加载任务

		// Same loader pattern as loadOneNewerPage, but rows are prepended and the payload carries
		// a DB-or-server flag.
		olderPageObserver = new BaseObserver<Object[]>() {
			@Override
			public void dispose() {
				super.dispose();
				finishLoading();//不再loading
			}

			@Override
			public void onComplete() {
				Log.w(TAG, "load older page message complete");
				finishLoading();//不再loading
			}

			@Override
			public void onError(Throwable e) {
				finishLoading();//不再loading
				Log.w(TAG, "load older page message error");
				AkeyChatUtils.logException(e);
			}

			@Override
			public void onNext(Object[] objects) {
				List chatMessages = (List) objects[0];
				if (chatMessages != null && chatMessages.size() > 0) {
					int messageItemIndex = messageView.getFirstVisibleItemPosition();
					int topOffset = messageView.firstMessageItemFromTop();

					// beforeLoadOlder must run before the prepend.
					beforeLoadOlder();
					int size = prependMessageItems(chatMessages);
					if (size > 0) {//加载后定位回原来第一个可见的条目
						// Prepending shifts the old first visible row down by the number added.
						// Example: row 3 with 20 rows prepended becomes 23, clamped to the list
						// size.
						messageItemIndex = Math.min(messageItems.size(), messageItemIndex + size);
						messageView.positioningForAfterLoadOnePage(messageItemIndex, topOffset);
					}
					if (!((Boolean) objects[1])) {//来自本地DB时记录序号范围
						recordSeqRange(((ChatMessage) chatMessages.get(0)).getmSeqNO(), ((ChatMessage) chatMessages.get(chatMessages.size() - 1)).getmSeqNO());
					}
				} else {
					// An empty page, including an empty server answer, marks the end of the
					// history.
					onNoMoreMessages();
					Log.w(TAG, "no more message in db for loading older");
				}

				if (message != null) {
					Log.i(TAG, "start jump to target message:" + message.getUniqueId());
					jumpToMessage(message, false);
				}
			}
		};
		Observable.<Object[]>create(emitter -> loadOlderPage(mintimeMsg, pullOld, emitter))
			.subscribeOn(Schedulers.io())//message loading in a secondary thread
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(olderPageObserver);
	}

	@Override
	public void loadOneOlderPageFromServer(long startSeq) {

		if (!AKeyManager.isSecurity()) {
			Log.w(TAG, "not sec mode forbidden load msg");
			return;
		}
		if (topicInfo != null) {
			Log.w(TAG, "topic mode do not load older");
			return;
		}

		cancelPageLoader();
		olderPageObserver = new BaseObserver<Object[]>() {
			@Override
			public void dispose() {
				super.dispose();
				finishLoading();//不再loading
			}

			@Override
			public void onComplete() {
				Log.w(TAG, "load older page message complete");
				finishLoading();//不再loading
			}

			@Override
			public void onError(Throwable e) {
				Log.w(TAG, "load older page message error");
				AkeyChatUtils.logException(e);
				finishLoading();//不再loading
			}

			@Override
			public void onNext(Object[] objects) {
				List chatMessages = (List) objects[0];
				if (chatMessages != null && chatMessages.size() > 0) {
					int offset = messageView.firstMessageItemFromTop();
					int currentFirstVisibleItem = messageView.getFirstVisibleItemPosition();
					ChatMessageItem cacheFirstItem = null;//加载前第一个可见的条目

					// Row 0 is never cached, so the adjustment below only applies when the view
					// was scrolled past the first row.
					if (currentFirstVisibleItem > 0 && messageItems != null && currentFirstVisibleItem < messageItems.size()) {
						cacheFirstItem = messageItems.get(currentFirstVisibleItem);
					}

					int index = insertOlderMessagesAndGetIndex(chatMessages);
					if (cacheFirstItem != null) {
						int i = messageItems.indexOf(cacheFirstItem);
						Log.i(TAG, "firstVisibleItemPosition is " + currentFirstVisibleItem + ",scrollIndex is " + index + ", i is " + i);
						// If the remembered row now lies after the returned index, the view is
						// placed one row above it. Example: index 5 with the cached row now at 25
						// gives 24.
						if (index < i) {
							index = i - 1;
						}
					}
					messageView.positioningForAfterLoadOnePage(index, offset);
					if (!((Boolean) objects[1])) {
						recordSeqRange(((ChatMessage) chatMessages.get(0)).getmSeqNO(), ((ChatMessage) chatMessages.get(chatMessages.size() - 1)).getmSeqNO());
					}
				} else {
					Log.w(TAG, "no more message in db for loading older");
				}
			}
		};

		// Loading state, refresh spinner and frozen layout are set before the pull starts on the
		// io thread.
		setIsLoading(true);
		messageView.getPullRefreshLayout().setRefreshing(true);
		messageView.getRecyclerView().setLayoutFrozen(true);

		Observable.<Object[]>create(emitter -> pullOlderPageFromServer(startSeq, emitter)).subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread()).subscribe(olderPageObserver);
	}

	public void modifyAttentionMsg(long seq, String chatWith, boolean cancelTop) {
		if (messageItems == null) {
			Log.w(TAG, "items is null do not update msg(att):" + seq);
			return;
		}
		Log.i("TOP MESSAGE", "b modify");
		// The at-hint is refreshed first, since toggling an attention flag can change which
		// message it shows.
		checkAtMessage(true);

		// Only the first row matching both seq and chatWith is changed. In attention mode a
		// cancelled message is removed from view; otherwise the row's attention UI is updated.
		if (cancelTop || !isAttentionMode()) {//取消置顶或非群公告模式
			int size = messageItems.size();
			for (int i = 0; i < size; i++) {
				Object m = messageItems.get(i).getValue();
				if (m instanceof ChatMessage) {
					ChatMessage mtop = (ChatMessage) m;
					if (mtop.getmSeqNO() == seq && mtop.getWith().equals(chatWith)) {
						if (cancelTop) {
							mtop.setmAttention(StringUtils.getEmptyString());
						} else {
							mtop.setmAttention("attention");
						}
						if(isAttentionMode()) {
							if(cancelTop) {
								removeMessage(mtop);
							}
							return;
						}
						atHintView.updateUIAttentionAfterModifiedIt(i);
						return;
					}
				}
			}
		} else {//群公告模式下置顶时，从DB查出该消息加入聊天界面
			// In attention mode a newly marked message may not be on screen yet, so it is read
			// from the DB and added to the chat view.
			MessageManager.getInstance().queryMessageFromDBByWithAndSeq(chatWith, seq).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<ChatMessage>() {
				@Override
				public void onNext(ChatMessage chatMessage) {
					addOneMessageIntoChatView(chatMessage);
				}
			});
		}
	}

	@Override
	public boolean needShowEncryption() {
		// Encryption is shown only when a group is set and security mode is on.
		return group != null ? AKeyManager.isSecurity() : false;
	}

	@Override
	public List<ChatMessage> readNewerPageMessageFromDB(String with, String time) {
		String mBlackboardSwitch = blackboardSwitch;
		String mOnlyWatchSomeone=onlyWatchSomebody;
		JSONArray msgAttentionArray = null;
		// Attention mode returns null, so loadNewerPage skips the DB and asks the attention query
		// instead.
		if (isAttentionMode()) {
			return null;
		}
		if ("spec_attn_on".equals(specialAttentionSwitch)) {
			msgAttentionArray = group.getmAttentionList();
		}
		// A positive count of 20 reads forward from time, applying the only-watch and
		// attention-list filters.
		List<ChatMessage> msgs = MessageManager.getInstance().queryGroupMessageList(with, time, 20, mBlackboardSwitch, mOnlyWatchSomeone, msgAttentionArray);
		if (msgs == null || msgs.size() == 0) {
			Log.w(TAG, "has no more message-in-read-new");
		}
		return msgs;
	}

	@Override
	public List<ChatMessage> readOlderPageMessageFromDB(String with, String time) {
		String mBlackboardSwitch = blackboardSwitch;//群公告开关
		String mOnlyWatchSomeone=onlyWatchSomebody;//仅看某人
		JSONArray msgAttentionArray = null;
		// Outside attention mode the result is never null, only possibly empty, because msgs is
		// filled in place by getNormalSeqMsgsFromDB.
		if (isAttentionMode()) {
			return null;
		}
		if ("spec_attn_on".equals(specialAttentionSwitch)) {//特别关注
			msgAttentionArray = group.getmAttentionList();
		}
		List<ChatMessage> msgs = new ArrayList<>();
		getNormalSeqMsgsFromDB(with,time,msgs,mBlackboardSwitch,mOnlyWatchSomeone,msgAttentionArray);
		return msgs;
	}

	@Override
	public void removeMessage(ChatMessage msg) {
		super.removeMessage(msg);
		// Also removes the message from the unconfirmed top messages, keyed by conversation and
		// seq, and refreshes the at-hint.
		AKCUnConfirmedTopMessageManager.unconfirmedTopMessages.remove(msg.getWith(), Arrays.asList(msg.getmSeqNO()));
		checkAtMessage(false);
	}

	@Override
	public boolean sessionInfoIsNullAllowPullMsg() {
		// Attention mode may pull without session info, since its queries need only chatWith.
		return isAttentionMode() || super.sessionInfoIsNullAllowPullMsg();
	}

	public void setOnlyWatchSomebody(String mOnlyWatchSomebody) {
		// Takes effect on the next load or display check; nothing reloads here.
		this.onlyWatchSomebody = mOnlyWatchSomebody;
	}

	public void setmBlackboardSwitch(String mBlackboardSwitch) {
		this.blackboardSwitch = mBlackboardSwitch;
	}

	public void setmSpecialAttentionSwitch(String mSpecialAttentionSwitch) {
		this.specialAttentionSwitch = mSpecialAttentionSwitch;
	}

	@Override
	protected boolean ignoreLostMsgSeqRange() {
		// Any active filter loads a subset of seqs, so gaps are expected and must not be treated
		// as lost messages.
		if("spec_attn_on".equals(specialAttentionSwitch)) {//仅加载被关注的消息，序号必然不连续
			Log.i(TAG, "ignoreLostMsgSeqRange when in SPECIAL_ATTENTION_ON");
			return true;
		}
		if(!TextUtils.isEmpty(onlyWatchSomebody)) {
			Log.w(TAG, "ignoreLostMsgSeqRange when only watch some guys");
			return true;
		}
		if("attention".equals(blackboardSwitch)) {
			Log.i(TAG, "ignoreLostMsgSeqRange when in blackBoardMode");
			return true;
		}
		return false;
	}

	@Override
	public void loadMessageFromDatabase(boolean clearAllOldDataInPool, boolean preloadRemote) {

		// Notices are cleared even when the security check below returns early.
		AKApplication.clearAllNotices();//清除所有通知

		if (!AKeyManager.isSecurity()) {
			Log.w(TAG, "not security mode");
			showNotSecurityHint();
			return;
		}
		// The pool is cleared before the query, so this method always rebuilds the list from
		// scratch.
		messagePool.clear();
		String mBlackboardSwitch = blackboardSwitch;//群公告开关
		String mOnlyWatchSomeone=onlyWatchSomebody;//仅看TA开关
		JSONArray onlyWatchAttentionMsg = null;//特别关注列表
		if ("spec_attn_on".equals(specialAttentionSwitch)) {
			onlyWatchAttentionMsg = group.getmAttentionList();
		}
		Observable<List<ChatMessage>> observable = null;// query from database
		if (topicInfo == null) {//非话题模式
			// Attention mode reads 20 backward from the session's last seq (0 without a session);
			// the normal view reads up to 100 with the filters; topic mode reads the topic list.
			if ("attention".equals(mBlackboardSwitch)) {
				AKSessionBean sessionBean = SessionManager.getInstance().getAKSession(chatWith);
				long b = 0;
				if (sessionBean != null) {
					b = sessionBean.getLastMessageSeqNo();
				} else {
					Log.w(TAG, "akb is null load attention msg ");
				}
				observable = MessageManager.getInstance().queryGroupAttentionMessageWithRX(chatWith, b, -20);//从最新序号起向前读取20条
			} else {
				observable = MessageManager.getInstance().queryGroupMessageListWithRx(chatWith, 0, 100, mBlackboardSwitch, mOnlyWatchSomeone, onlyWatchAttentionMsg);//最多100条
			}
		} else {//话题模式
			observable = MessageManager.getInstance().queryTopicListWithRx(chatWith, topicInfo.topic);
		}
		// Thread hops: items are rebuilt on the main thread, red packet, post-load, status and
		// server-pull steps run on io, positioning and transform go back to main, and the delayed
		// topic hint runs on io before the final main-thread observer.
		observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
			.map(this::resetItemsFromDb)
			.observeOn(Schedulers.io()).map(GroupChatRecordPresenterImpl::handleRedPacketStatus)
			.observeOn(Schedulers.io()).map(this::handleLoadedMessages)
				.map(this::handleStatusAfterDb)
				.flatMap(this::pullMessagesFromServer)
				.observeOn(AndroidSchedulers.mainThread()).map(this::onMessagesLoaded).map(this::transformThreadMessage)
				.observeOn(Schedulers.io()).flatMap(this::emitTopMessageHint)
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<String>() {
			@Override
			public void onComplete() {
				setIsLoading(false);
				Log.i(TAG, "load msg observable completed");
				// Fewer than 20 pooled messages after the load means there is no older page to
				// offer.
				if (messagePool.size() < 20) {//不足一页时表示没有更多消息
					onNoMoreMessages();
				}
			}

			@Override
			public void onError(Throwable e) {
				AkeyChatUtils.logException(e);
				setIsLoading(false);
			}

			@Override
			public void onNext(String pUid) {
				setIsLoading(false);
				Log.i(TAG, "check thread-jump-to-msg:" + Thread.currentThread().getName() + ",pUid:" + pUid);
				// Receives the pending topic uid from emitTopMessageHint, only when one was set.
				jumpToMessage(pUid);
			}
		});
	}
}
