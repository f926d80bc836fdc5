package ak.worker;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.view.akcencrypt.api.AKCEncryptWrapper;

import org.jivesoftware.smack.packet.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Server;
import ak.im.modules.dlp.DLPManger;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.TokenManager;
import ak.im.utils.Log;
import app.AppContextProvider;
import app.chat.handler.DbTask;
import callback.UploadCallback;
import codec.Base64Codec;
import upload.UploadOptions;
import upload.Uploader;

/**
 * Base of the send handlers of file messages: uploads the attachment (and its thumbnail) to the
 * server's file store, then schedules the stanza. The single and group handlers name the shared
 * state in two ways (xmppMessage/stanza, sentResultHandler/sentResultListener, ...); each pair is
 * declared here and both names refer to the same value.
 */
public abstract class BaseFileMsgHandler implements DbTask {
    private static final String TAG = "BaseFileMsgHandler";
    /** Upload progress: 0 idle, 1 token, 2 uploading, 3 uploaded, 4 sending. */
    protected int stage;
    protected int sessionType;

    protected ChatMessage message;
    protected Attachment attachment;
    protected Message xmppMessage;
    protected Message stanza;
    protected AbstractSentResultHandler sentResultHandler;
    protected AbstractSentResultHandler sentResultListener;
    protected String transformKey;
    protected String transformId;
    protected TokenManager.SeaweedToken seaweedUploadToken;
    protected TokenManager.SeaweedToken seaweedToken;
    protected String qiniuUploadToken;
    protected String qiniuToken;
    protected AKeyManager.AttachEncryptInfo attachEncryptInfo;
    protected AKeyManager.EncryptInfo encryptInfo;
    protected final boolean needEncrypt;

    protected BaseFileMsgHandler(boolean needEncrypt, ChatMessage message, AbstractSentResultHandler handler) {
        this.needEncrypt = needEncrypt;
        this.message = message;
        this.attachment = message == null ? null : message.getAttachment();
        this.sentResultHandler = handler;
        this.sentResultListener = handler;
        this.transformKey = message == null ? "" : message.getUniqueId();
        this.transformId = this.transformKey;
    }

    /** For handlers that send a message without a file (forward marks a forwarded message). */
    protected BaseFileMsgHandler(boolean forward, String uniqueId) {
        this.needEncrypt = false;
        this.transformKey = uniqueId;
        this.transformId = uniqueId;
        if (forward) {
            Log.d(TAG, "forwarded message " + uniqueId);
        }
    }

    // ---- state ----

    /** Takes the message's current attachment (it holds the uploaded keys once the upload is done). */
    protected void prepareAttachment() {
        if (message != null && message.getAttachment() != null) {
            attachment = message.getAttachment();
        }
    }

    protected void refreshAttachment() {
        prepareAttachment();
    }

    /** Back to the start: no stage, no tokens. */
    protected void resetState() {
        stage = 0;
        seaweedUploadToken = null;
        seaweedToken = null;
        qiniuUploadToken = null;
        qiniuToken = null;
    }

    protected void prepareSend() {
        resetState();
    }

    /** Whether the attachment goes out with the newer encryption (version 2). */
    protected boolean isNewEncryptVersion(Attachment att, ChatMessage msg) {
        return att != null && att.getVerson() >= 1 && AccountManager.getInstance().isUseNewEncryptFile()
                && !"plain".equals(msg.getSecurity());
    }

    protected boolean checkEncryptVersion(Attachment att, ChatMessage msg) {
        return isNewEncryptVersion(att, msg);
    }

    /** A chat type this handler cannot send: the message fails. */
    protected void handleIllegalSession() {
        message.setStatus("error");
        sentResultHandler.onSentResult(message, null);
    }

