/*
 * Read-only Gson target for the common reply, exposing the code and description through getters.
 */
package ak.im.module;

import com.google.gson.annotations.SerializedName;

/**
 * REST 接口的通用回复 {"return_code": int, "description": string}
 */
public class RestfulResult {
    /**
     * Stays 0 when the reply lacks return_code, since Gson leaves absent fields at their default.
     */
    @SerializedName("return_code")
    private int returnCode;
    @SerializedName("description")
    private String description;

    public int getReturnCode() {
        return returnCode;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "RestfulResult{returnCode=" + returnCode + ", description='" + description + "'}";
    }
}
