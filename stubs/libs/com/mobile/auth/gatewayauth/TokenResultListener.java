// Stands in for the Aliyun number-auth SDK's TokenResultListener (com.mobile.auth.gatewayauth, not in
// any public registry): receives the SDK's results as TokenRet JSON.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