    /**
     * The storage of the sent file: a forward reuses the stored one (message.prop.storage of the
     * original); otherwise it is the uploaded keys and the file store. A DLP access list chosen for
     * the file goes along as message.prop.dlp (JSON array of user names).
     */
    protected void fillSendProperties(Message out, String msgType, boolean isTransmit) {
        if (!isTransmit) {
            JSONObject storage = new JSONObject();
            Server server = AccountManager.getInstance().getServer();
            storage.put("cloudfs", server == null ? "" : server.getCloudFS());
            storage.put("key", attachment.getKey());
            storage.put("thumbKey", attachment.getThumbKey());
            storage.put("size", attachment.getSize());
            storage.put("type", msgType);
            message.setMsgStorage(storage.toJSONString());
        }
        MessageManager.addProperty(out, "message.prop.storage", message.getMsgStorage());
        // who may open the file (DLP), when the sender chose it
        List<String> dlp = DLPManger.getMsgDLPDetailsWrapper(message).getAccessUserNameList();
        if (dlp != null) {
            MessageManager.addProperty(out, "message.prop.dlp", JSON.toJSONString(dlp));
        }
    }

    protected void dispatchMessage(Message out, String msgType, boolean isTransmit) {
        fillSendProperties(out, msgType, isTransmit);
    }

    // ---- overridable ----

    /** Gets the upload token; the group handler names this requestUploadToken. */
    protected void fetchUploadToken(String userName, long total) {
        requestUploadToken(userName, total);
    }

    protected void requestUploadToken(String userName, long total) {
        Log.w(TAG, "no upload token source for " + getClass().getSimpleName());
    }

    protected AKeyManager.AttachEncryptInfo getAttachEncryptInfo() {
        return attachEncryptInfo;
    }

    protected AKeyManager.EncryptInfo getEncryptInfo() {
        return encryptInfo;
    }

    /** File handlers encrypt with their attachment encrypt info, so they need no separate type. */
    protected AKeyManager.EncryptType getEncryptType() {
        return null;
    }

    /** Sends the stanza once the file is stored; the single handler names this scheduleSendTask. */
    protected void scheduleSendTask() {
        scheduleSend();
    }

    protected void scheduleSend() {
        stage = 4;
    }

    // ---- upload ----

    protected void uploadFile(String folder, Akeychat.ChatType chatType, String cloudFS) {
        startUpload(folder, chatType, cloudFS);
    }

    /**
     * Uploads the file (and a separate thumbnail) to the store named by cloudFS, under folder; on
     * success the attachment gets the keys and the stanza is scheduled, on failure the message
     * fails.
     */
    protected void startUpload(String folder, Akeychat.ChatType chatType, String cloudFS) {
        Attachment att = message.getAttachment();
        File src = att == null || att.getSrcUri() == null ? null : new File(att.getSrcUri());
        if (src == null || !src.isFile()) {
            failUpload("no file to upload");
            return;
        }
        stage = 1;
        fetchUploadToken(AccountManager.getInstance().getUsername(), src.length());
        TokenManager.SeaweedToken seaweed = seaweedUploadToken != null ? seaweedUploadToken : seaweedToken;
        String token = qiniuUploadToken != null ? qiniuUploadToken : qiniuToken;
        if ("seaweedfs".equals(cloudFS) && seaweed == null || "qiniu".equals(cloudFS) && token == null) {
            failUpload("no upload token (" + cloudFS + ", " + chatType + ")");
            return;
        }
        stage = 2;
        // an encrypted message's file goes up under its file key, as its stanza announces it
        boolean encrypt = !"plain".equals(message.getSecurity()) && AccountManager.getInstance().isUseNewEncryptFile();
        byte[] fileKey = encrypt ? fileKey(att) : null;
        if (encrypt && fileKey == null) {
            failUpload("no file key for " + src);
            return;
        }
        String key = seaweed != null ? seaweed.getFid() : folder + "/" + message.getUniqueId() + "_" + src.getName();
        File upFile = encrypted(src, fileKey);
        String uploaded = upload(upFile, seaweed != null ? seaweed.getToken() : token, key,
                seaweed != null ? seaweed.getUploadUrl() : null, true);
        if (upFile != null && upFile != src) {
            upFile.delete();
        }
        if (uploaded == null) {
            failUpload("upload of " + src + " failed");
            return;
        }
        att.setKey(uploaded);
        att.setSize(String.valueOf(src.length()));
        // a name set before stays, else the file's own (getFilename falls back to the path's last part)
        att.setFilename(att.getFilename());
        String thumb = att.getThumbUri();
        if (!TextUtils.isEmpty(thumb) && !thumb.equals(att.getSrcUri()) && new File(thumb).isFile()) {
            File thumbFile = new File(thumb);
            File upThumb = encrypted(thumbFile, fileKey);
            String thumbKey = upload(upThumb, seaweed != null ? seaweed.getToken() : token,
                    folder + "/" + message.getUniqueId() + "_thumb_" + new File(thumb).getName(), null, false);
            if (upThumb != null && upThumb != thumbFile) {
                upThumb.delete();
            }
            if (thumbKey != null) {
                att.setThumbKey(thumbKey);
            }
        }
        attachment = att;
        stage = 3;
        scheduleSendTask();
    }

