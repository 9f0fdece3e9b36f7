/*
 * Defines a notification with no arguments and no result, sent across a binder when tag reading
 * ends. Stub is the receiving side: it answers the descriptor query and dispatches the single
 * transaction code to onTagReadFinished. Proxy is the sending side: it wraps a remote IBinder,
 * writes the descriptor token and reads the reply, so an exception thrown on the receiving side
 * reaches the caller. asInterface chooses between the two.
 */
package de.belsatix.audiobookplayer.playback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOnTagReadFinished extends IInterface {
	abstract class Stub extends Binder implements IOnTagReadFinished {
		private static final String DESCRIPTOR = "de.belsatix.audiobookplayer.playback.IOnTagReadFinished";

		/**
		 * Cast an IBinder object into an IOnTagReadFinished interface, generating
		 * a proxy if needed.
		 */
		public static IOnTagReadFinished asInterface(IBinder obj) {
			IOnTagReadFinished result;

			if (obj == null) {
				result = null;
			} else {
				IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
				// A binder that lives in this process hands back the Stub itself, so calls skip
				// parcel marshalling; any other binder is wrapped in a Proxy.
				if ((iface != null) && (iface instanceof IOnTagReadFinished)) {
					result = (IOnTagReadFinished) iface;
				} else {
					result = new Proxy(obj);
				}
			}

			return result;
		}

		/**
		 * Construct the stub and attach it to the interface.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case IBinder.INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;

				case TRANSACTION_onTagReadFinished:
					// Rejects a parcel whose interface token differs from the one Proxy writes.
					data.enforceInterface(DESCRIPTOR);
					onTagReadFinished();
					reply.writeNoException();
					return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		static final int TRANSACTION_onTagReadFinished = IBinder.FIRST_CALL_TRANSACTION;

		private static class Proxy implements IOnTagReadFinished {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onTagReadFinished() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onTagReadFinished, _data, _reply, 0);
					// Rethrows an exception the receiving side wrote into the reply.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	public void onTagReadFinished() throws RemoteException;
}
