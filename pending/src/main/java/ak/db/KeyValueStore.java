package ak.db;

import com.tencent.mmkv.MMKV;

/**
 * The app-wide key-value store (not per account): discovery caches, debug switches, crash marks.
 */
public class KeyValueStore {
    private static final String STORE_ID = "akey_kv";

    private KeyValueStore() {
    }

    public static MMKV KV() {
        return MMKV.mmkvWithID(STORE_ID);
    }
}