    /** The attachment's file key, derived as the send handlers derive it when it has none yet. */
    private byte[] fileKey(Attachment att) {
        if (TextUtils.isEmpty(att.getFileKeyBase64())) {
            AKeyManager.AttachEncryptInfo single = getAttachEncryptInfo();
            AKeyManager.EncryptInfo group = single == null ? getEncryptInfo() : null;
            byte[] material = single != null ? single.keyMaterial : group != null ? group.key : null;
            if (material == null) {
                return null;
            }
            att.setFileKeyBase64(Base64Codec.encodeBytes(AKCEncryptWrapper.getInstance().NativeHKDF(material, 32)));
        }
        try {
            return Base64Codec.decode(att.getFileKeyBase64());
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** The file as it is uploaded: under fileKey in a temporary copy, or itself without one. */
    private File encrypted(File file, byte[] fileKey) {
        if (fileKey == null) {
            return file;
        }
        try {
            File out = File.createTempFile("upload", ".enc", AppContextProvider.get().getCacheDir());
            out.deleteOnExit();
            byte[] data = AKeyManager.getInstance().encryptFile(fileKey, Files.readAllBytes(file.toPath()));
            Files.write(out.toPath(), data);
            return out;
        } catch (Exception e) {
            Log.w(TAG, "not encrypted: " + file + ", " + e.getMessage());
            return null;
        }
    }

    private String upload(File file, String token, String key, String uploadUrl, boolean reportProgress) {
        UploadOptions options = new UploadOptions();
        options.extraParams = new HashMap<>();
        if (uploadUrl != null) {
            options.extraParams.put("upload_url", uploadUrl);
        }
        if (file == null) {
            return null;
        }
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> result = new AtomicReference<>();
        Uploader.putFile(AppContextProvider.get(), token, key, Uri.fromFile(file), options, new UploadCallback() {
            @Override
            public void onProcess(long total, long current) {
                if (reportProgress && sentResultHandler != null) {
                    sentResultHandler.reportProgress(current, total, message);
                }
            }

            @Override
            public void onSuccess(org.json.JSONObject body) {
                result.set(body.optString("key", key));
                done.countDown();
            }

            @Override
            public void onFailure(Exception e) {
                Log.w(TAG, "upload failed: " + (e == null ? "" : e.getMessage()));
                done.countDown();
            }
        });
        try {
            done.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result.get();
    }

    private void failUpload(String why) {
        Log.w(TAG, why + ": " + message.getUniqueId());
        stage = 0;
        message.setStatus("error");
        sentResultHandler.onSentResult(message, null);
        MessageManager.remindSendEventFinish(message);
        MessageManager.getInstance().removeFromTransformTable(transformKey);
    }
}
