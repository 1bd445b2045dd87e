/*
 * Collects the outcome of a packet run: a success flag, a user-facing error text and a developer
 * error text built up by the append overloads, the export listing, the export file path and a
 * result map. Each append returns the user error builder, so calls can be chained.
 */
package kd.sys.ricc.business.datapacket.core.model;

import java.util.HashMap;
import java.util.Map;

import kd.sys.ricc.common.util.CommonUtil;

/**
 * 数据包输出参数
 */
public class SdpOutputParams {
    /**
     * Starts as false, so a run counts as failed until setSuccess(true) is called.
     */
    private boolean success;
    /** 给用户看的错误信息 */
    private final StringBuilder error = new StringBuilder();
    /** 给开发人员看的错误详情 */
    private final StringBuilder devError = new StringBuilder();
    private String selectedInfo;
    private String exportFilePath;
    private Map<String, Object> param = new HashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public StringBuilder append(String msg) {
        return error.append(msg);
    }

    public StringBuilder append(char c) {
        return error.append(c);
    }

    /**
     * The full stack trace of e goes to the developer text, and only msg reaches the user text.
     */
    public StringBuilder append(String msg, Throwable e) {
        devError.append(CommonUtil.getExceptionDetailInfo(e));
        return error.append(msg);
    }

    public StringBuilder append(String msg, String devMsg) {
        devError.append(devMsg);
        return error.append(msg);
    }

    public StringBuilder getError() {
        return error;
    }

    public StringBuilder getDevError() {
        return devError;
    }

    public String getSelectedInfo() {
        return selectedInfo;
    }

    public void setSelectedInfo(String selectedInfo) {
        this.selectedInfo = selectedInfo;
    }

    public String getExportFilePath() {
        return exportFilePath;
    }

    public void setExportFilePath(String exportFilePath) {
        this.exportFilePath = exportFilePath;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    /**
     * A null map becomes an empty one, so getParam never returns null.
     */
    public void setParam(Map<String, Object> param) {
        this.param = param == null ? new HashMap<>() : param;
    }
}
