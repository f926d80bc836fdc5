package sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ak.im.module.ChatMessage;
import ak.im.utils.Log;
import com.asim.protobuf.Akeychat;

/**
 * The sequence numbers of a session that the server has but the local store does not, kept as
 * disjoint closed ranges (start → end). Messages and ranges fetched from the server are removed.
 */
public class UnSyncSeq {
    private final TreeMap<Long, Long> ranges = new TreeMap<>();

    /** Removes every seq between the two bounds, given in either order. */
    public synchronized void removeUnSyncMsgSeq(long fromSeq, long toSeq) {
        long lo = Math.min(fromSeq, toSeq);
        long hi = Math.max(fromSeq, toSeq);
        Map.Entry<Long, Long> before = ranges.lowerEntry(lo);
        if (before != null && before.getValue() >= lo) {
            long end = before.getValue();
            ranges.put(before.getKey(), lo - 1);
            if (end > hi) {
                ranges.put(hi + 1, end);
            }
        }
        for (Long start : new ArrayList<>(ranges.subMap(lo, true, hi, true).keySet())) {
            long end = ranges.remove(start);
            if (end > hi) {
                ranges.put(hi + 1, end);
            }
        }
    }

    public synchronized void removeUnSyncMsgSeq(List<ChatMessage> messages) {
        for (ChatMessage m : messages) {
            if (m != null && m.isSeqNOValid()) {
                removeUnSyncMsgSeq(m.getmSeqNO(), m.getmSeqNO());
            }
        }
    }

    public synchronized void removeUnSyncMsgSeq(Akeychat.ChatSessionMessageStatusGetResponse response) {
        for (Akeychat.IMMessageStatus status : response.getMsgsList()) {
            removeUnSyncMsgSeq(status.getSeqNo(), status.getSeqNo());
        }
        Log.d("UnSyncSeq", "after status sync: " + this);
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (Map.Entry<Long, Long> e : ranges.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(e.getKey()).append('-').append(e.getValue());
        }
        return sb.append(']').toString();
    }
}
