/*
 * Defines the two binder calls of the dynamic links service and how a caller reaches them.
 * asInterface returns the in-process object when the binder is local, otherwise wraps it in a
 * proxy. The proxy marshals each call into a Parcel headed by the service descriptor and sends it
 * with a fixed transaction code (1 for resolveLink, 2 for createShortLink). It then rethrows any
 * exception the remote side wrote into the reply. When transact returns false and a default
 * implementation is set, the proxy hands the call to that implementation instead.
 */
package app.links;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IPC interface for the Firebase Dynamic Links service, with a stub that
 * resolves a binder to a local implementation or a remote proxy.
 */
public interface DynamicLinksService extends IInterface {

    abstract class DynamicLinksServiceStub extends Binder implements DynamicLinksService {

        private static class DynamicLinksServiceProxy implements DynamicLinksService {
            private IBinder remote;

            /**
             * Fallback target for both proxy methods when transact returns false; read through
             * getDefaultImpl.
             */
            public static DynamicLinksService defaultImpl;

            DynamicLinksServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void resolveLink(ResultCallback resultCallback, String s) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.google.firebase.dynamiclinks.internal.IDynamicLinksService");
                    // A null callback is sent as a null binder, so the service receives no
                    // callback object.
                    _data.writeStrongBinder(resultCallback != null ? resultCallback.asBinder() : null);
                    _data.writeString(s);
                    // Flag 0 makes this a blocking two-way call; code 1 is the one the service
                    // maps to resolveLink.
                    boolean _status = remote.transact(1, _data, _reply, 0);
                    if (!_status && DynamicLinksServiceStub.getDefaultImpl() != null) {
                        DynamicLinksServiceStub.getDefaultImpl().resolveLink(resultCallback, s);
                        return;
                    }
                    // Turns any exception the service wrote into the reply into a local throw;
                    // reached only when no fallback took the call.
                    _reply.readException();
                } finally {
                    // Both pooled parcels are returned here whether the call succeeds, throws or
                    // is delegated.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void createShortLink(ResultCallback resultCallback, Bundle bundle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.google.firebase.dynamiclinks.internal.IDynamicLinksService");
                    _data.writeStrongBinder(resultCallback != null ? resultCallback.asBinder() : null);
                    // The 1/0 marker ahead of the bundle lets the receiver tell a null bundle from
                    // a present one.
                    if (bundle != null) {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Code 2 selects createShortLink on the service side.
                    boolean _status = remote.transact(2, _data, _reply, 0);
                    if (!_status && DynamicLinksServiceStub.getDefaultImpl() != null) {
                        DynamicLinksServiceStub.getDefaultImpl().createShortLink(resultCallback, bundle);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static DynamicLinksService getDefaultImpl() {
            return DynamicLinksServiceProxy.defaultImpl;
        }

        public static DynamicLinksService asInterface(IBinder obj) {
            // A null binder yields a null interface rather than a proxy.
            if (obj == null) return null;
            // Uses the same descriptor the proxy writes as its interface token; a match means the
            // binder is local and is called directly, with no marshalling.
            IInterface iin = obj.queryLocalInterface("com.google.firebase.dynamiclinks.internal.IDynamicLinksService");
            if (iin != null && iin instanceof DynamicLinksService) {
                return (DynamicLinksService) iin;
            }
            return new DynamicLinksServiceProxy(obj);
        }
    }

    void resolveLink(ResultCallback resultCallback, String s) throws RemoteException;
    void createShortLink(ResultCallback resultCallback, Bundle bundle) throws RemoteException;
}
