/*
 * Pairs a file path with its DLP settings; the path cannot change after construction, but the
 * DLPInfo can be swapped through setDlpInfo.
 */
package ak.im.module;

import ak.im.modules.dlp.DLPInfo;

/**
 * 发送文件时当前选中的 DLP 设置：对应的第一个文件路径和它的 DLP 信息
 */
public class CurrentDLPExtraInfo {
    private final String filePath;
    private DLPInfo dlpInfo;

    public CurrentDLPExtraInfo(String filePath, DLPInfo dlpInfo) {
        this.filePath = filePath;
        this.dlpInfo = dlpInfo;
    }

    public String getFilePath() {
        return filePath;
    }

    public DLPInfo getDlpInfo() {
        return dlpInfo;
    }

    public void setDlpInfo(DLPInfo dlpInfo) {
        this.dlpInfo = dlpInfo;
    }
}
