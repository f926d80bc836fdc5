// Stand-in for the app's servers (not part of the app): the protobuf IQs of the account side - key
// bundles and security mode, the server's security settings and status, devices, user data and search,
// departments, roles, groups, feedback sessions, bot interception, blacklist reports and complaint
// cancellation (stubs/server/PROTOCOL.md section 4).
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.List;

import static stubserver.IqHandlers.result;

/**
 * Answers account-side requests: answer picks a handler by the op string, parses the body as that
 * op's protobuf request and returns the reply, or null for an op it does not handle. Handlers read
 * and change the shared Store under its lock; some also end streams of live connections or send a
 * room version notice after a group setting changes. Result codes are mostly 0 success, 404 not
 * found, 403 not allowed, 1 bad input. Complaint cancellation takes two calls: complaint.cancel
 * stores a request and a verification code for the phone, complaint.cancel.submit checks it, then
 * marks the complaints cancelled.
 */
final class AccountIqs {
    /** user.public.set types. */
    static final int AVATAR = 1;
    static final int ASIM_ID = 3;
    static final int SHOW_PHONE = 16;
    static final int SCREENSHOT_PUNISH = 19;
    static final int LABEL = 21;
    static final int MAX_LABELS = 5;
    /** The complaints of a cancel request were cancelled already. */
    static final int ALREADY_DONE = 20113;

    private final XmppServer server;
    private final Store store;

    AccountIqs(XmppServer server) {
        this.server = server;
        this.store = server.store;
    }

