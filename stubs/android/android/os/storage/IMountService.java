/*
 * Stand-in for the phone vendor's mount service interface, which no registry serves: the phone
 * registers a Stub as the "mount" binder service, and asInterface finds it in the binder.
 */
package android.os.storage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMountService extends IInterface {

    /**
     * Whether a removable card is in.
     */
    boolean isSDExist() throws RemoteException;

    abstract class Stub extends Binder implements IMountService {
        private static final String DESCRIPTOR = "android.os.storage.IMountService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service that the binder holds, or null when it holds none.
         */
        public static IMountService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IMountService ? (IMountService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
