/*
 * Shares one Gson instance that leaves HTML characters such as < and > unescaped.
 */
package ak.im.uitls;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** The app's shared Gson. */
public class GsonUtil {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static Gson akGson() {
        return GSON;
    }
}
