package y0;

import java.io.IOException;

import javax.security.auth.callback.UnsupportedCallbackException;

/** Supplies the name and password an {@link AuthSaslClient} needs. */
public interface AuthCallbackHandler {
    void handle(AuthCallback[] callbacks) throws IOException, UnsupportedCallbackException;
}
