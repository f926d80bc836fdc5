/*
 * Reports one chat message to the customer service address of the account's XMPP domain. The
 * report is a control stanza whose JSON body describes the message. Text and card messages are
 * reported with their content, and plain attachments with a download URL built from their key.
 * Other media are re-uploaded with a freshly fetched upload token, and the resulting download URL
 * is reported. Upload failures retry through a shared counter, and every path that finishes
 * reaches the ReportCallback, which posts a success or failure toast.
 */
package app.chat.handler;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.TokenManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.DateUtils;
import ak.im.utils.StringUtils;

import android.content.Context;
import android.net.Uri;

import callback.UploadCallback;


import event.ToastEventFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.BareJid;

import upload.UploadOptions;
import upload.Uploader;
import ak.im.R;

public class SendReportMessageHandler implements DbTask {
    /**
     * Set by fetchUploadToken before any upload; every uploadFile attempt passes it to
     * Uploader.putFile.
     */
    private String uploadToken = null;
    /**
     * Shared by all recursive uploadFile attempts for this handler, and reset to 0 after the final
     * failure.
     */
    protected int retryCount = 0;
    private final ChatMessage message;
    private final Context context;
    private final Group group;
    XMPPConnection connection;
    BareJid serviceJid;
    private ReportCallback callback;

    public interface ReportCallback {
        void onFail();

        void onSuccess();
    }

    public SendReportMessageHandler(Context c, ChatMessage message, Group group) {
        this.message = message;
        this.group = group;
        this.context = c;
        // getServer() is dereferenced here, so an account server must be set when the handler is
        // built. With domain 'example.com' the service jid is 'customerservice.example.com'.
        String server = "customerservice" + "." + AccountManager.getInstance().getServer().getXmppDomain();
        // Captured now and used later by sendReportMessage for the report stanza.
        connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        serviceJid = UserManager.getDomainJid(server);
        // onFail can be reached from execute, from the upload callback after the last retry, or
        // from sendReportMessage.
        callback = new ReportCallback() {
            @Override
            public void onFail() {
                Log.d("SendReportMessageHandler", "Handler SendReportMessageHandler execute over : fail");
                EventBus.getDefault().post(new ToastEventFactory(context.getString(R.string.report_message_fail)));
            }

            @Override
            public void onSuccess() {
                Log.d("SendReportMessageHandler", "Handler SendReportMessageHandler execute over : success");
                EventBus.getDefault().post(new ToastEventFactory(context.getString(R.string.report_message_success)));
            }
        };
    }

