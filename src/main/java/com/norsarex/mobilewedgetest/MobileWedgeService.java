/*
 * Runs an Android service that holds a Bluetooth link in one of two modes and reports on it to
 * bound clients. When mConnectMode is true it uses a BluetoothReceiver; when false it uses a
 * BluetoothConnector that connects to a stored, paired address. Binder calls post messages that
 * run later on the handler's thread, where they change the shared mode, address and connection
 * state. The helpers report back through resultConnect and receiveData, which broadcast to every
 * registered IMobileWedgeServiceCallback. currentStatus moves between disconnected, connecting and
 * connected, and setNotification posts a status notification only when the new status differs from
 * it. The service disconnects and stops itself once the MobileWedge input method is no longer
 * enabled.
 */
package com.norsarex.mobilewedgetest;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

/**
 * Mode, address, the auto-connect flag, the reentry guard and both Bluetooth helpers are static,
 * so they belong to the class rather than to one service instance. currentStatus, the alarm fields
 * and the notification manager are per instance and start fresh in each new instance.
 */
public class MobileWedgeService extends Service{

    /** class name for log */
    private static final String CLASS_NAME = "MobileWedgeService";

    /** get device status(message) */
    private static final int MSG_DEVICE_STATUS = 1;

    /** connect device(message) */
    private static final int MSG_CONNECT_DEVICE = 2;

    /** disconnect device(message) */
    private static final int MSG_DISCONNECT_DEVICE = 3;

    /** set connect mode(message) */
    private static final int MSG_SET_CONNECTMODE = 4;

    /** set auto connect(message) */
    private static final int MSG_SET_AUTOCONNECT = 5;

    /** set device address(message) */
    private static final int MSG_SET_DEVICEADDRESS = 6;

    /** read max count */
    private static final int READ_DATA_MAX_COUNT = 30;

    /** connected */
    private static final int DEVICE_CONNECTED = 1;

    /** connecting */
    private static final int DEVICE_CONNECTING = 2;

    /** disconnected */
    private static final int DEVICE_DISCONNECTED = 3;

    /** interval second */
    private static final int INTERVAL_SECOND = 15;

    /** notification id */
    private static final int NOTIFY_ID = 7777;

    /** read data count */
    private static int mReadDataCnt = 0;

    /** bluetooth connector */
    public static BluetoothConnector mBtConnector;

    /** bluetooth receiver */
    public static BluetoothReceiver mBtReceiver;

    /** set connectMode true:Bluetooth Master mode, false:Bluetooth Slave mode */
    private static boolean mConnectMode = false;

    /** set auto connect flg */
    private static boolean mAutoConnect = false;

    /** connect status */
    private static boolean mConnectStatus = false;

    /** connect address */
    private static String mConnectAddress = "";

    /** alarm manager */
    AlarmManager mAlarmMng;

    /** pending intent */
    PendingIntent mPendingIntent;

    /** notification manager */
    private NotificationManager mNotifyMng;

    /**  callback ( to Activity )  */
    public final RemoteCallbackList<IMobileWedgeServiceCallback> mMobileWedgeServiceCallbacks
                                                                         = new RemoteCallbackList<IMobileWedgeServiceCallback>();

    /** for check receiver or connection successfully */
    private int currentStatus = DEVICE_DISCONNECTED;

    /** guards resultConnect against reentry */
    private static boolean mStartFuncFlg;

    /** bluetooth adapter state receiver */
    private final BluetoothStateReceiver mBluetoothStateReceiver = new BluetoothStateReceiver();

