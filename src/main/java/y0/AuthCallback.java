package y0;

import javax.security.auth.callback.Callback;

/** A callback an {@link AuthSaslClient} asks its {@link AuthCallbackHandler} to fill. */
public interface AuthCallback extends Callback {
}
