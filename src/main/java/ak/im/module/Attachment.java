/*
 * Holds the attachment of a file-type message and the quoted-message details of a reply, and
 * converts it to and from JSON text with fastjson. Both loads overloads end in fromJson, which
 * builds a fresh instance from the known keys. dumps writes the object back out, and withLocal
 * decides whether the device-only fields (local paths, download status, quoted-message fields and
 * the Base64 refMsgHead) are included. When reading, a missing key becomes null, 0 or false,
 * except sendReadOnly, which becomes true. Everything else is plain getters and setters;
 * getFilename is the only getter with a fallback.
 */
package ak.im.module;

import ak.im.utils.Log;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import codec.Base64Codec;

/**
 * 文件类消息（图片、视频、语音、文件）的附件，以及回复消息的被引用信息。
 * dumps(false) 是随消息发送的内容（服务器上的文件 key、尺寸、加密信息等）；
 * dumps(true) 另外带上只在本机有意义的本地路径、下载状态和引用信息，保存在 im_msg_his.attachment 列
 */
public class Attachment implements Serializable {
    private static final String TAG = "Attachment";

    private String key;
    private String thumbKey;
    private String originKey;
    private String filename;
    private String size;
    private String thumbSize;
    private String width;
    private String height;
    private int attType;
    private int antiShot;               // 1：防截屏（阅后即焚），原图 key 在 originKey
    private String noshotEffect;
    private int originTextLen;
    private int originTextRow;
    private boolean readOnly;
    /**
     * Defaults to true here and also in fromJson when the JSON has no sendReadOnly key, so a
     * payload without that key still counts as sendReadOnly.
     */
    private boolean sendReadOnly = true;
    private boolean emoticon;
    private String akcType;             // "directory"：压缩后发送的目录
    /**
     * Read from and written to the JSON key "version" in fromJson and dumps, not under the field's
     * own name.
     */
    private int verson;                 // 文件加密版本
    private String fileKeyBase64;       // 文件密钥
    /**
     * dumps writes this only when it is positive; a missing key reads back as 0 because
     * getIntValue returns 0 for absent keys.
     */
    private int audioLength;
    private String articleTitle;
    private String articleTitleImg;
    private String articleDescription;
    private String articleContentUrl;

    // 以下只保存在本机
    private String srcUri;
    private String thumbUri;
    private String originUri;
    private String fileStatus;          // "download" 已在本机 / "undownload"
    private String refUid;
    private String refSrc;
    private String refBody;
    private String refMsgType;
    /**
     * Kept as raw bytes in memory. In JSON it is a Base64 string under refMsgHead, and dumps
     * writes it only when withLocal is true.
     */
    private byte[] refMsgHead;

    public Attachment() {
    }

    /**
     * 不是 JSON 对象时返回 null
     */
    public static Attachment loads(String json) {
        // Null or empty text returns null before fastjson is called.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        JSONObject object;
        // Any exception from parsing, such as one caused by malformed text, is swallowed and
        // reported as a null result instead of being thrown.
        try {
            object = JSON.parseObject(json);
        } catch (Exception e) {
            return null;
        }
        // parseObject can itself return null, and that case also yields null instead of an empty
        // attachment.
        return object == null ? null : fromJson(object);
    }

    /**
     * 上传服务器的回复（至少含 key）
     */
    public static Attachment loads(org.json.JSONObject json) {
        // Converts the org.json object to its text form and re-parses it with fastjson, so both
        // entry points share fromJson and its defaults.
        return json == null ? null : loads(json.toString());
    }