    /**
     *  handler message
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler()
    {
        // Every binder request lands here after its delay, so requests are handled one at a time
        // on the thread that created the service, not on the binder threads that received them.
        @Override
        public void handleMessage(Message message)
        {
            execHandleMessage(message);
        }

    };

    /**  aidl binder  */
    private final IMobileWedgeService.Stub mMobileWedgeBinder = new IMobileWedgeService.Stub() {

        // The status is not returned to the caller; it arrives later through notifyDeviceStatus on
        // each registered callback, after btGetDeviceStatus runs.
        @Override
        public void getDeviceStatus() throws RemoteException
        {
            Message message = new Message();

            message.what = MSG_DEVICE_STATUS;
            // Every binder method posts with the same 100 ms delay, so requests run in the order
            // they were made. For example, setConnectMode(true) followed by connectDevice() sets
            // the mode before btConnectDevice reads it.
            mHandler.sendMessageDelayed(message, 100);
        }

        @Override
        public void connectDevice() throws RemoteException
        {
            Message message = new Message();

            message.what = MSG_CONNECT_DEVICE;
            mHandler.sendMessageDelayed(message, 100);
        }

        @Override
        public void disconnectDevice() throws RemoteException
        {
            Message message = new Message();

            message.what = MSG_DISCONNECT_DEVICE;
            mHandler.sendMessageDelayed(message, 100);
        }

        @Override
        public void setConnectMode(boolean setMode) throws RemoteException
        {
            Message message = new Message();

            message.what = MSG_SET_CONNECTMODE;

            Bundle bundle = new Bundle();
            // The bundle key must match the key execHandleMessage reads with. If it were missing,
            // getBoolean would quietly return false.
            bundle.putBoolean("MSG_SET_CONNECTMODE", setMode);
            message.setData(bundle);

            mHandler.sendMessageDelayed(message, 100);
        }

        @Override
        public void setAutoConnect(boolean setStatus) throws RemoteException
        {
            Message message = new Message();

            message.what = MSG_SET_AUTOCONNECT;

            Bundle bundle = new Bundle();
            bundle.putBoolean("MSG_SET_AUTOCONNECT", setStatus);
            message.setData(bundle);

            mHandler.sendMessageDelayed(message, 100);
        }

        @Override
        public void setDeviceAddress(String setAddress) throws RemoteException
        {
            Message message = new Message();

            message.what = MSG_SET_DEVICEADDRESS;

            Bundle bundle = new Bundle();
            // A null or empty address is stored as given. getSelectedDeviceAddress later treats
            // both as no device selected.
            bundle.putString("MSG_SET_DEVICEADDRESS", setAddress);
            message.setData(bundle);

            mHandler.sendMessageDelayed(message, 100);
        }

        // Null callbacks are ignored. RemoteCallbackList keys entries by their binder and drops a
        // callback when its process dies, so the broadcast loops only see live clients.
        @Override
        public void registerNotify(IMobileWedgeServiceCallback cb) throws RemoteException
        {
            if (cb != null) {
                AppLog.print(AppLog.DEBUG, CLASS_NAME, "registerNotify",
                        "mMobileWedgeServiceCallbacks - register");
                mMobileWedgeServiceCallbacks.register(cb);
            }
        }

        @Override
        public void unregisterNotify(IMobileWedgeServiceCallback cb) throws RemoteException
        {
            if (cb != null) {
                AppLog.print(AppLog.ERROR, CLASS_NAME, "unregisterNotify",
                        "mMobileWedgeServiceCallbacks - unregister");
                mMobileWedgeServiceCallbacks.unregister(cb);
            }
        }

    };

