// Stands in for the Aliyun number-auth SDK's PnsReporter (com.mobile.auth.gatewayauth, not in any
// public registry): the SDK's logging switch.
package com.mobile.auth.gatewayauth;

public class PnsReporter {
    private boolean loggerEnable;

    public void setLoggerEnable(Boolean enable) {
        loggerEnable = Boolean.TRUE.equals(enable);
    }

    boolean isLoggerEnable() {
        return loggerEnable;
    }
}
