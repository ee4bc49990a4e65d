/*
 * Runs a started service that binds to a remote IDataService and either stores a string through it
 * or reads a stored value and submits it as the activation password for container 1.
 * onStartCommand turns each recognized action into a handler Message, and bindService either posts
 * it at once when a binding already exists or parks it on the connection object until
 * onServiceConnected sets mService. The handler makes the remote calls on AsyncTask's pool, and
 * the completion paths end in finishService, which broadcasts completion, unbinds and stops the
 * service. The static isActivating flag makes a second auto-activate request be dropped while one
 * is in flight.
 */
package com.sec.knox.containeragent.autoactivator;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.sec.enterprise.knox.EnterpriseContainerCallback;
import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.app.SettingsUtils;
import com.sec.knox.containeragent.app.util.ContainerNotification;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;
import com.sec.knox.store.IDataService;

public class ContainerAutoActivator extends Service {

    /**
     * Static, so it is shared by every instance in the process; it is set when an auto-activate
     * request is accepted and cleared when that attempt ends.
     */
    private static boolean isActivating = false;

    /**
     * Remote proxy set by onServiceConnected and cleared on disconnect; a non-null value lets
     * bindService post straight to the handler without binding again.
     */
    private IDataService mService = null;
    /**
     * Dispatches what 1 (save msg.obj through setData) and what 0 (fetch the stored string and
     * verify it); the binder calls are pushed to a background thread so they do not run on the
     * looper that created the service.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A message can arrive after onServiceDisconnected cleared the proxy; it is then
            // dropped without calling finishService.
            if (mService == null) {
                LOG.e("ContainerAutoActivator SERVICE IS NULL");
                return;
            }
            // Captured into a final local so the background Runnable keeps the proxy as it is now,
            // even if mService is cleared later.
            final IDataService service = mService;
            switch (msg.what) {
            case 1:
                LOG.e("ContainerAutoActivator SAVE");
                final String message = (String)msg.obj;
                AsyncTask.execute(new Runnable() {
                    public void run() {
                        try {
                            service.setData(message);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        // Runs whether or not setData threw, so a save request always unbinds and
                        // stops the service.
                        finishService();
                    }
                });
                break;
            case 0:
                AsyncTask.execute(new Runnable() {
                    public void run() {
                        try {
                            String result = service.getData();
                            // A null result ends the attempt here: the flag is cleared,
                            // needHookPassword is set and the notification refreshed before
                            // finishing.
                            if (result != null) {
                                LOG.e("ContainerAutoActivator ACTIVATE");
                                // Verification is asynchronous; its outcome arrives in
                                // VerifyCallback.updateStatus, which decides when to finish, so
                                // finishService is not called on this branch.
                                ContainerServiceAdapter.getInstance().verifyPasswordForActivation(
                                        1,
                                        result,
                                        new VerifyCallback(getApplicationContext()));
                            } else {
                                synchronized (ContainerAutoActivator.this) {
                                    isActivating = false;
                                }
                                ContainerUtils.needHookPassword = true;
                                LOG.e("ContainerAutoActivator STORED NULL");
                                ContainerNotification.updateNotfication(getApplicationContext());
                                finishService();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            synchronized (ContainerAutoActivator.this) {
                                isActivating = false;
                            }
                            ContainerNotification.updateNotfication(getApplicationContext());
                            finishService();
                        }
                    }
                });
                break;
            default:
                break;
            }
        }
    };

    /**
     * Holds the Message to post once the binding comes up, so a request made before connection is
     * not lost; only one pending message is kept and setPostCommand replaces it.
     */
    class ServiceConnectionForAutoActivation implements ServiceConnection {
        Message mPostCommand;

        public ServiceConnectionForAutoActivation(Message postCommand) {
            super();
            mPostCommand = postCommand;
        }

        public void setPostCommand(Message postCommand) {
            mPostCommand = postCommand;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LOG.i("ContainerAutoActivator bound! " + System.currentTimeMillis());

            // The proxy is published before posting so handleMessage finds mService non-null.
            mService = IDataService.Stub.asInterface(service);

            if (mPostCommand != null) {
                mHandler.sendMessage(mPostCommand);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Pending save and activate messages are removed, since with mService cleared the
            // handler would only log and discard them.
            mHandler.removeMessages(0);
            mHandler.removeMessages(1);
            mService = null;
        }
    };