    /** The reply to op, or null when op is not one of these. */
    MessageLite answer(XmppServer.Conn c, String op, byte[] body) throws InvalidProtocolBufferException {
        switch (op) {
            case "keybundle.set":
                return setKeyBundle(c.user, Akeychat.KeyBundle.parseFrom(body));
            case "keybundle.get":
                return keyBundle(Akeychat.KeyBundleRequest.parseFrom(body).getUsername());
            case "security.mode.set": {
                c.securityMode = Akeychat.SecurityModeRequest.parseFrom(body).getOperate() == Akeychat.SecurityOperate.OpenSafeMode;
                StubServer.log("security mode " + (c.securityMode ? "on" : "off") + " for " + c.fullJid);
                return result(0, "");
            }
            case "security.config":
                return securityConfig();
            case "server.status":
                return serverStatus(c.user);
            case "desktop.kick":
                return kickDesktop(c, Akeychat.DesktopKickRequest.parseFrom(body).getResource());
            case "device.list":
                return devices(c.user);
            case "device.kick":
                return kickDevice(c, Akeychat.DeviceKickRequest.parseFrom(body).getDeviceid());
            case "user.info":
                return userInfo(c.user, Akeychat.UserInfoRequest.parseFrom(body).getUsername());
            case "user.public.set":
                return setPublic(c.user, Akeychat.UserPublicSetRequest.parseFrom(body));
            case "user.property.set":
                return setProperty(c.user, Akeychat.UserPropertySetRequest.parseFrom(body));
            case "user.status":
                return userStatus(Akeychat.UserStatusRequest.parseFrom(body).getUsername());
            case "user.search":
                return searchUsers(c.user, Akeychat.UserSearchRequest.parseFrom(body));
            case "org.list": {
                Akeychat.OrganizationListResponse.Builder b = Akeychat.OrganizationListResponse.newBuilder().setResult(result(0, ""));
                synchronized (store) {
                    for (Store.Department d : store.departments.values()) {
                        b.addDepartments(Akeychat.OrganizationInfo.newBuilder().setId(d.id).setParentId(d.parentId).setName(d.name));
                    }
                }
                return b.build();
            }
            case "org.members":
                return departmentMembers(c.user, Akeychat.UserSearchRequest.parseFrom(body));
            case "role.get":
                return role(Akeychat.RoleInfoRequest.parseFrom(body).getId());
            case "group.list": {
                Akeychat.GroupListResponse.Builder b = Akeychat.GroupListResponse.newBuilder().setResult(result(0, ""));
                synchronized (store) {
                    for (Store.Group g : store.groupsOf(c.user)) b.addGroups(groupInfo(g));
                }
                return b.build();
            }
            case "group.info":
                return group(c.user, Akeychat.GroupInfoRequest.parseFrom(body).getSimpleName());
            case "group.info.set":
                return setGroupInfo(c.user, Akeychat.GroupInfoSetRequest.parseFrom(body));
            case "feedback.session.list":
                return feedbackSessions(c.user);
            case "feedback.autoreply.set":
                return setAutoReply(c.user, Akeychat.SetAutoReplyRequest.parseFrom(body));
            case "bot.intercept":
                return interceptBot(c.user, Akeychat.InterceptBotMsgRequest.parseFrom(body));
            case "blacklist.upload": {
                List<String> entries = Akeychat.BlacklistUploadRequest.parseFrom(body).getEntriesList();
                synchronized (store) {
                    for (String e : entries) store.blacklist.add(c.user + ": " + e);
                }
                StubServer.log(c.user + " reported " + entries.size() + " blacklist entr" + (entries.size() == 1 ? "y" : "ies"));
                return result(0, entries.size() + " stored");
            }
            case "complaint.cancel":
            case "complaint.cancel.bulk":
                return cancelComplaints(c.user, Akeychat.CancelComplaintRequest.parseFrom(body).getComplaintIdsList());
            case "complaint.cancel.submit":
                return submitCancel(c.user, Akeychat.CancelComplaintSubmitRequest.parseFrom(body));
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- keys, security, status, devices

    private Akeychat.OpBaseResult setKeyBundle(String user, Akeychat.KeyBundle b) {
        if (!b.getUsername().isEmpty() && !b.getUsername().equals(user)) {
            return result(403, user + " cannot set the key bundle of " + b.getUsername());
        }
        if (b.getIdentityPublic().size() != 64 || b.getSignedPublic().size() != 64) {
            return result(1, "public keys must be 64 bytes (P-256 X||Y)");
        }
        synchronized (store) {
            store.find(user).keyBundle = b.toBuilder().setUsername(user).build();
        }
        StubServer.log("key bundle of " + user + " stored (signed key " + b.getSignedKeyId() + ")");
        return result(0, "");
    }

    private Akeychat.KeyBundleResponse keyBundle(String username) {
        Akeychat.KeyBundleResponse.Builder b = Akeychat.KeyBundleResponse.newBuilder();
        synchronized (store) {
            Store.Account a = account(username);
            if (a == null) return b.setResult(result(404, "no user " + username)).build();
            if (a.keyBundle == null) return b.setResult(result(0, username + " has no key bundle yet")).build();
            return b.setResult(result(0, "")).setBundle(a.keyBundle).build();
        }
    }

    private Akeychat.SecurityConfigResponse securityConfig() {
        synchronized (store) {
            return Akeychat.SecurityConfigResponse.newBuilder().setResult(result(0, ""))
                    .addAllSensitiveWords(store.sensitiveWords).setContentSizeLimit(store.contentSizeLimit)
                    .setAllowShowNumberByUser(store.allowShowNumberByUser).setShowNumberBySystem(store.showNumberBySystem)
                    .setSearchByPhoneSystem(store.searchByPhone).setSearchByPhoneDefined(store.searchByPhone)
                    .setAkeyidSearch(store.akeyIdSearch).setOnlyReadSession(store.onlyReadSession)
                    .setGroupReceipt(store.groupReceipt).setFileSend(store.fileSend)
                    .setChatVisibleDays(store.chatVisibleDays).setServerVersion(Store.SERVER_VERSION).build();
        }
    }

    private Akeychat.ServerStatusResponse serverStatus(String user) {
        Akeychat.ServerStatusResponse.Builder b = Akeychat.ServerStatusResponse.newBuilder().setResult(result(0, ""));
        synchronized (store) {
            b.setOff(store.shutdownStatus != null).setStatus(store.shutdownStatus == null ? "" : store.shutdownStatus);
            Store.Account a = store.find(user);
            for (XmppServer.Conn d : server.connections(user)) {
                if (!d.desktop()) continue;
                Store.Device dev = a.devices.get(d.resource);
                b.addDesktops(Akeychat.DesktopStatusInfo.newBuilder().setResource(d.resource)
                        .setDevicename(dev == null ? d.resource : dev.name).setDeviceStatus(Akeychat.DeviceStatus.DeviceOnline));
            }
        }
        return b.build();
    }

    /** Ends the stream of one of the caller's desktop clients. */
    private Akeychat.OpBaseResult kickDesktop(XmppServer.Conn c, String resource) {
        for (XmppServer.Conn d : server.connections(c.user)) {
            if (d != c && d.desktop() && d.resource.equals(resource)) {
                StubServer.log("desktop " + d.fullJid + " kicked by " + c.fullJid);
                d.kick("signed out by " + c.fullJid);
                return result(0, "");
            }
        }
        return result(404, "no desktop client " + resource + " of " + c.user);
    }

    /** Signs one of the caller's other devices out: its streams end (KICK), its login tokens go, it leaves device.list. */
    private Akeychat.OpBaseResult kickDevice(XmppServer.Conn c, String deviceId) {
        if (deviceId.equals(c.resource)) return result(1, "a device cannot sign itself out");
        synchronized (store) {
            if (store.find(c.user).devices.remove(deviceId) == null) return result(404, "no device " + deviceId + " of " + c.user);
        }
        for (XmppServer.Conn d : server.connections(c.user)) {
            if (d.resource.equals(deviceId)) {
                store.revokeToken(c.user, d.token);
                d.kick("signed out by " + c.fullJid);
            }
        }
        StubServer.log("device " + deviceId + " of " + c.user + " signed out by " + c.fullJid);
        return result(0, "");
    }

    private Akeychat.DeviceAuthListResponse devices(String user) {
        Akeychat.DeviceAuthListResponse.Builder b = Akeychat.DeviceAuthListResponse.newBuilder().setResult(result(0, ""));
        List<String> online = new ArrayList<>();
        for (XmppServer.Conn d : server.connections(user)) online.add(d.resource);
        synchronized (store) {
            boolean first = true;
            for (Store.Device d : store.find(user).devices.values()) {
                b.addAuthDeviceList(Akeychat.AuthDeviceInfo.newBuilder()
                        .setAuthDeviceType(first ? Akeychat.AuthDeviceType.MainTrustDevice : Akeychat.AuthDeviceType.TrustDevice)
                        .setDevicename(d.name).setCurrentlogintime(d.lastLogin).setIp(d.ip).setAppversion(d.appVersion)
                        .setIsOnline(online.contains(d.resource)).setDeviceid(d.resource));
                first = false;
            }
        }
        return b.build();
    }

    // ---------------------------------------------------------------- users

    /** The account of exactly this user name (no phone lookup), or null. */
    private Store.Account account(String username) {
        Store.Account a = store.find(username);
        return a != null && a.username.equals(username) ? a : null;
    }

    /** The user's public data as the viewer sees it: the phone only for oneself or when shown. */
    private Akeychat.UserInfo userInfo(Store.Account a, String viewer) {
        boolean phoneShown = a.username.equals(viewer) || a.showPhone && store.showNumberBySystem;
        return Akeychat.UserInfo.newBuilder().setUsername(a.username).setNickname(a.nickname).setAkeyId(a.akeyId)
                .setPhone(phoneShown ? a.phone : "").setGender(a.gender).setAvatar(a.avatar).setAvatarThumb(a.avatarThumb)
                .setVersionCode(a.versionCode).setRoleId(a.roleId).setDepartment(a.department)
                .setFeedbackMaster(a.feedbackMaster).setAppVer(a.appVer).setShowPhone(a.showPhone)
                .setScreenshotPunish(a.screenshotPunish).setLabel(a.label)
                .putAllProperties(a.username.equals(viewer) ? a.properties : java.util.Collections.emptyMap()).build();
    }

    private Akeychat.UserInfoResponse userInfo(String viewer, String username) {
        Akeychat.UserInfoResponse.Builder b = Akeychat.UserInfoResponse.newBuilder();
        synchronized (store) {
            Store.Account a = account(username.isEmpty() ? viewer : username);
            if (a == null) return b.setResult(result(404, "no user " + username)).build();
            return b.setResult(result(0, "")).setUser(userInfo(a, viewer)).build();
        }
    }

    private Akeychat.UserPublicSetResponse setPublic(String user, Akeychat.UserPublicSetRequest r) {
        Akeychat.UserPublicSetResponse.Builder b = Akeychat.UserPublicSetResponse.newBuilder();
        Akeychat.UserInfo u = r.getUser();
        if (!u.getUsername().isEmpty() && !u.getUsername().equals(user)) {
            return b.setResult(result(403, user + " cannot change the data of " + u.getUsername())).build();
        }
        synchronized (store) {
            Store.Account a = store.find(user);
            switch (r.getType()) {
                case AVATAR:
                    a.avatar = u.getAvatar();
                    a.avatarThumb = u.getAvatarThumb();
                    break;
                case ASIM_ID:
                    for (Store.Account other : store.accounts()) {
                        if (u.getAkeyId().equals(other.akeyId)) return b.setResult(result(409, "ID " + u.getAkeyId() + " is taken")).build();
                    }
                    if (u.getAkeyId().isEmpty()) return b.setResult(result(1, "empty ID")).build();
                    a.akeyId = u.getAkeyId();
                    break;
                case SHOW_PHONE:
                    if (!store.allowShowNumberByUser) return b.setResult(result(403, "showing the phone number is not up to the user")).build();
                    a.showPhone = u.getShowPhone();
                    break;
                case SCREENSHOT_PUNISH:
                    a.screenshotPunish = u.getScreenshotPunish();
                    break;
                case LABEL: {
                    String bad = checkLabels(u.getLabel());
                    if (bad != null) return b.setResult(result(1, bad)).build();
                    a.label = u.getLabel();
                    break;
                }
                default:
                    return b.setResult(result(1, "unknown public info type " + r.getType())).build();
            }
            a.versionCode++;
            StubServer.log("public info " + r.getType() + " of " + user + " set, version " + a.versionCode);
            return b.setResult(result(0, "")).setVersioncode(a.versionCode).build();
        }
    }

    /** Labels are "" or a JSON array of at most MAX_LABELS strings; null when fine, else what is wrong. */
    private static String checkLabels(String label) {
        if (label.isEmpty()) return null;
        try {
            JSONArray a = JSON.parseArray(label);
            if (a.size() > MAX_LABELS) return "at most " + MAX_LABELS + " labels";
            for (Object o : a) if (!(o instanceof String)) return "labels must be strings";
            return null;
        } catch (Exception e) {
            return "labels must be a JSON array: " + e.getMessage();
        }
    }

    private Akeychat.OpBaseResult setProperty(String user, Akeychat.UserPropertySetRequest r) {
        if (r.getKey().isEmpty()) return result(1, "no property name");
        if (!"true".equals(r.getValue()) && !"false".equals(r.getValue())) {
            return result(1, "property " + r.getKey() + " is true or false, not " + r.getValue());
        }
        synchronized (store) {
            store.find(user).properties.put(r.getKey(), r.getValue());
        }
        StubServer.log("property " + r.getKey() + "=" + r.getValue() + " of " + user);
        return result(0, "");
    }

    private Akeychat.UserStatusResponse userStatus(String username) {
        Akeychat.UserStatusResponse.Builder b = Akeychat.UserStatusResponse.newBuilder();
        synchronized (store) {
            Store.Account a = account(username);
            if (a == null) return b.setResult(result(404, "no user " + username)).setStatus(Akeychat.UserStatusType.DELETED_USER).build();
            return b.setResult(result(0, "")).setStatus(a.locked(System.currentTimeMillis())
                    ? Akeychat.UserStatusType.LOCKEDUSER : Akeychat.UserStatusType.NORMALUSER).build();
        }
    }

    private Akeychat.UserSearchResponse searchUsers(String viewer, Akeychat.UserSearchRequest r) {
        String k = r.getKeyword().trim().toLowerCase();
        List<Store.Account> found = new ArrayList<>();
        synchronized (store) {
            for (Store.Account a : store.accounts()) {
                if (k.isEmpty() || a.username.toLowerCase().contains(k) || a.nickname.toLowerCase().contains(k)
                        || store.akeyIdSearch && !"false".equals(a.properties.get("akeyidsearch")) && a.akeyId.contains(k)
                        || store.searchByPhone && !"false".equals(a.properties.get("phonesearch")) && !a.phone.isEmpty() && a.phone.contains(k)) {
                    found.add(a);
                }
            }
            return page(viewer, found, r.getPage(), r.getPageSize());
        }
    }

    private Akeychat.UserSearchResponse departmentMembers(String viewer, Akeychat.UserSearchRequest r) {
        List<Store.Account> found = new ArrayList<>();
        synchronized (store) {
            for (Store.Account a : store.accounts()) if (a.department != 0 && a.department == r.getDepartmentId()) found.add(a);
            return page(viewer, found, Math.max(0, r.getPage() - 1), r.getPageSize());
        }
    }

    /** Page number index (0-based) of size pageSize (0 or less: all); total = all found. */
    private Akeychat.UserSearchResponse page(String viewer, List<Store.Account> found, int index, int pageSize) {
        Akeychat.UserSearchResponse.Builder b = Akeychat.UserSearchResponse.newBuilder().setResult(result(0, "")).setTotal(found.size());
        int from = pageSize <= 0 ? 0 : (int) Math.min(found.size(), (long) index * pageSize);
        int to = pageSize <= 0 ? found.size() : Math.min(found.size(), from + pageSize);
        for (Store.Account a : found.subList(from, to)) b.addUsers(userInfo(a, viewer));
        return b.build();
    }

    private Akeychat.RoleInfoResponse role(String id) {
        Akeychat.RoleInfoResponse.Builder b = Akeychat.RoleInfoResponse.newBuilder();
        synchronized (store) {
            Store.Role r = store.roles.get(id);
            if (r == null) return b.setResult(result(404, "no role " + id)).build();
            return b.setResult(result(0, "")).setRole(Akeychat.RoleInfo.newBuilder().setId(r.id).setName(r.name)
                    .setAllowCreateGroup(r.permissions.contains("allow_create_group"))
                    .setAllowGroupSend(r.permissions.contains("allow_group_send"))
                    .setShareInvitationCode(r.permissions.contains("share_invitation_code"))
                    .setAllowDeleteMessage(r.permissions.contains("allow_delete_message"))
                    .setAllowRemoteDestroy(r.permissions.contains("allow_remote_destroy"))
                    .setAllowCloseReceipt(r.permissions.contains("allow_close_receipt"))
                    .setRoleSendMessageLimit(r.monthlyLimit)).build();
        }
    }

    // ---------------------------------------------------------------- groups

    private Akeychat.GroupInfo groupInfo(Store.Group g) {
        Akeychat.GroupInfo.Builder b = Akeychat.GroupInfo.newBuilder().setSimpleName(g.name).setNickname(g.nickname)
                .setAkeyId(g.akeyId).setAvatar(g.avatar).setVersionCode(g.versionCode).setOwner(g.owner())
                .setForbiddenBlackBoard(g.forbiddenBlackBoard).setOnlyOwnerVoice(g.onlyOwnerVoice)
                .setSpeakFrequency(g.speakFrequency).setPublicOfSign(g.publicOfSign).setHideMember(g.hideMember)
                .addAllAttention(g.attention).setE2ESecret(com.google.protobuf.ByteString.copyFrom(g.e2eSecret));
        for (String m : g.members) {
            String role = m.equals(g.owner()) ? "owner" : g.admins.contains(m) ? "admin" : "member";
            b.addMembers(Akeychat.GroupMemberInfo.newBuilder().setUsername(m).setRole(role)
                    .setGroupNickname(g.groupNicknames.getOrDefault(m, "")).setBanSpeak(g.banned.contains(m)));
        }
        return b.build();
    }

    Akeychat.GroupInfoResponse group(String user, String name) {
        Akeychat.GroupInfoResponse.Builder b = Akeychat.GroupInfoResponse.newBuilder();
        synchronized (store) {
            Store.Group g = store.group(name);
            if (g == null) return b.setResult(result(404, "no group " + name)).build();
            if (!g.members.contains(user)) return b.setResult(result(403, user + " is not a member of " + name)).build();
            return b.setResult(result(0, "")).setGroup(groupInfo(g)).build();
        }
    }

    private Akeychat.OpBaseResult setGroupInfo(String user, Akeychat.GroupInfoSetRequest r) {
        if (r.getKeysCount() != r.getValuesCount()) return result(1, "keys and values differ in number");
        synchronized (store) {
            Store.Group g = store.group(r.getSimpleName());
            if (g == null) return result(404, "no group " + r.getSimpleName());
            if (!user.equals(g.owner()) && !g.admins.contains(user)) return result(403, user + " is neither owner nor admin of " + g.name);
            for (int i = 0; i < r.getKeysCount(); i++) {
                if (!"group_speak_frequency".equals(r.getKeys(i))) return result(1, "unknown group setting " + r.getKeys(i));
                try {
                    if (Integer.parseInt(r.getValues(i)) < 0) throw new NumberFormatException("negative");
                } catch (NumberFormatException e) {
                    return result(1, "group_speak_frequency is a number of 0 or more, not " + r.getValues(i));
                }
            }
            for (int i = 0; i < r.getKeysCount(); i++) g.speakFrequency = Integer.parseInt(r.getValues(i));
            store.groupChanged(g);
            StubServer.log("group " + g.name + " set " + r.getKeysList() + " by " + user + ", version " + g.versionCode);
        }
        server.rooms.versionNotice(r.getSimpleName());
        return result(0, "");
    }

    // ---------------------------------------------------------------- feedback, bots

    private Akeychat.FeedbackSessionListResponse feedbackSessions(String user) {
        Akeychat.FeedbackSessionListResponse.Builder b = Akeychat.FeedbackSessionListResponse.newBuilder().setResult(result(0, ""));
        synchronized (store) {
            for (Store.ChatSession s : store.feedbackSessionsOf(user)) {
                List<Store.StoredMessage> msgs = store.visibleMessages(s, user);
                int unread = 0;
                for (Store.StoredMessage m : msgs) if (!m.from.equals(user) && !m.read) unread++;
                Store.Account customer = store.find(s.a);
                b.addSessions(Akeychat.FeedbackSessionInfo.newBuilder().setSessionId(s.id).setPeername(s.peerOf(user))
                        .setLastMessageSeqNo(s.lastSeq()).setUnReadCount(unread).setAutoReply(s.autoReply)
                        .setAkeyId(customer.akeyId).setNickname(customer.nickname).setPhone(customer.phone)
                        .setTimestamp(msgs.isEmpty() ? 0 : msgs.get(msgs.size() - 1).timestamp));
            }
        }
        return b.build();
    }

    private Akeychat.SetAutoReplyResponse setAutoReply(String user, Akeychat.SetAutoReplyRequest r) {
        Akeychat.SetAutoReplyResponse.Builder b = Akeychat.SetAutoReplyResponse.newBuilder();
        synchronized (store) {
            List<Store.ChatSession> mine = store.feedbackSessionsOf(user);
            int n = 0;
            for (Store.ChatSession s : mine) {
                if (r.getSessionId().isEmpty() || s.id.equals(r.getSessionId())) {
                    s.autoReply = r.getAutoReply();
                    n++;
                }
            }
            if (n == 0) return b.setResult(result(404, "no feedback session " + r.getSessionId() + " of " + user)).build();
            StubServer.log("auto reply " + r.getAutoReply() + " on " + n + " feedback session(s) by " + user);
        }
        return b.setResult(result(0, "")).build();
    }

    /** The stand-in's bots never answer by themselves, so a followed bot has no pending answer left to stop. */
    private Akeychat.InterceptBotMsgResponse interceptBot(String user, Akeychat.InterceptBotMsgRequest r) {
        Akeychat.InterceptBotMsgResponse.Builder b = Akeychat.InterceptBotMsgResponse.newBuilder();
        for (Store.Followable f : store.followed(user, "bot")) {
            if (f.name.equals(r.getBotName())) {
                StubServer.log(user + " stopped " + f.name + "'s answer to " + r.getMessageId() + " (none pending)");
                return b.setResult(result(0, "no answer of " + f.name + " pending")).build();
            }
        }
        return b.setResult(result(404, user + " follows no bot " + r.getBotName())).build();
    }

    // ---------------------------------------------------------------- complaints

    private Akeychat.CanceledComplainResponse cancelComplaints(String user, List<String> ids) {
        Akeychat.CanceledComplainResponse.Builder b = Akeychat.CanceledComplainResponse.newBuilder();
        if (ids.isEmpty()) return b.setResult(result(1, "no complaint named")).build();
        synchronized (store) {
            boolean open = false;
            for (String id : ids) {
                Store.Complaint cp = store.complaints.get(id);
                if (cp == null || !cp.user.equals(user)) return b.setResult(result(404, "no complaint " + id + " against " + user)).build();
                open |= !cp.cancelled;
            }
            if (!open) return b.setResult(result(ALREADY_DONE, "complaints already cancelled")).build();
            Store.Account a = store.find(user);
            if (a.phone.isEmpty()) return b.setResult(result(1, user + " has no phone for the verification code")).build();
            Store.Request r = store.newRequest("complaint");
            r.user = user;
            r.phone = a.phone;
            r.items.addAll(ids);
            store.newSmsCode("complaint", a.phone);
            return b.setResult(result(0, "verification code sent")).setReqid(r.id).build();
        }
    }

    private Akeychat.CanceledComplainResponse submitCancel(String user, Akeychat.CancelComplaintSubmitRequest req) {
        Akeychat.CanceledComplainResponse.Builder b = Akeychat.CanceledComplainResponse.newBuilder();
        synchronized (store) {
            Store.Request r = store.request(req.getReqid(), "complaint");
            List<String> ids = new ArrayList<>();
            if (r != null && user.equals(r.user)) {
                if (r.done) return b.setResult(result(ALREADY_DONE, "complaints already cancelled")).build();
                ids.addAll(r.items);
            } else {
                Store.Complaint cp = store.complaints.get(req.getReqid());
                if (cp == null || !cp.user.equals(user)) return b.setResult(result(1, "unknown request id")).build();
                if (cp.cancelled) return b.setResult(result(ALREADY_DONE, "complaint already cancelled")).build();
                ids.add(cp.id);
                r = null;
            }
            String phone = store.find(user).phone;
            if (!store.checkSmsCode("complaint", phone, req.getSmsCode())) {
                return b.setResult(result(3, "wrong or expired verification code")).build();
            }
            store.dropSmsCode("complaint", phone);
            for (String id : ids) store.complaints.get(id).cancelled = true;
            if (r != null) r.done = true;
            StubServer.log("complaints " + ids + " against " + user + " cancelled");
            return b.setResult(result(0, "")).build();
        }
    }
}
