/*
 * Runs a bound service that lets other apps install, uninstall, check for and launch packages in
 * container 1 through Binder calls. Every bind returns the single stub held in serviceStub.
 * Install and uninstall first compare the caller's signing public key against one fixed key
 * string. Accepted requests go to the ContainerServiceAdapter singleton, and its numeric status is
 * turned into a true or false on the caller's callback. The availability and launch-intent queries
 * skip the signature check.
 */
package com.sec.knox.containeragent.service.containermanager;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.sec.enterprise.knox.EnterpriseContainerCallback;
import com.sec.knox.containeragent.IContainerManagerCallback;
import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.app.ECMAdapter;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;

import java.security.PublicKey;
import java.security.cert.CertificateException;

public class ContainerManagerService extends Service {

	/**
	 * One stub instance serves every client, so its methods may run concurrently on Binder threads
	 * and must keep no per-call state in fields.
	 */
	private IContainerManagerService.Stub serviceStub = new IContainerManagerService.Stub() {
		private boolean checkCallerSignature() {
			boolean isCallerValidated = false;
			// Binder.getCallingUid is only meaningful while an incoming transaction is being
			// handled, which is why this helper is called directly from the interface methods.
			int callerUid = Binder.getCallingUid();

			PackageManager pkgMgr = getPackageManager();
			String pkgName;
			try {
				pkgName = pkgMgr.getNameForUid(callerUid);
				if(pkgName != null) {
					PackageInfo pInfo = pkgMgr.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
					Signature[] signatures = pInfo.signatures;
					String[] arrSign   = new String[signatures.length];
					PublicKey[] pubKey = new PublicKey[signatures.length];
					String[] pubkStr   = new String[signatures.length];
					// Signatures are checked in order and the loop stops at the first whose public
					// key's toString form equals the fixed string. The decision therefore rests on
					// that exact text, including the key provider's formatting.
					for(int i=0; i<signatures.length; i++) {
						arrSign[i] = signatures[i].toCharsString();
						pubKey[i] = signatures[i].getPublicKey();
						pubkStr[i] = pubKey[i].toString();
						if("OpenSSLRSAPublicKey{modulus=87968cead7b144a9d31a2209c8c4e9b481bbad5f89160c661d4b9bd4fca61ac131994dea46c2142f0fb294147dd2980091bf2dd15d367e7d15175db67d8d3531f0fb49baf7a1bff7fdb35e15fe64939b6d7daa3e0e0c2ea6d6321190328c2461e74a1767d927705b80abe1061864c3bba510f1bd555554a72b75c2eec5810daf,publicExponent=10001}".equals(pubKey[i].toString())) {
							LOG.i("ContainerManagerService: installPackage()!!! SamsungApps MATCH");
							isCallerValidated = true;
							break;
						}
					}
					if(!isCallerValidated){
						LOG.i("ContainerManagerService: installPackage()!!! NOT MATCH");
					}
				} else {
					LOG.i("ContainerManagerService: Caller has no name");
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			}
			return isCallerValidated;
		}

		@Override
		public boolean installPackage(String pkg, IContainerManagerCallback callback) throws RemoteException {
			boolean retValue = false;
			// A final copy lets the anonymous callback below capture it.
			final IContainerManagerCallback mCallback = callback;
			LOG.i("ContainerManagerService: installPackage()!!! pkg="+pkg+", callback="+callback);
			// true here only means the request was accepted and handed off. The real outcome
			// arrives later through the callback.
			if(checkCallerSignature()) {
				retValue = true; // its returning true at this case
				ContainerServiceAdapter.getInstance().installAppStorePackage(1, pkg, new EnterpriseContainerCallback() {
					@Override
					public void updateStatus(int statusType, Bundle extras) {
						String pkgPath = extras.getString("packageName");
						// Only status 1006 counts as success, and every other status is reported
						// as failure. A null caller callback is logged rather than called.
						if(statusType == 1006) {
							LOG.i("ContainerManagerService: "+pkgPath+" : CONTAINER_PACKAGE_INSTALL_SUCCESS");
							try {
								if(mCallback != null) {
									mCallback.updateStatus(true);
								} else {
									LOG.e("ContainerManagerService: callback is null...ERROR");
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						} else {
							LOG.e("ContainerManagerService: "+pkgPath+" : CONTAINER_PACKAGE_INSTALL_FAILURE");
							try {
								if(mCallback != null) {
									mCallback.updateStatus(false);
								} else {
									LOG.e("ContainerManagerService: callback is null...ERROR");
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}, 503, 3);
			}
			return retValue;
		}

		@Override
		public boolean uninstallPackage(String pkg, IContainerManagerCallback callback) throws RemoteException {
			boolean retValue = false;
			final IContainerManagerCallback mCallback = callback;
			LOG.i("ContainerManagerService: uninstallPackage()!!! packageName="+pkg+", callback="+callback);
			if(checkCallerSignature()) {
				retValue = true; // its returning true at this case
				// The returned true again signals acceptance only.
				String strpkgDefGW, pkgName;
				strpkgDefGW = "sec_container_1.";
				// strip the container prefix to get the core package name
				if(pkg.startsWith(strpkgDefGW)) {
					LOG.i("ContainerManagerService: "+pkg+" has container prefix.");
					// For example, "sec_container_1.com.example.app" becomes "com.example.app",
					// while a name without the prefix is passed on unchanged.
					pkgName = pkg.substring(strpkgDefGW.length());
				} else {
					pkgName = pkg;
				}
				ContainerServiceAdapter.getInstance().uninstallAppStorePackage(1, pkgName, new EnterpriseContainerCallback() {
					@Override
					public void updateStatus(int statusType, Bundle extras) {
						String pkgPath = extras.getString("packageName");
						// For uninstall the success status is 1008, and any other value reports
						// false to the caller.
						if(statusType == 1008) {
							LOG.i("ContainerManagerService: "+pkgPath+" : CONTAINER_PACKAGE_UNINSTALL_SUCCESS");
							try {
								if(mCallback != null) {
									mCallback.updateStatus(true);
								} else {
									LOG.e("ContainerManagerService: callback is null...ERROR");
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						} else {
							LOG.e("ContainerManagerService: "+pkgPath+" : CONTAINER_PACKAGE_UNINSTALL_FAILURE");
							try {
								if(mCallback != null) {
									mCallback.updateStatus(false);
								} else {
									LOG.e("ContainerManagerService: callback is null...ERROR");
								}
							} catch (RemoteException e) {
									e.printStackTrace();
							}
						}
					}
				});
			}
			return retValue;
		}

		@Override
		public boolean isContainerAvailable() throws RemoteException {
			boolean status = false;
			// Any bound client may query this, since no signature check is made.
			status = ECMAdapter.doesContainerExists(1);
			LOG.i("ContainerManagerService: isContainerAvailable()!!! status="+status);
			return status;
		}

		@Override
		public Intent getLaunchIntentForPackage(String pkg) throws RemoteException {
			Intent intent;
			// This can be null, in which case the stub's onTransact writes a 0 marker instead of
			// an intent.
			intent = ContainerServiceAdapter.getInstance().getLaunchIntentForPackage(1, pkg);
			LOG.i("ContainerManagerService: getLaunchIntentForPackage()!!! intent = "+intent);
			return intent;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		LOG.i("ContainerManagerService: ContainerManagerService onBind()");
		// The same stub is returned on every bind, so all clients share one Binder object.
		return serviceStub;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LOG.i("ContainerManagerService: ContainerManagerService onCreate()");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LOG.i("ContainerManagerService: ContainerManagerService onUnbind()");
		// The default Service.onUnbind returns false, so onRebind is not requested for later
		// binds.
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LOG.i("ContainerManagerService: ContainerManagerService onDestroy()");
	}
}
