/*
 * Binder interface for three call events (accept, heartbeat, hang-up), each carrying my JID, the
 * peer JID and a chat id. Stub is the service side: it decodes each transaction into one of the
 * three methods. Proxy is the client side: it writes the same three strings and sends them.
 * Stub.asInterface returns the local object within the same process and a Proxy otherwise.
 */
package aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The core service's binder interface (as the AIDL compiler would write it). */
public interface ICoreService extends IInterface {
    void unstablechat_accept(String myJid, String peerJid, String chatId) throws RemoteException;

    void unstablechat_heart(String myJid, String peerJid, String chatId) throws RemoteException;

    void unstablechat_hangup(String myJid, String peerJid, String chatId) throws RemoteException;

    abstract class Stub extends Binder implements ICoreService {
        /**
         * Proxy writes this as the interface token and onTransact checks it, so both sides must
         * use the same text.
         */
        private static final String DESCRIPTOR = "aidl.ICoreService";
        /**
         * The three codes run consecutively from FIRST_CALL_TRANSACTION, and onTransact relies on
         * that range: a new method needs a code inside it or a wider range check.
         */
        static final int TRANSACTION_ACCEPT = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_HEART = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_HANGUP = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface finds it within
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ICoreService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Calls within the same process go straight to the object, without parcels.
            if (local instanceof ICoreService) {
                return (ICoreService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside the three go to Binder's default handling, which also answers the
            // framework's own transactions.
            if (code < TRANSACTION_ACCEPT || code > TRANSACTION_HANGUP) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the caller's token differs from DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            // The read order must match the write order in Proxy.call: me, then peer, then chat.
            String me = data.readString();
            String peer = data.readString();
            String chat = data.readString();
            if (code == TRANSACTION_ACCEPT) {
                unstablechat_accept(me, peer, chat);
            } else if (code == TRANSACTION_HEART) {
                unstablechat_heart(me, peer, chat);
            } else {
                unstablechat_hangup(me, peer, chat);
            }
            // Tells the caller that no exception occurred; Proxy.call reads this with
            // readException.
            reply.writeNoException();
            return true;
        }

        private static final class Proxy implements ICoreService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Shared by the three proxy methods; both parcels come from the pool and go back in
             * finally, even when transact throws.
             */
            private void call(int code, String me, String peer, String chat) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(me);
                    data.writeString(peer);
                    data.writeString(chat);
                    // Flags 0 makes this a two-way call that waits for the reply parcel.
                    remote.transact(code, data, reply, 0);
                    // Rethrows on this side any exception the service wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unstablechat_accept(String myJid, String peerJid, String chatId) throws RemoteException {
                call(TRANSACTION_ACCEPT, myJid, peerJid, chatId);
            }

            @Override
            public void unstablechat_heart(String myJid, String peerJid, String chatId) throws RemoteException {
                call(TRANSACTION_HEART, myJid, peerJid, chatId);
            }

            @Override
            public void unstablechat_hangup(String myJid, String peerJid, String chatId) throws RemoteException {
                call(TRANSACTION_HANGUP, myJid, peerJid, chatId);
            }
        }
    }
}