    /**
     * onCreate
     */
    @Override
    public void onCreate() {
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "onCreate", "Start");
        super.onCreate();
        mNotifyMng = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // This receiver stays registered for the whole life of the instance. onDestroy unregisters
        // it, and the two calls must stay paired.
        registerReceiver(mBluetoothStateReceiver, filter);
        // Arms a single alarm 15 s from now. When it fires, it restarts this service with the
        // interval action, which onStart routes to btSetInterval.
        initAlarm();
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "onCreate", "End");
        // resultConnect ignores every report while this static flag is false, and false is its
        // default until the first onCreate has run.
        mStartFuncFlg = true;
    }

    /**
     * onStart
     */
    @Override
    public void onStart(Intent intent, int startId) {
        // Runs for each startService call, including the alarm's PendingIntent, so the action
        // string selects between the boot path and the periodic check.
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "onStart", "Start");
        if (intent != null) {
            // Read once here and reused by both action branches and by the input method check
            // below.
            SharedPreferences pref = getSharedPreferences("MobileWedgeIni", MODE_PRIVATE);
            if (intent.getAction() != null) {
                AppLog.print(AppLog.ERROR, CLASS_NAME, "onStart",
                        "intent.getAction() = [" + intent.getAction().toString() + "]");

                // boot intent
                if (intent.getAction().equals(this.getText(R.string.mobilewedge_boot_action).toString())) {
                    // get autoConnectStatus
                    mAutoConnect = pref.getBoolean(this.getText(R.string.settings_key_auto_connect).toString(), false);
                    AppLog.print(AppLog.ERROR, CLASS_NAME, "onStart",
                            "mAutoConnect = [" + String.valueOf(mAutoConnect) + "]");

                    // get connect address
                    mConnectAddress = pref.getString(this.getText(R.string.settings_key_selected_device_id).toString(), "");
                    AppLog.print(AppLog.ERROR, CLASS_NAME, "onStart",
                            "mConnectAddress = [" + mConnectAddress + "]");

                    // get connectMode
                    mConnectMode = pref.getBoolean(this.getText(R.string.settings_key_mode_sel).toString(), false);
                    AppLog.print(AppLog.ERROR, CLASS_NAME, "onStart",
                            "mConnectMode = [" + mConnectMode + "]");

                    // connect device
                    if (mConnectMode) {
                        // Only master mode connects at boot. In slave mode the saved settings are
                        // loaded but no connection starts. mAutoConnect is read here but not used
                        // on this path.
                        btConnectDevice();
                    }

                } else if (intent.getAction().equals(this.getText(R.string.auto_connect_interval_action).toString())) {
                    // for auto connectMode
                    btSetInterval();
                }

            } else {
                // A start without an action still reaches the input method check below.
                AppLog.print(AppLog.ERROR, CLASS_NAME, "onStart", "intent.getAction() = [null]");
            }

            // disable mobilewedge ime
            if (!enabledMobileWedgeIME()) {

                // disconnect device
                btDisconnectDevice();

                // stop service
                Intent thisIntent = new Intent(this, MobileWedgeService.class);
                // After stopping itself, the service clears the stored auto-connect setting, so
                // later boot starts load false into mAutoConnect.
                stopService(thisIntent);

                // set false to auto connect
                SharedPreferences.Editor editPref = pref.edit();
                editPref.putBoolean(getText(R.string.settings_key_auto_connect).toString(), false);
                editPref.commit();
            }
        } else {
            AppLog.print(AppLog.ERROR, CLASS_NAME, "onStart -- intent", "null");
        }
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "onStart", "End");
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        AppLog.print(AppLog.ERROR, CLASS_NAME, "onDestroy", "Start");
        // Both helpers are ended and their static references cleared, so a later instance builds
        // new ones: the receiver in btConnectDevice, the connector in getSelectedDeviceAddress.
        if (mBtConnector != null) {
            mBtConnector.end();
        }
        mBtConnector = null;
        if (mBtReceiver != null ) {
            mBtReceiver.end();
        }
        mBtReceiver = null;
        // Removes the status notification posted under NOTIFY_ID.
        mNotifyMng.cancelAll();
        unregisterReceiver(mBluetoothStateReceiver);
        stopAlarm();
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "onDestroy","mMobileWedgeServiceCallbacks - kill");
        // kill unregisters every callback and disables the list, so registerNotify calls made
        // afterwards have no effect on this instance.
        mMobileWedgeServiceCallbacks.kill();
        super.onDestroy();
        AppLog.print(AppLog.ERROR, CLASS_NAME, "onDestroy", "End");
    }

    /**
     * onBind
     */
    @Override
    public IBinder onBind(Intent arg0) {
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "onBind", "Start");
        // Every client is handed the same stub, so all clients share this service's state.
        return mMobileWedgeBinder;
    }

    /**
     * onUnbind
     */
    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "onUnbind", "Start");
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    /**
     * handle message
     *
     * @param message
     */
    private void execHandleMessage(Message message) {
        // getData creates an empty bundle when none was set, so this is never null, even for
        // messages that carry no arguments.
        Bundle bundle = message.getData();

        switch (message.what) {
            // get deviceStatus
            case MSG_DEVICE_STATUS:
                btGetDeviceStatus();
                break;

            // connect device
            case MSG_CONNECT_DEVICE:
                AppLog.print(AppLog.ERROR, CLASS_NAME, "MSG_SET_CONNECTMODE before mConnectMode",
                        String.valueOf(mConnectStatus));
                btConnectDevice();
                AppLog.print(AppLog.ERROR, CLASS_NAME, "MSG_SET_CONNECTMODE after mConnectMode",
                        String.valueOf(mConnectStatus));
                break;

            // disconnect device
            case MSG_DISCONNECT_DEVICE:
                AppLog.print(AppLog.ERROR, CLASS_NAME, "MSG_SET_CONNECTMODE before mConnectMode",
                        String.valueOf(mConnectStatus));
                btDisconnectDevice();
                AppLog.print(AppLog.ERROR, CLASS_NAME, "MSG_SET_CONNECTMODE after mConnectMode",
                        String.valueOf(mConnectStatus));
                break;

            // set connectMode
            case MSG_SET_CONNECTMODE:
                boolean setMode = bundle.getBoolean("MSG_SET_CONNECTMODE");

                AppLog.print(AppLog.ERROR, CLASS_NAME, "MSG_SET_CONNECTMODE before setMode",
                        String.valueOf(setMode));
                AppLog.print(AppLog.ERROR, CLASS_NAME, "MSG_SET_CONNECTMODE before mConnectMode",
                        String.valueOf(mConnectMode));

                // Changing the mode does not touch a link that is already open. It only affects
                // the next connect or disconnect, the connecting icon, and which helper
                // btSetInterval asks.
                mConnectMode = setMode;

                AppLog.print(AppLog.ERROR, CLASS_NAME, "MSG_SET_CONNECTMODE after setMode",
                        String.valueOf(setMode));
                AppLog.print(AppLog.ERROR, CLASS_NAME, "MSG_SET_CONNECTMODE after mConnectMode",
                        String.valueOf(mConnectMode));
                break;

            // set autoconnectMode
            case MSG_SET_AUTOCONNECT:
                boolean setStatus = bundle.getBoolean("MSG_SET_AUTOCONNECT");

                AppLog.print(AppLog.ERROR, CLASS_NAME, "MSG_SET_AUTOCONNECT before setStatus",
                        String.valueOf(setStatus));
                AppLog.print(AppLog.ERROR, CLASS_NAME, "MSG_SET_AUTOCONNECT before mAutoConnect",
                        String.valueOf(mAutoConnect));
                mAutoConnect = setStatus;
                // btSetInterval does not read mAutoConnect, so it runs the same check whichever
                // value was just set.
                btSetInterval();

                AppLog.print(AppLog.ERROR, CLASS_NAME, "MSG_SET_AUTOCONNECT after setStatus",
                        String.valueOf(setStatus));
                AppLog.print(AppLog.ERROR, CLASS_NAME, "MSG_SET_AUTOCONNECT after mAutoConnect",
                        String.valueOf(mAutoConnect));
                break;

            // set device address
            case MSG_SET_DEVICEADDRESS:
                String setDeviceAddress = bundle.getString("MSG_SET_DEVICEADDRESS");

                AppLog.print(AppLog.ERROR, CLASS_NAME, "MSG_SET_DEVICEADDRESS before setDeviceAddress",
                        setDeviceAddress);
                AppLog.print(AppLog.ERROR, CLASS_NAME, "MSG_SET_DEVICEADDRESS before mConnectAddress",
                        mConnectAddress);
                // A null value from a missing key is stored as is.
                mConnectAddress = setDeviceAddress;

                AppLog.print(AppLog.ERROR, CLASS_NAME, "MSG_SET_DEVICEADDRESS after setDeviceAddress",
                        setDeviceAddress);
                AppLog.print(AppLog.ERROR, CLASS_NAME, "MSG_SET_DEVICEADDRESS after mConnectAddress",
                        mConnectAddress);
                break;

        }
    }

    /**
     * get device status
     */
    private void btGetDeviceStatus() {
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "btGetDeviceStatus()", "Start");

        boolean result = false;

        // Only DEVICE_CONNECTED reports true. A link that is still connecting reports false.
        if (currentStatus == DEVICE_CONNECTED) {
            // get connection status
            result = true;
        }

        AppLog.print(AppLog.DEBUG, CLASS_NAME, "btGetDeviceStatus",
                "mMobileWedgeServiceCallbacks - beginBroadcast");
        // beginBroadcast and finishBroadcast must always be paired. N is a snapshot of the
        // registered clients, and each RemoteException is caught so one failing client does not
        // stop the others.
        final int N = mMobileWedgeServiceCallbacks.beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                mMobileWedgeServiceCallbacks.getBroadcastItem(i).notifyDeviceStatus(result);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "btGetDeviceStatus",
                "mMobileWedgeServiceCallbacks - finishBroadcast");
        mMobileWedgeServiceCallbacks.finishBroadcast();

        AppLog.print(AppLog.DEBUG, CLASS_NAME, "btGetDeviceStatus()", "End");

        // disable mobilewedge ime
        if (!enabledMobileWedgeIME()) {

            AppLog.print(AppLog.DEBUG, CLASS_NAME, "btGetDeviceStatus", "enabledMobileWedgeIME - false");

            // Once the status is reported, a disabled input method ends the link and stops the
            // service, just as onStart does.
            btDisconnectDevice();

            // stop service
            Intent thisIntent = new Intent(this, MobileWedgeService.class);
            stopService(thisIntent);

        }
    }

    /**
     * connect device
     */
    private void btConnectDevice() {
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "btConnectDevice()", "Start");

        // mConnectStatus records that a link is wanted. resultConnect reads it to decide whether a
        // failed master link is retried, and btDisconnectDevice clears it.
        mConnectStatus = true;

        // Acts only from DEVICE_DISCONNECTED. While connecting or connected the call does nothing
        // beyond leaving mConnectStatus true.
        if (currentStatus == DEVICE_DISCONNECTED) {
            if (mConnectMode) {
                // master mode
                if (mBtReceiver == null) {
                    AppLog.print(AppLog.ERROR, CLASS_NAME, "btConnectDevice()", " mBtReceiver == null ");

                    // The receiver is built once and reused. If initialize fails, the reference is
                    // dropped and the wanted flag cleared, so the next call tries again from
                    // scratch.
                    mBtReceiver = new BluetoothReceiver();
                    mBtReceiver.setMobileWedgeService(this);

                    if (!mBtReceiver.initialize()) {
                        mBtReceiver = null;
                        mConnectStatus = false;
                        return;
                    }
                }

                // Cancels the pending interval alarm. stopAlarm also nulls the alarm fields and
                // only onCreate re-arms them, so this instance gets no further interval checks.
                stopAlarm();

                // setNotification compares against currentStatus, so it must run before
                // setCurrentStatus. For example, with current 3 (disconnected) and new 2
                // (connecting) the notification is posted; in the reverse order both values would
                // be 2 and nothing would be shown.
                setNotification(DEVICE_CONNECTING);

                setCurrentStatus(DEVICE_CONNECTING);

                // The outcome arrives later through resultConnect, not as a return value.
                mBtReceiver.start();

            } else {
                // slave mode
                String lGetAddress = getSelectedDeviceAddress();
                // null means no address is stored, the connector failed to initialise, or the
                // device is not paired.
                if (lGetAddress == null) {
                    setNotification(DEVICE_DISCONNECTED);
                    // currentStatus is still DEVICE_DISCONNECTED here, so this notification call
                    // changes nothing and resultConnect(false) returns early without notifying
                    // clients.
                    resultConnect(false);
                    mConnectStatus = false;
                    return;
                }
                setNotification(DEVICE_CONNECTING);
                setCurrentStatus(DEVICE_CONNECTING);
                // mBtConnector cannot be null here, because getSelectedDeviceAddress only returns
                // an address after creating and initialising it.
                mBtConnector.start(lGetAddress);
            }

            mConnectStatus = true;

            AppLog.print(AppLog.DEBUG, CLASS_NAME, "btConnectDevice()", "End");
        }
    }

    /**
     * disconnect device
     */
    private void btDisconnectDevice() {
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "btDisconnectDevice()", "Start");
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "btDisconnectDevice()", "mStartFuncFlg   -   " + String.valueOf(mStartFuncFlg));

        // The receiver is ended in either mode, as the mode can change while it listens. The
        // connector is ended in slave mode only, since its failure report restarts a master link.
        if (mBtReceiver != null) {
            mBtReceiver.end();
        }

        if (!mConnectMode) {
            // slave mode
            if (mBtConnector != null) {
                mBtConnector.end();
            }
        }

        // With the flag cleared, a failure report that follows will not trigger reconnectDevice.
        mConnectStatus = false;

        // As in btConnectDevice, the notification is updated before currentStatus so the
        // comparison inside setNotification still sees the old status.
        setNotification(DEVICE_DISCONNECTED);

        setCurrentStatus(DEVICE_DISCONNECTED);

        AppLog.print(AppLog.DEBUG, CLASS_NAME, "btDisconnectDevice()", "End");
    }

    /**
     * set auto connect
     */
    private void btSetInterval() {
        // Does nothing unless the status is DEVICE_CONNECTED. In that case it asks the helper for
        // the current mode whether the link is still up.
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "btSetInterval()", "Start");
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "btSetInterval()  currentStatus", Integer.toString(currentStatus));

        if (currentStatus == DEVICE_CONNECTED) {
            if (!(mConnectMode ? mBtReceiver.isConnected() : mBtConnector.isConnected())) {
                // A link that is marked connected but has dropped is reported as a failure. In
                // master mode, with a link still wanted, resultConnect then reconnects.
                resultConnect(false);
            } else {
                stopAlarm();
            }
        }
    }

    /**
     * check mobilewedge ime(To determine whether it is enabled)
     *
     * @return
     */
    private boolean enabledMobileWedgeIME() {
        // Compares the service name of each enabled input method with the configured name. An
        // empty list gives false, and once a match is found the result stays true.
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "enabledMobileWedgeIME()", "Start");

        boolean result = false;

        // get InputMethodManager
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // get all enabled IME
        List<InputMethodInfo> list = imm.getEnabledInputMethodList();

        // search MobileWedgeIME
        for (int i = 0; i < list.size(); i++) {
            InputMethodInfo imi = list.get(i);
            if (imi.getServiceName().equals(getText(R.string.mobilewedge_ime_service_name).toString())) {
                result = true;
            }
        }

        AppLog.print(AppLog.DEBUG, CLASS_NAME, "enabledMobileWedgeIME() End", String.valueOf(result));

        return result;
    }

    /**
     * get selected device address
     *
     * @return
     */
    private String getSelectedDeviceAddress() {
        // Returns the stored address only when one is set, the connector is ready and the device
        // is paired; otherwise it returns null. As a side effect it creates mBtConnector on first
        // use.
        String result = null;
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "getSelectedDeviceAddress()", "Start");

        if ((mConnectAddress == null) || (mConnectAddress.equals(""))) {
            AppLog.print(AppLog.ERROR, CLASS_NAME, "getSelectedDeviceAddress()", "no selected bluetooth device");
            return result;
        }

        if (mBtConnector == null) {
            AppLog.print(AppLog.DEBUG, CLASS_NAME, "mBtConnector", "null");
            mBtConnector = new BluetoothConnector();
            mBtConnector.setMobileWedgeService(this);

            // A connector that fails to initialise is discarded, so the next call builds a fresh
            // one.
            if (!mBtConnector.initialize()) {
                mBtConnector = null;
                return result;
            }
        }

        // The stored address is returned only if the connector reports it as paired.
        if (mBtConnector.isPaired(mConnectAddress)) {
            AppLog.print(AppLog.DEBUG, CLASS_NAME, "getSelectedDeviceAddress()", "End");
            result = mConnectAddress;
        } else {
            AppLog.print(AppLog.DEBUG, CLASS_NAME, "getSelectedDeviceAddress()", "End");
        }

        return result;
    }

    /**
     * result connect
     *
     * @param result
     */
    public void resultConnect(boolean result) {
        // Public so the helpers, which are given this service through setMobileWedgeService, can
        // report connection outcomes.
        AppLog.print(AppLog.ERROR, CLASS_NAME, "resultConnect()", String.valueOf(result));
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "resultConnect()", "mStartFuncFlg   -   " + String.valueOf(mStartFuncFlg));

        // The static flag is cleared while a report is being handled, so any call that arrives
        // during that time, including one reached through reconnectDevice, is dropped.
        if (mStartFuncFlg) {
            mStartFuncFlg = false;

            // receive success setCurrentStatus
            if (result) {
                setNotification(DEVICE_CONNECTED);
                setCurrentStatus(DEVICE_CONNECTED);
            } else {

                // A failure while already disconnected restores the flag and returns without
                // notifying clients or reconnecting. For example, a failure report that comes
                // after btDisconnectDevice is ignored.
                if (currentStatus == DEVICE_DISCONNECTED) {
                    mStartFuncFlg = true;
                    return;
                }

                setNotification(DEVICE_DISCONNECTED);
                setCurrentStatus(DEVICE_DISCONNECTED);
            }

            // return connect result
            AppLog.print(AppLog.DEBUG, CLASS_NAME, "resultConnect", "mMobileWedgeServiceCallbacks - beginBroadcast");
            // Broadcast with the same pairing and per-client error handling as btGetDeviceStatus.
            final int N = mMobileWedgeServiceCallbacks.beginBroadcast();
            for (int i=0; i<N; i++) {
                try {
                    mMobileWedgeServiceCallbacks.getBroadcastItem(i).notifyDeviceStatus(result);
                } catch (RemoteException e) {
                    AppLog.print(AppLog.ERROR, CLASS_NAME, "resultConnect()", e.getMessage());
                }
            }
            AppLog.print(AppLog.DEBUG, CLASS_NAME, "resultConnect", "mMobileWedgeServiceCallbacks - finishBroadcast");
            mMobileWedgeServiceCallbacks.finishBroadcast();

            AppLog.print(AppLog.ERROR, CLASS_NAME, "resultConnect()", "End");

            // master mode and connect fail
            if ((mConnectMode) && (mConnectStatus) && (!result)) {
                // Worked case: in master mode with a link wanted, the receiver reports false, so
                // the status becomes disconnected and reconnectDevice calls btConnectDevice. That
                // call sees DEVICE_DISCONNECTED and starts the receiver again.
                reconnectDevice();
            }

            // Restored only after any reconnect, so reports raised during the reconnect are
            // dropped.
            mStartFuncFlg = true;
        }
    }

    /**
     * reconnect device
     */
    private void reconnectDevice() {
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "reconnectDevice()", "Start");

        if (mBtReceiver != null) {
            // The receiver is ended but its reference kept, so btConnectDevice restarts the same
            // object instead of building a new one.
            mBtReceiver.end();
        }

        // disable mobilewedge ime
        if (!enabledMobileWedgeIME()) {

            // If the input method is disabled, the service disconnects and stops instead of
            // reconnecting.
            btDisconnectDevice();

            // stop service
            Intent thisIntent = new Intent(this, MobileWedgeService.class);
            stopService(thisIntent);

        } else {
            btConnectDevice();
        }

    }

    /**
     * receive data
     *
     * @param recData
     */
    public void receiveData (String recData) {
        // mReadDataCnt is static and is not reset on connect or disconnect, so it counts calls
        // across links until the limit is passed.
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "receiveData()", "Start");
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "receiveData()", "recData = " + recData);

        // disconnect once more than READ_DATA_MAX_COUNT data have been received
        mReadDataCnt += 1;
        // With a limit of 30, calls 1 to 30 are broadcast. Call 31 resets the counter to 0 and
        // disconnects, and that call's data is not forwarded to clients.
        if (mReadDataCnt <= READ_DATA_MAX_COUNT) {
            // return received data
            final int N = mMobileWedgeServiceCallbacks.beginBroadcast();
            for (int i=0; i<N; i++) {
                try{
                    mMobileWedgeServiceCallbacks.getBroadcastItem(i).notifyReceiveData(recData);
                } catch (RemoteException e) {
                    AppLog.print(AppLog.ERROR, CLASS_NAME, "receiveData()", e.getMessage());
                    }
                }
            mMobileWedgeServiceCallbacks.finishBroadcast();
        } else {
            mReadDataCnt = 0;
            // btDisconnectDevice clears mConnectStatus, so this disconnect does not lead to a
            // reconnect.
            btDisconnectDevice();
        }
    }

    /**
     * set notification
     *
     * @param status
     */
    private void setNotification(int status) {
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "setNotification()", Integer.toString(status));
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "currentStatus", Integer.toString(currentStatus));

        // Nothing is posted when the status is unchanged, which is why callers update the
        // notification before currentStatus.
        if (currentStatus != status)
        {
            // The previous notification is cancelled before a new one is posted under the same id.
            mNotifyMng.cancel(NOTIFY_ID);
            CharSequence statusText = "";
            CharSequence tickerText = "";
            // Stays in use only for a status outside the three known values, since each case below
            // sets its own icon.
            int notifyIcon = R.drawable.mobilewedge_slave_connecting;

            switch (status)
            {
            case DEVICE_CONNECTED :
                statusText = getText(R.string.notification_status_text_connected);
                tickerText = getText(R.string.notification_ticker_text_connected);
                notifyIcon = R.drawable.mobilewedge_connected;
                break;
            case DEVICE_CONNECTING :
                // The connecting icon depends on the mode at the time of the call.
                if (mConnectMode) {
                    notifyIcon = R.drawable.mobilewedge_master_connecting;
                } else {
                    notifyIcon = R.drawable.mobilewedge_slave_connecting;
                }
                statusText = getText(R.string.notification_status_text_connecting);
                tickerText = getText(R.string.notification_ticker_text_connecting);
                break;
            case DEVICE_DISCONNECTED :
                statusText = getText(R.string.notification_status_text_disconnected);
                tickerText = getText(R.string.notification_ticker_text_disconnected);
                notifyIcon = R.drawable.mobilewedge_disconnect;
                break;
            }

            Notification notification = new Notification(
                    notifyIcon,
                    tickerText,
                    System.currentTimeMillis()
            );

            // pending activity for intent
            Intent keyboardSettingsIntent = new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
            // Tapping the notification opens the system input method settings.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, keyboardSettingsIntent, 0);
            notification.setLatestEventInfo(this, getText(R.string.app_name), statusText, contentIntent);
            // FLAG_AUTO_CANCEL dismisses the notification when the user taps it.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotifyMng.notify(NOTIFY_ID, notification);
        }

    }

    /**
     * set current status
     *
     * @param status
     */
    private void setCurrentStatus(int status) {
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "setCurrentStatus()", Integer.toString(status));
        // Sets currentStatus, which btConnectDevice, btSetInterval, resultConnect and
        // setNotification all read.
        currentStatus = status;
    }

    /**
     * broadcast receiver
     */
    private class BluetoothStateReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            AppLog.print(AppLog.DEBUG, "BluetoothStateReceiver", "onReceive", "Start");
            // Only STATE_TURNING_OFF triggers a disconnect; every other state change is
            // ignored.
            if (intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE) == BluetoothAdapter.STATE_TURNING_OFF)
            {
                // btDisconnectDevice clears mConnectStatus, so any failure report caused by
                // Bluetooth shutting down does not reconnect.
                btDisconnectDevice();
            }
        }

    }

    /**
     * Sets a single, non-repeating ELAPSED_REALTIME_WAKEUP alarm at now plus 15 * 1000 = 15000 ms.
     * It can wake the device, and it delivers the interval action to onStart.
     */
    private void initAlarm()
    {
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "initAlarm()", "Start");

        Intent intent = new Intent(this, MobileWedgeService.class);
        intent.setAction(getText(R.string.auto_connect_interval_action).toString());
        // Request code 0 and flags 0. The stored PendingIntent is what stopAlarm needs in order to
        // cancel this alarm.
        mPendingIntent = PendingIntent.getService(this, 0, intent, 0);

        mAlarmMng = (AlarmManager)getSystemService(ALARM_SERVICE);

        mAlarmMng.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + (INTERVAL_SECOND * 1000),
                mPendingIntent);
    }

    private void stopAlarm()
    {
        AppLog.print(AppLog.DEBUG, CLASS_NAME, "stopAlarm()", "Start");
        // After the first cancel both fields are null, so later calls do nothing until initAlarm
        // runs again.
        if (mAlarmMng != null && mPendingIntent != null)
        {
            mAlarmMng.cancel(mPendingIntent);
            mPendingIntent = null;
            mAlarmMng = null;
        }
    }

}
