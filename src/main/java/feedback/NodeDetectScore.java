package feedback;

import com.google.gson.annotations.SerializedName;

/** One discovery node and how it scored (ms; failures score high), as reported to the count server. */
public class NodeDetectScore {
    @SerializedName("id")
    private final String id;
    @SerializedName("detectScore")
    private final long detectScore;

    public NodeDetectScore(String id, long detectScore) {
        this.id = id;
        this.detectScore = detectScore;
    }

    @Override
    public String toString() {
        return id + ":" + detectScore;
    }
}
