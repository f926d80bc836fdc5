package ak.im.module;

/**
 * 统计服务器的回复 {"returnCode": int, "description": string}：returnCode 与 HTTP 状态码同义（200 成功，5xx 服务器错误）
 */
public class BaseReturn {
    private int returnCode;
    private String description;

    public int getReturnCode() {
        return returnCode;
    }

    public String getDescription() {
        return description;
    }
}
