/*
 * Gson maps the JSON keys return_code and description onto these fields through the annotations,
 * and ResultObserver's default check treats return code 0 as success.
 */
package api;

import com.google.gson.annotations.SerializedName;

/** The app server's reply envelope: {"return_code": int, "description": string}. */
public class BaseResponse {
    @SerializedName("return_code")
    private int returnCode;
    @SerializedName("description")
    private String description;

    public BaseResponse() {
    }

    public BaseResponse(int returnCode, String description) {
        this.returnCode = returnCode;
        this.description = description;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // For example, code 5 with description "x" prints BaseResponse{returnCode=5,
        // description='x'}; a subclass prints its own simple name.
        return getClass().getSimpleName() + "{returnCode=" + returnCode + ", description='" + description + "'}";
    }
}
