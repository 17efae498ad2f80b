/*
 * Binder interface with a single call, send, which passes a Bundle across a process boundary and
 * returns an int. ReceiverServiceStub.asInterface turns an IBinder into a ReceiverService. An
 * object in the same process that implements the interface is returned directly; anything else is
 * wrapped in Proxy2, which marshals the call into a Parcel transaction. The descriptor string must
 * be identical on both ends.
 */
package app.receiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ReceiverService extends IInterface {
    int send(Bundle bundle) throws RemoteException;

    abstract class ReceiverServiceStub extends Binder implements ReceiverService {

        public static ReceiverService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface localInterface = obj.queryLocalInterface("com.facebook.ppml.receiver.IReceiverService");
                // A local binder is returned without a Parcel round trip. A remote binder, or a
                // local one of another type, gets a new Proxy2 on each call.
                return localInterface != null && localInterface instanceof ReceiverService ? (ReceiverService) localInterface : new Proxy2(obj);
            }
        }

        public static ReceiverService getDefaultImpl() {
            return Proxy2.sDefaultImpl;
        }

        private static class Proxy2 implements ReceiverService {
            private IBinder remote;
            /**
             * Static fallback that send consults when transact returns false. It stays null until
             * assigned.
             */
            public static ReceiverService sDefaultImpl;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public int send(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int result;
                try {
                    data.writeInterfaceToken("com.facebook.ppml.receiver.IReceiverService");
                    // The leading 1 or 0 tells the receiver whether a Bundle follows, so a null
                    // bundle is sent as a lone 0.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Falls back to the default implementation when the transaction is not handled
                    if (!this.remote.transact(1, data, reply, 0) && ReceiverServiceStub.getDefaultImpl() != null) {
                        result = ReceiverServiceStub.getDefaultImpl().send(bundle);
                        return result;
                    }

                    // readException rethrows any exception the remote side wrote, before the int
                    // result is read.
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    // Both parcels are recycled in finally, which also covers the early fallback
                    // return and any thrown exception.
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
