/*
 * Lets other components ask the tracker service, possibly from another process, whether it is
 * connected to the gateway and logged in. The service subclasses Stub and implements isConnected.
 * A client passes the IBinder it got from binding to asInterface, which returns either the service
 * object itself or a Proxy. The Proxy sends one transaction, and the reply carries the boolean
 * answer.
 */
package ru.oblerex.mobiletracker;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Связь со службой треккера (Java form of the AIDL interface
 * <pre>
 * interface IConnectionServiceAidl {
 *     boolean isConnected();
 * }
 * </pre>).
 */
public interface IConnectionServiceAidl extends IInterface {

	/** @return true - служба треккера на связи со шлюзом и вошла в него.
	 */
	boolean isConnected() throws RemoteException;

	/** Сторона службы: ConnectionService возвращает наследника этого класса из onBind.
	 */
	abstract class Stub extends Binder implements IConnectionServiceAidl {
		/**
		 * Proxy writes this string as the interface token and onTransact checks it, so both ends
		 * must use the same string.
		 */
		private static final String DESCRIPTOR = "ru.oblerex.mobiletracker.IConnectionServiceAidl";
		static final int TRANSACTION_isConnected = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			// Registering the descriptor lets queryLocalInterface hand this same object to callers
			// in this process, with no parcelling.
			this.attachInterface(this, DESCRIPTOR);
		}

		/** Returns the local object when the service runs in this process, else a proxy.
		 */
		public static IConnectionServiceAidl asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IConnectionServiceAidl) {
				return (IConnectionServiceAidl) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_isConnected:
					// Rejects a caller whose interface token differs, before isConnected runs.
					data.enforceInterface(DESCRIPTOR);
					boolean result = this.isConnected();
					reply.writeNoException();
					// The boolean travels as an int, 1 for true and 0 for false, and Proxy treats
					// any non-zero value as true.
					reply.writeInt(result ? 1 : 0);
					return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IConnectionServiceAidl {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public boolean isConnected() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_isConnected, data, reply, 0);
					// If the service wrote an exception in place of a result, it is rethrown here,
					// before the int is read.
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
