/*
 * Turns the chat's item list into three kinds of rows built in code: centred hints, received rows
 * with the avatar first, and sent rows with the avatar last. Binding a message row sets the avatar
 * and sender line and replaces the content container's views with one body chosen by type in
 * contentView. A failure mark or a receipt state is then placed in front of that body. Clicks are
 * handled by the listeners the screen installs through the setters, and tapped views carry their
 * ChatMessage as tag so a shared listener knows which message it got. The item list is the
 * screen's own, so the screen must notify this adapter after changing it.
 */
package ak.im.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ak.im.R;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.modules.redpacket.RedPacketMessageBody;
import ak.im.modules.redpacket.RedPacketTipsBody;
import ak.im.module.User;
import ak.im.sdk.manager.ImageLoader;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ActivityBaseApi;
import ak.im.ui.activity.VoteInfoActivity;
import ak.im.utils.FileUtil;
import ak.im.utils.StringUtils;
import app.redpacket.ReceiveRedPacketDialog;
import kotlin.Unit;

/**
 * The rows of a chat: received messages on the left with the sender's avatar, sent ones on the
 * right with the state their receipts set, hints and tips (a red packet's: who took whose)
 * centred. Each kind of content hands its clicks to the listener the chat screen set for it;
 * clicked views carry their ChatMessage as tag (article rows carry the article, their parent the
 * message; a red packet opens its dialog, a group vote its VoteInfoActivity; an approval notice,
 * {"workflow_id", "details": {field id: value}}, shows its form as rows of ApprovalDetailsAdapter)
 * and avatars carry their User under tag key {@link #TAG_USER}. A text that is one web link has
 * the app server read its page, once, and then shows the page as an article row.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.Holder> {
    /**
     * This is the key for the avatar's keyed tag, which holds the User. The plain tag on the same
     * view holds the message.
     */
    public static final int TAG_USER = -835572091;
    /**
     * Hints have no avatar. Sent and received rows differ only in which side the avatar and
     * bubbles sit on.
     */
    private static final int TYPE_HINT = 0;
    private static final int TYPE_RECV = 1;
    private static final int TYPE_SEND = 2;

    private final ActivityBaseApi base;
    private final Context context;
    private final List<ChatMessageItem> items;
    private final String chatType;
    private final Group group;
    /**
     * contentView compares this id with each audio message's unique id to pick the playing label.
     */
    private String clickAudioMessageId;

    /**
     * Every listener is read when a row is bound. Setting one later affects only rows bound after
     * that, unless the screen redraws.
     */
    private View.OnClickListener leftAvatarClickListener;
    private View.OnClickListener rightAvatarClickListener;
    private View.OnLongClickListener refHeadLongClickListener;
    private View.OnLongClickListener messageContentLongClickListener;
    private View.OnClickListener sentFailedClickListener;
    private View.OnClickListener leftAudioClickListener;
    private View.OnClickListener rightAudioClickListener;
    private View.OnClickListener fileClickListener;
    private View.OnClickListener imageClickListener;
    private View.OnClickListener videoClickListener;
    private View.OnClickListener rightBurnClickListener;
    private View.OnClickListener leftBurnClickListener;
    private View.OnClickListener callClickListener;
    private View.OnClickListener cardClickListener;
    private View.OnClickListener shareWebClickListener;
    private View.OnClickListener articleClickListener;
    /** Messages whose link the app server was asked to read (once each). */
    private final Set<String> parsedLinkIds = new HashSet<>();

    /** {@code list} is the chat's message list this adapter fills (kept by the screen). */
    public ChatMessageAdapter(ActivityBaseApi base, List<ChatMessageItem> items, String chatType, Group group, RecyclerView list) {
        this.base = base;
        this.context = base.getContext();
        this.items = items;
        this.chatType = chatType;
        this.group = group;
    }

    /** Unique id of the audio message being played, or null. */
    public String getClickAudioMessageId() {
        return clickAudioMessageId;
    }

    public void setClickAudioMessageId(String uniqueId) {
        clickAudioMessageId = uniqueId;
        // All rows are redrawn so that both the previously playing message and the new one update
        // their label.
        notifyDataSetChanged();
    }

    public void setLeftAvatarClickListener(View.OnClickListener l) {
        leftAvatarClickListener = l;
    }

    public void setRightAvatarClickListener(View.OnClickListener l) {
        rightAvatarClickListener = l;
    }

    public void setmRefHeadLongClickListener(View.OnLongClickListener l) {
        refHeadLongClickListener = l;
    }

    public void setMessageContentLongClickListener(View.OnLongClickListener l) {
        messageContentLongClickListener = l;
    }

    public void setSentFailedClickListener(View.OnClickListener l) {
        sentFailedClickListener = l;
    }

    public void setLeftAudioClickListener(View.OnClickListener l) {
        leftAudioClickListener = l;
    }

    public void setRightAudioClickListener(View.OnClickListener l) {
        rightAudioClickListener = l;
    }

    public void setFileClickListener(View.OnClickListener l) {
        fileClickListener = l;
    }

    public void setImageClickListener(View.OnClickListener l) {
        imageClickListener = l;
    }

    public void setVideoClickListener(View.OnClickListener l) {
        videoClickListener = l;
    }

    public void setRightBurnClickListener(View.OnClickListener l) {
        rightBurnClickListener = l;
    }

    public void setLeftBurnClickListener(View.OnClickListener l) {
        leftBurnClickListener = l;
    }

    public void setmCallClickListener(View.OnClickListener l) {
        callClickListener = l;
    }

    public void setCardClickListener(View.OnClickListener l) {
        cardClickListener = l;
    }

    public void setShareWebClickListener(View.OnClickListener l) {
        shareWebClickListener = l;
    }

    public void setArticleClickListener(View.OnClickListener l) {
        articleClickListener = l;
    }

    /** The messages shown, oldest first. */
    public List<ChatMessage> getMessages() {
        // Non-message items such as the history hint are skipped, and the order follows the item
        // list.
        List<ChatMessage> messages = new ArrayList<>();
        for (ChatMessageItem item : items) {
            if (item.getValue() instanceof ChatMessage) messages.add((ChatMessage) item.getValue());
        }
        return messages;
    }

    /** The oldest message shown (the list's first message row), or null. */
    public ChatMessage getFirstMessage() {
        for (ChatMessageItem item : items) {
            if (item.getValue() instanceof ChatMessage) return (ChatMessage) item.getValue();
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Non-message items and messages of type tips or tips_redpocket become hints. Any other
        // message counts as sent only when its direction is send_message, so an unknown direction
        // counts as received.
        Object value = items.get(position).getValue();
        if (!(value instanceof ChatMessage) || "tips".equals(((ChatMessage) value).getType())
                || "tips_redpocket".equals(((ChatMessage) value).getType())) return TYPE_HINT;
        return "send_message".equals(((ChatMessage) value).getDir()) ? TYPE_SEND : TYPE_RECV;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // All spacing derives from 8 dp: 8 dp at the sides and 4 dp at the top and bottom.
        int pad = dp(8);
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setPadding(pad, pad / 2, pad, pad / 2);
        if (viewType == TYPE_HINT) {
            row.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView hint = new TextView(context);
            hint.setTextColor(Color.GRAY);
            hint.setTextSize(12);
            row.addView(hint);
            // A hint holder leaves avatar, sender and content null. onBindViewHolder tells the
            // kinds apart by whether hint is set.
            return new Holder(row, null, null, null, hint);
        }
        boolean send = viewType == TYPE_SEND;
        row.setGravity(send ? Gravity.END | Gravity.TOP : Gravity.START | Gravity.TOP);
        ImageView avatar = new ImageView(context);
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(dp(40), dp(40));
        LinearLayout bubbleColumn = new LinearLayout(context);
        bubbleColumn.setOrientation(LinearLayout.VERTICAL);
        bubbleColumn.setGravity(send ? Gravity.END : Gravity.START);
        bubbleColumn.setPadding(pad, 0, pad, 0);
        TextView sender = new TextView(context);
        sender.setTextSize(12);
        sender.setTextColor(Color.GRAY);
        LinearLayout content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER_VERTICAL);
        bubbleColumn.addView(sender);
        bubbleColumn.addView(content);
        // Zero width with weight 1 lets the column take all the space beside the 40 dp avatar. The
        // column's gravity then pushes the bubbles toward the avatar's side.
        LinearLayout.LayoutParams columnLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        // Sent rows add the avatar last so that it sits at the right edge.
        if (send) {
            row.addView(bubbleColumn, columnLp);
            row.addView(avatar, avatarLp);
        } else {
            row.addView(avatar, avatarLp);
            row.addView(bubbleColumn, columnLp);
        }
        return new Holder(row, avatar, sender, content, null);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Object value = items.get(position).getValue();
        if (holder.hint != null) {
            // A red packet tip names the receiver first and then the creator. A plain tip message
            // shows its content, and a non-message item shows the history hint.
            RedPacketTipsBody tips = value instanceof ChatMessage ? ((ChatMessage) value).getRedPacketTipsBody() : null;
            holder.hint.setText(tips != null ? context.getString(R.string.ui_chat_red_packet_tips, tips.getReciver(), tips.getCreater())
                    : value instanceof ChatMessage ? ((ChatMessage) value).getContent()
                    : context.getString(R.string.ui_chat_history_hint));
            return;
        }
        ChatMessage message = (ChatMessage) value;
        boolean send = "send_message".equals(message.getDir());
        // The tag is set on every bind because rows are recycled between messages.
        holder.itemView.setTag(message);
        bindAvatar(holder, message, send);
        // The container is cleared first because a recycled row still holds the previous message's
        // body and marks.
        holder.content.removeAllViews();
        holder.content.addView(contentView(message, send));
        // The failure mark is inserted at index 0, before the body, so it sits on the bubble's
        // left in a right-aligned row.
        if (send && "error".equals(message.getStatus())) {
            TextView failed = new TextView(context);
            failed.setText("!");
            failed.setTextColor(Color.RED);
            failed.setPadding(dp(6), 0, dp(6), 0);
            failed.setTag(message);
            failed.setOnClickListener(sentFailedClickListener);
            holder.content.addView(failed, 0);
        }
        // a sent message's state as the receipts set it: delivered, read, burnt
        String readStatus = send ? message.getReadStatus() : null;
        // Only sent messages get a state, and read statuses other than the three known ones show
        // nothing. When a failed message also has a state, the state goes in at index 0 last,
        // giving the order state, mark, body.
        int state = "peer_received".equals(readStatus) ? R.string.msg_status_delivered : "peer_read".equals(readStatus)
                ? R.string.msg_status_read : "peer_destroyed".equals(readStatus) ? R.string.msg_status_burnt : 0;
        if (state != 0) {
            TextView status = new TextView(context);
            status.setText(state);
            status.setTextSize(12);
            status.setTextColor(Color.GRAY);
            status.setPadding(dp(6), 0, dp(6), 0);
            holder.content.addView(status, 0);
        }
    }

    private void bindAvatar(Holder holder, ChatMessage message, boolean send) {
        // A sent row uses the user's own profile, and a received row looks the sender up among
        // contacts. An unknown sender gets the default picture and no click listener.
        User user = send ? UserManager.getInstance().getUserMe()
                : UserManager.getInstance().getUserIncontacters(message.getFrom());
        if (user != null) {
            ImageLoader.getInstance().displayUserAvatar(user, holder.avatar);
        } else {
            holder.avatar.setImageResource(R.drawable.ic_default_bot);
        }
        // The keyed tag and the plain tag are separate slots, so the view carries both the User
        // (null for an unknown sender) and the message.
        holder.avatar.setTag(TAG_USER, user);
        holder.avatar.setTag(message);
        holder.avatar.setOnClickListener(user == null ? null : send ? rightAvatarClickListener : leftAvatarClickListener);
        // Only received rows react to a long press on the avatar.
        holder.avatar.setOnLongClickListener(send ? null : refHeadLongClickListener);
        // The sender line appears in group chats, whether recognised by a group object or by the
        // chat type, and only on received rows.
        boolean showSender = (group != null || "group".equals(chatType)) && !send;
        holder.sender.setVisibility(showSender ? View.VISIBLE : View.GONE);
        if (showSender) {
            // An unknown sender falls back to the raw from value.
            holder.sender.setText(user != null ? user.getDisplayName() : message.getFrom());
        }
    }

    /** The body of one message, by its type. */
    private View contentView(ChatMessage message, boolean send) {
        String type = message.getType();
        Attachment att = message.getAttachment();
        // A received burn-after-read message shows a placeholder instead of its content, whatever
        // its type. A sent one is drawn normally below.
        if ("burn_after_read".equals(message.getDestroy()) && !send) {
            return clickableText(context.getString(R.string.ui_chat_burn_message), message, leftBurnClickListener);
        }
        if ("image".equals(type)) {
            ImageView image = new ImageView(context);
            image.setAdjustViewBounds(true);
            image.setMaxWidth(dp(160));
            image.setMaxHeight(dp(200));
            // The thumbnail is used when its path is valid, otherwise the source path, which is
            // checked again below. With no attachment or no valid path a generic image icon is
            // shown.
            String path = att == null ? null : FileUtil.checkPathValid(att.getThumbUri()) ? att.getThumbUri() : att.getSrcUri();
            if (path != null && FileUtil.checkPathValid(path)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decoding at half the width and height cuts the pixels to a quarter before the
                // 160 by 200 dp limits scale the image.
                options.inSampleSize = 2;
                image.setImageBitmap(BitmapFactory.decodeFile(path, options));
            } else {
                image.setImageResource(R.drawable.ic_tool_image);
            }
            image.setTag(message);
            // A sent burn-after-read image goes to the burn listener instead of the image
            // listener.
            image.setOnClickListener(send && "burn_after_read".equals(message.getDestroy()) ? rightBurnClickListener : imageClickListener);
            image.setOnLongClickListener(messageContentLongClickListener);
            return image;
        }
        if ("audio".equals(type)) {
            // Only the message whose unique id matches the one set through setClickAudioMessageId
            // shows the playing label.
            boolean playing = message.getUniqueId() != null && message.getUniqueId().equals(clickAudioMessageId);
            // With no attachment the label shows 0 seconds.
            int seconds = att == null ? 0 : att.getAudioLength();
            String text = context.getString(playing ? R.string.ui_chat_audio_playing : R.string.ui_chat_audio, seconds);
            return clickableText(text, message, send ? rightAudioClickListener : leftAudioClickListener);
        }
        if ("video".equals(type)) {
            return clickableText(context.getString(R.string.ui_chat_video), message, videoClickListener);
        }
        if ("file".equals(type)) {
            // With no attachment the file name shown is empty.
            String name = att == null ? "" : att.getFilename();
            return clickableText(context.getString(R.string.ui_chat_file, name), message, fileClickListener);
        }
        // The three call types share one label and one listener.
        if ("call".equals(type) || "sip_call".equals(type) || "ak_call".equals(type)) {
            return clickableText(context.getString(R.string.ui_chat_call), message, callClickListener);
        }
        if ("card".equals(type)) {
            // Cards and shared web pages show the message text as it is; only their listeners
            // differ.
            return clickableText(message.getContent(), message, cardClickListener);
        }
        if ("webpage".equals(type)) {
            return clickableText(message.getContent(), message, shareWebClickListener);
        }
        // An articles message without article info falls through to the later checks and ends up
        // as plain text.
        List<IMMessage.ArticleMsgInfo> infos = "articles".equals(type) ? message.getArticlesInfo() : null;
        if (infos != null && !infos.isEmpty()) {
            // The layout is inflated without a parent, and the content container supplies its
            // layout params when it is added.
            ArticleMultiView articles = (ArticleMultiView) LayoutInflater.from(context).inflate(R.layout.chat_articles_bubble, null, false);
            articles.setArticleClickListener(articleClickListener);
            articles.setArticleLongClickListener(messageContentLongClickListener);
            articles.inflateArticles(message);
            return articles;
        }
        RedPacketMessageBody redPacket = "redpocket".equals(type) ? message.getRedPacketMessageBody() : null;
        if (redPacket != null) {
            // Both opened and finished count as opened for the label.
            boolean opened = "opened".equals(redPacket.getStatus()) || "finished".equals(redPacket.getStatus());
            String text = context.getString(opened ? R.string.ui_chat_red_packet_opened : R.string.ui_chat_red_packet, redPacket.getTitle());
            // The dialog's callback marks this packet opened and redraws every row, so the label
            // changes without reloading the chat. The callback returns Unit.INSTANCE because it is
            // a Kotlin function type.
            return clickableText(text, message, v -> ReceiveRedPacketDialog.newInstance(base, group, redPacket, () -> {
                redPacket.setStatus("opened");
                notifyDataSetChanged();
                return Unit.INSTANCE;
            }));
        }
        JSONObject vote = "muc_vote".equals(type) ? message.getVoteInfo() : null;
        if (vote != null) {
            // The vote id comes from the JSON field muc_vote_id and the group name from the chat's
            // with address. No other extras are sent.
            return clickableText(context.getString(R.string.ui_chat_vote, vote.getString("subject")), message, v -> context.startActivity(
                    new Intent(context, VoteInfoActivity.class).putExtra("vote_id", vote.getLongValue("muc_vote_id"))
                            .putExtra("aim_group", StringUtils.getUserNameByJid(message.getWith()))));
        }
        JSONObject approval = "notification".equals(type) ? message.getApprovalNoticeInfo() : null;
        // A notification without workflow_id is not treated as an approval and falls through to
        // the later checks.
        if (approval != null && approval.containsKey("workflow_id")) {
            RecyclerView details = new RecyclerView(context);
            details.setLayoutManager(new LinearLayoutManager(context));
            // The details object is turned back into JSON text and parsed by Gson as a plain
            // Object. For a JSON object that yields a LinkedTreeMap of field id to value, which
            // the adapter receives with the workflow id.
            details.setAdapter(new ApprovalDetailsAdapter(context, (LinkedTreeMap) new Gson().fromJson(
                    String.valueOf(approval.getJSONObject("details")), Object.class), approval.getString("workflow_id")));
            return details;
        }
        // This check comes after all the typed bodies above. From here on, any message whose
        // attachment holds a parsed page shows as an article.
        if (ChatMessage.isArticle(att)) {
            // a link's page as the app server read it: picture and title, its description and the link below
            ArticleMultiView article = (ArticleMultiView) LayoutInflater.from(context).inflate(R.layout.chat_articles_bubble, null, false);
            article.setTag(message);
            // The layout's first child is reused as the single article entry. It and the outer
            // view both carry the message.
            ViewGroup first = (ViewGroup) article.getChildAt(0);
            first.setTag(message);
            ((TextView) first.findViewById(R.id.tv_multi_title)).setText(att.getArticleTitle());
            ImageLoader.getInstance().displayImage(att.getArticleTitleImg(), R.color.image_loading, first.findViewById(R.id.iv_multi_article_img));
            TextView description = new TextView(context);
            // The description and the message's own text, the link, are joined with a line break
            // under the title.
            description.setText(att.getArticleDescription() + "\n" + message.getContent());
            first.addView(description);
            first.setOnClickListener(articleClickListener);
            first.setOnLongClickListener(messageContentLongClickListener);
            return article;
        }
        // A text that matches a web address as a whole is sent for parsing only once per unique
        // id, because add returns false for an id already in the set. This bind still shows the
        // plain text below.
        if ("text".equals(type) && message.getContent() != null && Patterns.WEB_URL.matcher(message.getContent()).matches()
                && parsedLinkIds.add(message.getUniqueId())) {
            MessageManager.getInstance().parseArticleMsg(message);
        }
        TextView text = clickableText(message.getContent(), message, null);
        // Turning off selection keeps a long press from starting text selection, so it reaches the
        // content long-click listener.
        text.setTextIsSelectable(false);
        return text;
    }

    private TextView clickableText(String text, ChatMessage message, View.OnClickListener listener) {
        AKLinkTextView view = new AKLinkTextView(context);
        // Null or empty text is shown as an empty string.
        view.setText(TextUtils.isEmpty(text) ? "" : text);
        view.setTextSize(15);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(0xFFEFEFF4);
        view.setPadding(dp(10), dp(8), dp(10), dp(8));
        view.setTag(message);
        // Plain text rows pass no listener and so get no click handler. Web links inside them
        // still respond through AKLinkTextView's link mask.
        if (listener != null) view.setOnClickListener(listener);
        view.setOnLongClickListener(messageContentLongClickListener);
        return view;
    }

    private int dp(int value) {
        // The value is rounded to the nearest pixel. For example, 5 dp at density 1.5 is 7.5 px
        // and becomes 8.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A message holder fills avatar, sender and content and leaves hint null, and a hint holder
     * does the reverse.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView sender;
        final LinearLayout content;
        final TextView hint;

        Holder(View itemView, ImageView avatar, TextView sender, LinearLayout content, TextView hint) {
            super(itemView);
            this.avatar = avatar;
            this.sender = sender;
            this.content = content;
            this.hint = hint;
        }
    }
}