    /**
     * One connection object per service instance, reused by every bindService call; finishService
     * nulls it if unbinding fails.
     */
    private ServiceConnectionForAutoActivation mServiceConnectionForAutoActivation = new ServiceConnectionForAutoActivation(
            null);


    /**
     * Entry point for other components: the action selects the branch in onStartCommand, and value
     * travels as the "string" extra, which only the save action reads.
     */
    public static void startService(Context context, String action, String value) {
        Intent intent = new Intent(action);
        intent.setClass(context, ContainerAutoActivator.class);
        intent.putExtra("string", value);
        context.startService(intent);
    }

    /**
     * Fires an explicit ACTION_COMPLETE broadcast to ContainerAutoActivatorReceiver through a
     * PendingIntent and startIntentSender; the receiver then clears the activation-in-progress
     * setting. Any exception is logged and swallowed so teardown goes on.
     */
    private void sendFinish() {
        Intent intent = new Intent("com.sec.knox.containeragent.autoactivator.ACTION_COMPLETE");

        intent.setComponent(new ComponentName(getPackageName(), ContainerAutoActivatorReceiver.class.getName()));

        PendingIntent pi = PendingIntent.getBroadcast(ContainerAutoActivator.this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent fillInIntent = new Intent();
        try {
            startIntentSender(pi.getIntentSender(), fillInIntent, Intent.FLAG_ACTIVITY_NEW_TASK,
                    Intent.FLAG_ACTIVITY_NEW_TASK, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        LOG.w("ContainerAutoActivator  : finished!");
    }

    /**
     * Shared teardown: notify completion, unbind, clear the flag, leave the foreground state and
     * stop. unbindService throws IllegalArgumentException when the connection is not registered;
     * the connection is then nulled so later calls only log.
     */
    private void finishService() {
        sendFinish();

        if (mServiceConnectionForAutoActivation == null) {
            LOG.e("ContainerAutoActivator mServiceConnectionForAutoActivation is NULL");
        } else {
            try {
                unbindService(mServiceConnectionForAutoActivation);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                mServiceConnectionForAutoActivation = null;
            }
        }
        isActivating = false;
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; work arrives only through startService intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        LOG.i("ContainerAutoActivator " + action);
        startForeground(0, new Notification());
        if (action.equalsIgnoreCase("com.sec.knox.containeragent.autoactivator.ACTION_AUTO_ACTIVATE")) {
            // Check-and-set under the lock so two back-to-back activate intents start a single
            // attempt.
            synchronized (this) {
                if (isActivating == false) {
                    isActivating = true;
                    Message msg = mHandler.obtainMessage();
                    msg.what = 0;
                    bindService(msg);
                } else {
                    Log.w("Activator", "already activating");
                }
            }
       } else if (action.equalsIgnoreCase("com.sec.knox.containeragent.autoactivator.ACTION_SAVE_CODE")) {
            // val is null when the extra is absent and is passed on to setData as is.
            String val = intent.getStringExtra("string");
            Message msg = mHandler.obtainMessage();
            msg.what = 1;
            msg.obj = val;
            bindService(msg);
        } else {
            // Unknown actions stop the service at once.
            stopSelf();
        }
        // START_NOT_STICKY: a process kill does not bring the service back with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Overload taking a Message: posts it at once when already bound, otherwise stores it on the
     * connection and binds to the data service by action and package, with BIND_AUTO_CREATE
     * starting that service if needed. A false return means no binding was made, so the request
     * ends through finishService.
     */
    private void bindService(Message msg) {

        if (mService != null) {
            LOG.i("ContainerAutoActivator already bound!");
            mHandler.sendMessage(msg);
        } else {
            LOG.i("ContainerAutoActivator Service is null! :(");
            mServiceConnectionForAutoActivation.setPostCommand(msg);
            Intent serviceIntent = new Intent("com.sec.knox.store.ACTION_GET_DATA_SERVICE");
            serviceIntent.setPackage("com.sec.knox.store");
            boolean ret = bindService(serviceIntent, mServiceConnectionForAutoActivation, BIND_AUTO_CREATE);
            if (false == ret) {
                ContainerNotification.updateNotfication(this);
                finishService();
            }
        }
    }

    /**
     * Polls container 1's status every 100 ms while it reads 90 or 91; once it reads any other
     * value it clears the flag, sends completion and, one minute later, calls forceCloseKNOXApps
     * and finishService. For example, 91, 91 and then another value give two re-posts about 200 ms
     * apart followed by the delayed finish.
     */
    public class PostAutoActivation implements Runnable {
        @Override
        public void run() {

            final int result = ContainerServiceAdapter.getInstance().getStatus(1);
            if (result == 91
                    || result == 90) {
                LOG.d("Check container state once again");
                mHandler.postDelayed(this, 100); // check container status in 100 ms
            } else {
                synchronized (ContainerAutoActivator.this) {
                    isActivating = false;
                }
                sendFinish();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SettingsUtils.forceCloseKNOXApps(getApplicationContext());
                        finishService();
                        LOG.d("Finished Activation");
                    }
                }, 60000); // 1 minute
            }
        }
    };

    /**
     * Receives the result of verifyPasswordForActivation: 71, 72 and 1015 end the attempt, 1014
     * hands off to PostAutoActivation, and any other code changes no state beyond the notification
     * refresh at the end.
     */
    public class VerifyCallback extends EnterpriseContainerCallback {
        private Context context;

        public VerifyCallback(Context context) {
            this.context = context;
        }

        // Will be called after verification of activation password.
        public void updateStatus(final int statusCode, final Bundle data) {
            Intent intent = null;

            switch (statusCode) {
            // Failure broadcasts reach only receivers holding the permission passed to
            // sendBroadcast and carry the status as errorCode.
            case 71:
                intent = new Intent("com.sec.knox.containeragent.activation.failed");
                intent.putExtra("errorCode", 71);
                sendBroadcast(intent, "com.sec.knox.containeragent.USE_KNOX_UI");
                Log.w("VerifyCallback2", "PASSWORD_VALIDATION_SYSTEM_KEY_API_FAILED");
                ContainerServiceAdapter.getInstance().setPasswordTimeoutImmediately(1);
                ContainerUtils.needHookPassword = true;
                synchronized (ContainerAutoActivator.this) {
                    isActivating = false;
                }
                finishService();
                break;
            case 72:
                intent = new Intent("com.sec.knox.containeragent.activation.failed");
                intent.putExtra("errorCode", 72);
                sendBroadcast(intent, "com.sec.knox.containeragent.USE_KNOX_UI");
                Log.w("VerifyCallback2", "PASSWORD_VALIDATION_SYSTEM_KEY_DEVICE_UNAUTHORIZED");
                ContainerServiceAdapter.getInstance().setPasswordTimeoutImmediately(1);
                ContainerUtils.needHookPassword = true;
                synchronized (ContainerAutoActivator.this) {
                    isActivating = false;
                }
                finishService();
                break;
            // The service keeps running here; PostAutoActivation is posted so polling runs on the
            // handler's thread, and it, not this branch, finishes the service.
            case 1014:
                intent = new Intent("com.sec.knox.containeragent.activation.success");
                sendBroadcast(intent, "com.sec.knox.containeragent.USE_KNOX_UI");
                ContainerServiceAdapter.getInstance().setPasswordTimeoutImmediately(1);
                Log.w("VerifyCallback2", "OK/");
                mHandler.post(new PostAutoActivation());
                break;
            case 1015:
                Log.w("VerifyCallback2", "NOK/");
                ContainerServiceAdapter.getInstance().setPasswordTimeoutImmediately(1);
                ContainerUtils.needHookPassword = true;
                synchronized (ContainerAutoActivator.this) {
                    isActivating = false;
                }
                finishService();
                break;
            }
            // Runs for every status code, including ones the switch does not handle.
            ContainerNotification.updateNotfication(context);
        }
    };
}
