/*
 * Subclasses build a request with newRequestParcel, append their arguments, and pass the parcel to
 * transactAndRead, which sends it and returns the reply.
 */
package app.referrer;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Minimal IPC base for the Play "external referrer" service: builds request
 * parcels with the service descriptor and runs transaction 1 on the remote
 * binder.
 */
public class InstallReferrerServiceProxy implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    protected InstallReferrerServiceProxy(IBinder remote) {
        this.remote = remote;
        this.descriptor = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";
    }

    protected final Parcel newRequestParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    /**
     * The finally block recycles the request parcel in every case, so callers must not touch it
     * afterwards. On success the caller owns the returned reply and must recycle it. A
     * RuntimeException recycles the reply before rethrowing.
     */
    protected final Parcel transactAndRead(Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(1, parcel, reply, 0);
            // Rethrows locally any exception the service wrote into the reply.
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }
}
