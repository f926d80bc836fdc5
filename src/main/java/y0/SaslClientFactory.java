package y0;

import java.util.Map;

/** Creates the SASL client of the ASIM-E login. */
public final class SaslClientFactory {
    private SaslClientFactory() {
    }

    /**
     * A DIGEST-MD5 client for authenticationId against protocol/serverName; props may carry
     * "authzid"; the handler is asked for the name and password when the challenge arrives.
     */
    public static AuthSaslClient getClient(String authenticationId, String protocol, String serverName,
                                           Map<String, String> props, AuthCallbackHandler handler) {
        return new AuthSaslClient(authenticationId, protocol + "/" + serverName,
                props == null ? null : props.get("authzid"), handler);
    }
}
