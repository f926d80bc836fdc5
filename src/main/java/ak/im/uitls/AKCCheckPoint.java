/*
 * Keeps two name-keyed registries of running timing actions and writes analytics records.
 * initCheckAction stores a CheckPointAction under a fresh id, actionPointStart and actionPointEnd
 * reach it only while it is registered, and endCheckAction removes, finishes and returns it, so
 * point calls after the end are silently ignored. The single-point pair works the same way on its
 * own map. reportException and other callers build field maps that aliyunLog stamps with topic and
 * time and appends under a class-wide lock.
 */
package ak.im.uitls;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import ak.im.utils.DateUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import j0.CheckPointAction;

/**
 * Timing checks and analytics records. A record (topic + fields) goes to the log and is appended
 * as one JSON line to sls.log in the log folder, which is uploaded with the logs.
 */
public class AKCCheckPoint {
    private static final String TAG = "AKCCheckPoint";
    private static final String SLS_FILE = "sls.log";
    /**
     * Running checks by name. A second initCheckAction with the same name replaces the earlier
     * action, and points recorded on the old one are no longer reachable.
     */
    private static final Map<String, CheckPointAction> checks = new ConcurrentHashMap<>();
    /**
     * Single-point actions, kept apart from checks so the same name can run in both registries at
     * once.
     */
    private static final Map<String, CheckPointAction> singlePoints = new ConcurrentHashMap<>();

    public enum AKCSLSLogTopic {
        AKCSLSLogTopic_LOGIN_TYPE("login_type"),
        AKCSLSLogTopic_LOGIN("login"),
        AKCSLSLogTopic_MANUALIDPARSEDURATION("manual_id_parse_duration"),
        AKCSLSLogTopic_APPERROR("app_error"),
        AKCSLSLogTopic_VOIP_PUSH("voip_push"),
        AKCSLSLogTopic_DALY("daily"),
        AKCSLSLogTopic_FEEDBACK("feedback"),
        AKCSLSLogTopic_FEEDBACK_AVG("feedback_avg"),
        AKCSLSLogTopic_ASM("app_action"),
        AKCSLSLogTopic_SYSTEMALERT("system_alert");

        private final String value;

        AKCSLSLogTopic(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum AKCReportException {
        AKCReportExceptionAlwayscrash("always_crash"),
        AKCReportException_PullMessageStatusWarnning("pull_message_status_slow"),
        AKCReportException_PullMessageWarnning("pull_message_slow"),
        AKCReportExceptionCloudFS("cloud_fs");

        private final String value;

        AKCReportException(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Records fields under a topic. */
    public static void aliyunLog(Map<String, String> fields, String topic) {
        // The caller's fields are copied, so the added keys never alter the caller's map. Caller
        // keys named "__topic__" or "__time__" are overwritten by the next two puts.
        Map<String, Object> record = new HashMap<>(fields);
        record.put("__topic__", topic);
        record.put("__time__", DateUtils.getRightTime());
        String line = JSON.toJSONString(record);
        Log.i(TAG, line);
        // Without a log folder the record reaches only the log output, not the file.
        String dir = FileUtil.getGlobalLogPath();
        if (dir == null) {
            return;
        }
        // Locking on the class serialises appends made through this method, so lines from
        // concurrent records do not interleave in the one file.
        synchronized (AKCCheckPoint.class) {
            File folder = new File(dir);
            folder.mkdirs();
            // The true flag opens the file for appending, so earlier records stay. The writer is
            // closed by try-with-resources after each line.
            try (FileWriter writer = new FileWriter(new File(folder, SLS_FILE), true)) {
                writer.write(line + "\n");
            } catch (IOException e) {
                // A failed write is logged and dropped; the caller is not told.
                Log.w(TAG, "cannot keep record: " + e.getMessage());
            }
        }
    }

    /**
     * Uses short keys: "e" carries the exception type and "tex" the detail text, both under the
     * app_error topic.
     */
    public static void reportException(String type, String detail) {
        Map<String, String> fields = new HashMap<>();
        fields.put("e", type);
        fields.put("tex", detail);
        aliyunLog(fields, AKCSLSLogTopic.AKCSLSLogTopic_APPERROR.getValue());
    }

    /** Starts a check (e.g. "CHECKPOINT_LOGIN") under a fresh id. */
    public static void initCheckAction(String name) {
        // The id is a random UUID with its dashes stripped, i.e. 32 hex characters, so each start
        // of the same check gets a new id.
        checks.put(name, new CheckPointAction(UUID.randomUUID().toString().replace("-", "")));
    }

    /** The id of the running check, or null. */
    public static String isChecking(String name) {
        CheckPointAction action = checks.get(name);
        return action == null ? null : action.getCheckId();
    }

    public static void actionPointStart(String name, String point) {
        CheckPointAction action = checks.get(name);
        // Points on a check that was never started, or has already ended, are ignored.
        if (action != null) {
            action.pointStart(point);
        }
    }

    public static void actionPointEnd(String name, String point) {
        CheckPointAction action = checks.get(name);
        if (action != null) {
            action.pointEnd(point);
        }
    }

    /** Ends the check and hands it back (null when none ran). */
    public static CheckPointAction endCheckAction(String name) {
        // Because remove comes before finish, a second endCheckAction for the same name returns
        // null instead of finishing twice.
        CheckPointAction action = checks.remove(name);
        if (action != null) {
            action.finish();
        }
        return action;
    }

    public static void initCheckActionSinglePoint(String name) {
        // Unlike initCheckAction, the action's id here is the name itself rather than a random
        // one.
        singlePoints.put(name, new CheckPointAction(name));
    }

    public static CheckPointAction endCheckActionSinglePoint(String name) {
        CheckPointAction action = singlePoints.remove(name);
        if (action != null) {
            action.finish();
        }
        return action;
    }
}