    /**
     * fastjson's getString turns any present value into text and gives null for an absent key.
     * getIntValue gives 0 and getBooleanValue gives false, so partial JSON never throws here.
     */
    private static Attachment fromJson(JSONObject o) {
        Attachment a = new Attachment();
        a.key = o.getString("key");
        a.thumbKey = o.getString("thumbKey");
        a.originKey = o.getString("originKey");
        a.filename = o.getString("filename");
        a.size = o.getString("size");
        a.thumbSize = o.getString("thumbSize");
        a.width = o.getString("width");
        a.height = o.getString("height");
        a.attType = o.getIntValue("attType");
        a.antiShot = o.getIntValue("antiShot");
        a.noshotEffect = o.getString("noshotEffect");
        a.originTextLen = o.getIntValue("originTextLen");
        a.originTextRow = o.getIntValue("originTextRow");
        a.readOnly = o.getBooleanValue("readOnly");
        // Example: {} gives true, {"sendReadOnly":false} gives false and {"sendReadOnly":true}
        // gives true.
        a.sendReadOnly = !o.containsKey("sendReadOnly") || o.getBooleanValue("sendReadOnly");
        a.emoticon = o.getBooleanValue("emoticon");
        a.akcType = o.getString("akcType");
        a.verson = o.getIntValue("version");
        a.fileKeyBase64 = o.getString("fileKeyBase64");
        a.audioLength = o.getIntValue("audioLength");
        a.articleTitle = o.getString("articleTitle");
        a.articleTitleImg = o.getString("articleTitleImg");
        a.articleDescription = o.getString("articleDescription");
        a.articleContentUrl = o.getString("articleContentUrl");
        a.srcUri = o.getString("srcUri");
        a.thumbUri = o.getString("thumbUri");
        a.originUri = o.getString("originUri");
        a.fileStatus = o.getString("fileStatus");
        a.refUid = o.getString("refUid");
        a.refSrc = o.getString("refSrc");
        a.refBody = o.getString("refBody");
        a.refMsgType = o.getString("refMsgType");
        // If the refMsgHead text fails to decode, the failure is logged, the field stays null, and
        // the rest of the attachment still loads and is returned.
        String head = o.getString("refMsgHead");
        if (!TextUtils.isEmpty(head)) {
            try {
                a.refMsgHead = Base64Codec.decode(head);
            } catch (Exception e) {
                Log.w(TAG, "bad refMsgHead");
            }
        }
        return a;
    }

    /**
     * @param withLocal true 时带上本地路径、下载状态和引用信息
     */
    public String dumps(boolean withLocal) {
        // JSONObject(true) keeps insertion order, so keys appear in the output text in the order
        // they are put below.
        JSONObject o = new JSONObject(true);
        // String fields go through putIfSet: a null value is left out entirely, but an empty
        // string is written as "".
        putIfSet(o, "key", key);
        putIfSet(o, "thumbKey", thumbKey);
        putIfSet(o, "originKey", originKey);
        putIfSet(o, "filename", filename);
        putIfSet(o, "size", size);
        putIfSet(o, "thumbSize", thumbSize);
        putIfSet(o, "width", width);
        putIfSet(o, "height", height);
        // Int and boolean fields are always written, even when they are 0 or false.
        o.put("attType", attType);
        o.put("antiShot", antiShot);
        putIfSet(o, "noshotEffect", noshotEffect);
        o.put("originTextLen", originTextLen);
        o.put("originTextRow", originTextRow);
        o.put("readOnly", readOnly);
        o.put("sendReadOnly", sendReadOnly);
        o.put("emoticon", emoticon);
        putIfSet(o, "akcType", akcType);
        o.put("version", verson);
        putIfSet(o, "fileKeyBase64", fileKeyBase64);
        // A zero or negative length is not written; on reading, the absent key comes back as 0.
        if (audioLength > 0) {
            o.put("audioLength", audioLength);
        }
        putIfSet(o, "articleTitle", articleTitle);
        putIfSet(o, "articleTitleImg", articleTitleImg);
        putIfSet(o, "articleDescription", articleDescription);
        putIfSet(o, "articleContentUrl", articleContentUrl);
        // When withLocal is false these fields are skipped, so loading that output leaves them
        // null and refMsgHead unset.
        if (withLocal) {
            putIfSet(o, "srcUri", srcUri);
            putIfSet(o, "thumbUri", thumbUri);
            putIfSet(o, "originUri", originUri);
            putIfSet(o, "fileStatus", fileStatus);
            putIfSet(o, "refUid", refUid);
            putIfSet(o, "refSrc", refSrc);
            putIfSet(o, "refBody", refBody);
            putIfSet(o, "refMsgType", refMsgType);
            if (refMsgHead != null) {
                // Encoded with Base64Codec, the same codec that fromJson uses to decode it.
                o.put("refMsgHead", Base64Codec.encodeBytes(refMsgHead));
            }
        }
        return o.toJSONString();
    }

