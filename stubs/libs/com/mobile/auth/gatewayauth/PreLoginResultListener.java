// Stands in for the Aliyun number-auth SDK's PreLoginResultListener (com.mobile.auth.gatewayauth, not
// in any public registry): receives the result of pre-fetching the phone number.
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String ret);
}
