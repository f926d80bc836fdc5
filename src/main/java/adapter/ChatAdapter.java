package adapter;

import listener.ForwardListener;

/** A chat list adapter that refreshes when messages it forwarded are done. */
public interface ChatAdapter extends ForwardListener {
}