    private void uploadFile(final Uri uri, final boolean isthumb, final String uniqueId) {
        DateUtils.getCurDateStr();
        File srcFile = new File(uri.getPath());
        String fileName = srcFile.getName();
        String usname = StringUtils.getUserNameByJid(UserManager.getInstance().getUserMe().getJID());
        // The upload key joins the user name, the current time and the file name. For example,
        // user 'u1' and file 'a.jpg' give 'u1_' plus the time plus '_a.jpg'.
        String k = usname + "_" + DateUtils.getCurDateLong() + "_" + fileName;
        UploadOptions params = new UploadOptions();
        params.extraParams = new HashMap<>();
        final XMPPConnection xmppConnection = XMPPConnectionManager.Companion.getInstance().getConnection();
        Log.d("SendReportMessageHandler", "upload file = " + uri.toString() + ", " + srcFile.getName() + ", " + srcFile.getParent() + ", " + uri.getPath());
        Uploader.putFile(context, uploadToken, k, uri, params, new UploadCallback() {
            // Each attempt gets its own callback. failed therefore only blocks further progress,
            // success or failure handling for this attempt.
            private boolean failed = false;

            @Override
            public void onProcess(long total, long current) {
                if (failed) {
                    return;
                }
                // Progress seen on a lost or unauthenticated connection is treated as a failure of
                // this attempt, which may trigger a retry.
                if (xmppConnection == null || !xmppConnection.isConnected() || !xmppConnection.isAuthenticated()) {
                    onFailure(null);
                } else {
                    Log.d("SendReportMessageHandler", "upload inprogress");
                }
            }

            @Override
            public void onSuccess(JSONObject body) {
                if (failed) {
                    return;
                }

                Attachment attachment = Attachment.loads(body);
                String srcurl;
                // Both branches build the same URL from the attachment key; isthumb only changes
                // the log line.
                if (!isthumb) {
                    String src = "";
                    try {
                        // URLEncoder turns spaces into '+', which are then replaced by '%20'. For
                        // example, key 'a b.jpg' becomes 'a%20b.jpg'.
                        src = URLEncoder.encode(attachment.getKey(), "UTF-8").replaceAll("\\+", "%20");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    srcurl = FileUtil.getDownloadUrlByKey(src);
                    Log.d("SendReportMessageHandler", "srcurl: " + srcurl);
                } else {
                    String thumb = "";
                    try {
                        thumb = URLEncoder.encode(attachment.getKey(), "UTF-8").replaceAll("\\+", "%20");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Log.d("SendReportMessageHandler", "thumburi : "+FileUtil.getDownloadUrlByKey(thumb));
                    srcurl = FileUtil.getDownloadUrlByKey(thumb);
                }
                sendReportMessage(srcurl);
            }

            @Override
            public void onFailure(Exception e) {
                if (failed) {
                    return;
                }
                failed = true;
                Log.d("SendReportMessageHandler", "we send file message failure,unique id is:" + uniqueId + ",isthumb" + isthumb);
                // retryCount starts at 0, and failures seen at counts 0, 1 and 2 each retry. An
                // upload is therefore tried at most four times before onFail runs.
                if (retryCount >= 3) {
                    callback.onFail();
                    retryCount = 0;
                    return;
                }
                retryCount++;
                // The retry reuses the same uri, thumb flag and upload token.
                uploadFile(uri, isthumb, uniqueId);
            }
        });
    }

    private void fetchUploadToken() throws JSONException {
        // A JSONException here makes execute report failure and return.
        uploadToken = TokenManager.getSingleton().getUploadToken(null, null, 0L, -1);
        Log.d("SendReportMessageHandler", "uptoke:" + uploadToken);
    }

    private void sendReportMessage(String filekey) {
        long ts = DateUtils.getCurDateLong();
        try {
            // The sender's user part, e.g. 'u1' from 'u1@host', is looked up. An exception
            // anywhere in this block reports failure.
            User user = UserManager.getInstance().getUserInfoByName(message.getFrom().split("@")[0], true, true);
            Log.d("SendReportMessageHandler", "user :" + user.toString());
            // This local Message shadows the message field, so the reported chat message is
            // reached through this.message below.
            Message message = new Message(serviceJid, Message.Type.chat);

            MessageManager.addProperty(message, "message.prop.type", "message.prop.type.ctrl");
            MessageManager.addProperty(message, "message.prop.timestamp", "" + ts);
            MessageManager.addProperty(message, "message.prop.time", DateUtils.getDate(ts));
            MessageManager.addProperty(message, "message.prop.with", this.message.getWith());
            MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "report");
            JSONObject body = new JSONObject();

            if (group == null) {
                body.put("group", "");
            } else {
                body.put("group", group.getName());
            }
            body.put("user", user.getName());
            body.put("unique_id", this.message.getUniqueId());
            body.put("timestamp", this.message.getTimestamp());
            body.put("type", this.message.getType());
            // Stored as the string 'true' unless the destroy mode is 'never_burn'.
            body.put("burn", !"never_burn".equals(this.message.getDestroy()) + "");
            body.put("content", filekey);
            Log.d("SendReportMessageHandler", "object.toString() :" + body.toString());
            message.setBody(body.toString());
            // A fresh control id is generated for every report.
            MessageManager.addProperty(message, "message.prop.id", StringUtils.genCtrlMessageUniqueId());
            connection.sendStanza(message);
            // Success means only that sendStanza returned without throwing.
            callback.onSuccess();
        } catch (Exception e) {
            callback.onFail();
            e.printStackTrace();
        }
    }

    @Override
    public void execute() {
        Log.d("SendReportMessageHandler", "Handler SendReportMessageHandler execute");
        // Text and card reports send the message content itself and stop here.
        if (message.getType().equals("text") || message.getType().equals("card")) {
            Log.d("SendReportMessageHandler", "report text");
            sendReportMessage(message.getContent());
            return;
        }
        // 明文附件直接按 key 上报下载地址，加密附件需先获取上传 token 重新上传
        if (message.getType().equals("text") || message.getType().equals("card") || "plain".equals(message.getSecurity())) {
            String src = "";
            try {
                // Plain attachments are reported by their existing key, URL-encoded in the same
                // way as in the upload callback.
                src = URLEncoder.encode(message.getAttachment().getKey(), "UTF-8").replaceAll("\\+", "%20");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            sendReportMessage(FileUtil.getDownloadUrlByKey(src));
        } else {
            Log.d("SendReportMessageHandler", "report encr message type :" + message.getType());
            try {
                // The token must be in place before any uploadFile call below, so a failure to
                // fetch it ends the report at once.
                fetchUploadToken();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("SendReportMessageHandler", "initToken error");
                callback.onFail();
                return;
            }
            // Only video, image, audio and file are uploaded. Video and image prefer the source
            // uri and fall back to the thumbnail. With neither, nothing is sent and failure is
            // reported.
            if (message.getType().equals("video") || message.getType().equals("image")) {
                if (message.getAttachment().getSrcUri() != null && !message.getAttachment().getSrcUri().isEmpty()) {
                    Log.d("SendReportMessageHandler", "type :" + message.getType() + " srcuri:" + message.getAttachment().getSrcUri());
                    this.uploadFile(Uri.parse(message.getAttachment().getSrcUri()), false, message.getUniqueId());
                } else if (message.getAttachment().getThumbUri() != null && !message.getAttachment().getThumbUri().isEmpty()) {
                    Log.d("SendReportMessageHandler", "type :" + message.getType() + " thumburi:" + message.getAttachment().getThumbUri());
                    uploadFile(Uri.parse(message.getAttachment().getThumbUri()), true, message.getUniqueId());
                } else {
                    callback.onFail();
                }
            } else if (message.getType().equals("audio")) {
                Log.d("SendReportMessageHandler", "type :" + message.getType() + " srcuri:" + message.getAttachment().getSrcUri());
                // Audio and file take the source uri without the empty check used for video and
                // image.
                uploadFile(Uri.parse(message.getAttachment().getSrcUri()), false, message.getUniqueId());
            } else if (message.getType().equals("file")) {
                Log.d("SendReportMessageHandler", "type :" + message.getType() + " srcuri:" + message.getAttachment().getSrcUri());
                uploadFile(Uri.parse(message.getAttachment().getSrcUri()), false, message.getUniqueId());
            }
        }

    }
}
