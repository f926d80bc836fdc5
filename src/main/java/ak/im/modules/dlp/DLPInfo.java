package ak.im.modules.dlp;

import java.util.List;

/**
 * 文件防泄漏(DLP)权限: who may open a sent file.
 */
public class DLPInfo {
    /**
     * User names (without domain) allowed to open the file; null means everyone.
     */
    private List<String> accessUserNameList;

    public List<String> getAccessUserNameList() {
        return accessUserNameList;
    }

    public void setAccessUserNameList(List<String> accessUserNameList) {
        this.accessUserNameList = accessUserNameList;
    }
}