    private static void putIfSet(JSONObject o, String name, String value) {
        if (value != null) {
            o.put(name, value);
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getThumbKey() {
        return thumbKey;
    }

    public void setThumbKey(String thumbKey) {
        this.thumbKey = thumbKey;
    }

    public String getOriginKey() {
        return originKey;
    }

    public void setOriginKey(String originKey) {
        this.originKey = originKey;
    }

    /**
     * 文件名；没有单独保存时取本地路径的最后一段
     */
    public String getFilename() {
        // Example: with filename null and srcUri "/data/x/a.jpg", the result is "a.jpg". A srcUri
        // without '/' gives lastIndexOf -1, so the whole string is returned. If both are empty,
        // the stored filename (null or "") is returned.
        if (!TextUtils.isEmpty(filename)) {
            return filename;
        }
        if (!TextUtils.isEmpty(srcUri)) {
            return srcUri.substring(srcUri.lastIndexOf('/') + 1);
        }
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setThumbSize(String thumbSize) {
        this.thumbSize = thumbSize;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public int getAttType() {
        return attType;
    }

    public void setAttType(int attType) {
        this.attType = attType;
    }

    public int getAntiShot() {
        return antiShot;
    }

    public void setAntiShot(int antiShot) {
        this.antiShot = antiShot;
    }

    public String getNoshotEffect() {
        return noshotEffect;
    }

    public void setNoshotEffect(String noshotEffect) {
        this.noshotEffect = noshotEffect;
    }

    public int getOriginTextLen() {
        return originTextLen;
    }

    public void setOriginTextLen(int originTextLen) {
        this.originTextLen = originTextLen;
    }

    public int getOriginTextRow() {
        return originTextRow;
    }

    public void setOriginTextRow(int originTextRow) {
        this.originTextRow = originTextRow;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isSendReadOnly() {
        return sendReadOnly;
    }

    public void setSendReadOnly(boolean sendReadOnly) {
        this.sendReadOnly = sendReadOnly;
    }

    public boolean isEmoticon() {
        return emoticon;
    }

    public void setEmoticon(boolean emoticon) {
        this.emoticon = emoticon;
    }

    public String getAkcType() {
        return akcType;
    }

    public void setAkcType(String akcType) {
        this.akcType = akcType;
    }

    public int getVerson() {
        return verson;
    }

    public void setVerson(int verson) {
        this.verson = verson;
    }

    public String getFileKeyBase64() {
        return fileKeyBase64;
    }

    public void setFileKeyBase64(String fileKeyBase64) {
        this.fileKeyBase64 = fileKeyBase64;
    }

    public int getAudioLength() {
        return audioLength;
    }

    public void setAudioLength(int audioLength) {
        this.audioLength = audioLength;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public String getArticleTitleImg() {
        return articleTitleImg;
    }

    public void setArticleTitleImg(String articleTitleImg) {
        this.articleTitleImg = articleTitleImg;
    }

    public String getArticleDescription() {
        return articleDescription;
    }

    public void setArticleDescription(String articleDescription) {
        this.articleDescription = articleDescription;
    }

    public String getArticleContentUrl() {
        return articleContentUrl;
    }

    public void setArticleContentUrl(String articleContentUrl) {
        this.articleContentUrl = articleContentUrl;
    }

    public String getSrcUri() {
        return srcUri;
    }

    public void setSrcUri(String srcUri) {
        this.srcUri = srcUri;
    }

    public String getThumbUri() {
        return thumbUri;
    }

    public void setThumbUri(String thumbUri) {
        this.thumbUri = thumbUri;
    }

    public String getOriginUri() {
        return originUri;
    }

    public void setOriginUri(String originUri) {
        this.originUri = originUri;
    }

    public String getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(String fileStatus) {
        this.fileStatus = fileStatus;
    }

    public String getRefUid() {
        return refUid;
    }

    public void setRefUid(String refUid) {
        this.refUid = refUid;
    }

    public String getRefSrc() {
        return refSrc;
    }

    public void setRefSrc(String refSrc) {
        this.refSrc = refSrc;
    }

    public String getRefBody() {
        return refBody;
    }

    public void setRefBody(String refBody) {
        this.refBody = refBody;
    }

    public String getRefMsgType() {
        return refMsgType;
    }

    public void setRefMsgType(String refMsgType) {
        this.refMsgType = refMsgType;
    }

    public byte[] getRefMsgHead() {
        return refMsgHead;
    }

    public void setRefMsgHead(byte[] refMsgHead) {
        this.refMsgHead = refMsgHead;
    }

    @Override
    public String toString() {
        // Uses dumps(true), so the text includes local paths, the download status and the
        // quoted-message fields.
        return "Attachment" + dumps(true);
    }
}
