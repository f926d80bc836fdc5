package ak.db;

import com.tencent.mmkv.MMKV;

import app.AppContextProvider;

/**
 * The app-wide key-value store (not per account): discovery caches, debug switches, crash marks.
 */
public class KeyValueStore {
    private static final String STORE_ID = "akey_kv";

    private KeyValueStore() {
    }

    /** The launcher reads it before the privacy gate, so it opens the store itself when needed. */
    public static MMKV KV() {
        MMKV.initialize(AppContextProvider.get());
        return MMKV.mmkvWithID(STORE_ID);
    }
}
