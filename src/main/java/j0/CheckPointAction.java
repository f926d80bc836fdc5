package j0;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One timed check (AKCCheckPoint): when it started, its action points, and when it ended.
 * Durations are in milliseconds.
 */
public class CheckPointAction {
    private final String checkId;
    private final long start = SystemClock.elapsedRealtime();
    private long end = -1;
    private final Map<String, Long> pointStarts = new HashMap<>();
    private final Map<String, Long> pointDurations = new LinkedHashMap<>();

    public CheckPointAction(String checkId) {
        this.checkId = checkId;
    }

    public String getCheckId() {
        return checkId;
    }

    public synchronized void pointStart(String action) {
        pointStarts.put(action, SystemClock.elapsedRealtime());
    }

    public synchronized void pointEnd(String action) {
        Long begin = pointStarts.remove(action);
        if (begin != null) {
            pointDurations.put(action, SystemClock.elapsedRealtime() - begin);
        }
    }

    public synchronized void finish() {
        if (end < 0) {
            end = SystemClock.elapsedRealtime();
        }
    }

    /** Total time from start to end (to now while it runs). */
    public synchronized long totalTime() {
        return (end < 0 ? SystemClock.elapsedRealtime() : end) - start;
    }

    /** The check's id, total time and action point times, plus extra. */
    public synchronized Map<String, String> info(Map<String, String> extra) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("id", checkId);
        map.put("tt", String.valueOf(totalTime()));
        for (Map.Entry<String, Long> e : pointDurations.entrySet()) {
            map.put(e.getKey(), String.valueOf(e.getValue()));
        }
        if (extra != null) {
            map.putAll(extra);
        }
        return map;
    }
}
