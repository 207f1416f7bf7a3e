package com.norsarex.mobilewedgetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** The service's own jobs: its notification, the auto-connect alarm, Bluetooth off, keyboard off. */
@RunWith(RobolectricTestRunner.class)
public class MobileWedgeServiceTest {
    private ServiceController<MobileWedgeService> mService;
    private Host.Client mClient;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.enableKeyboard(true);
        Host.pair(Host.READER, "Reader");
        mService = Host.createService();
        mClient = new Host.Client(mService);
    }

    @After
    public void tearDown() {
        mService.destroy();
    }

    private static void assertNotification(int icon, int ticker, int text) {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getNotification(7777);
        assertEquals(icon, notification.icon);
        assertEquals(Host.app().getString(ticker), notification.tickerText.toString());
        assertEquals(Host.app().getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        assertEquals(Host.app().getString(text), shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, opens.getAction());
    }

    @Test
    public void notificationShowsEachLinkState() throws Exception {
        mClient.service.setConnectMode(true);
        mClient.service.connectDevice();
        Host.idle();
        assertNotification(R.drawable.mobilewedge_master_connecting, R.string.notification_ticker_text_connecting,
                R.string.notification_status_text_connecting);
        mClient.service.disconnectDevice();
        Host.idle();
        assertNotification(R.drawable.mobilewedge_disconnect, R.string.notification_ticker_text_disconnected,
                R.string.notification_status_text_disconnected);

        mClient.service.setConnectMode(false);
        ShadowBluetoothSocket socket = shadowOf(Host.readerSocket(Host.READER));
        socket.blockConnect();
        mClient.service.setDeviceAddress(Host.READER);
        mClient.service.connectDevice();
        Host.idle();
        assertNotification(R.drawable.mobilewedge_slave_connecting, R.string.notification_ticker_text_connecting,
                R.string.notification_status_text_connecting);
        socket.unblockConnect();
        Host.waitFor(() -> mClient.statuses.contains(true));
        assertNotification(R.drawable.mobilewedge_connected, R.string.notification_ticker_text_connected,
                R.string.notification_status_text_connected);
    }

    @Test
    public void autoConnectAlarmCancelsItselfForALiveLink() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 15000, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Host.app().getString(R.string.auto_connect_interval_action), fired.getAction());

        mClient.connectSlave();
        mService.withIntent(fired).startCommand(0, 2);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void autoConnectAlarmInMasterModeChecksTheReceiversLink() throws Exception {
        mClient.service.setConnectMode(true);
        mClient.service.connectDevice();
        Host.idle();
        Host.connectReader(Host.READER);
        Host.waitFor(() -> mClient.statuses.contains(true));
        mService.withIntent(new Intent(Host.app(), MobileWedgeService.class)
                .setAction(Host.app().getString(R.string.auto_connect_interval_action))).startCommand(0, 2);
        Host.idle();
        assertEquals(Arrays.asList(true), mClient.statuses);
    }

    @Test
    public void bluetoothTurningOffEndsTheLink() throws Exception {
        // The chosen reader is no longer paired, so the connect fails; turning off still works.
        Host.pair();
        mClient.service.setDeviceAddress(Host.READER);
        mClient.service.connectDevice();
        Host.idle();
        Host.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        Host.idle();

        Host.pair(Host.READER, "Reader");
        mClient.connectSlave();
        Host.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        Host.idle();
        assertFalse(mClient.statuses.contains(false));

        Host.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        Host.waitFor(() -> mClient.statuses.contains(false));
        assertNotification(R.drawable.mobilewedge_disconnect, R.string.notification_ticker_text_disconnected,
                R.string.notification_status_text_disconnected);
    }

    @Test
    public void keyboardNotEnabledStopsTheService() throws Exception {
        Context app = Host.app();
        mClient.connectSlave();
        app.getSharedPreferences("MobileWedgeIni", Context.MODE_PRIVATE).edit()
                .putBoolean("settings_key_auto_connect", true).commit();
        Host.enableKeyboard(false);

        mService.withIntent(new Intent(app, MobileWedgeService.class)).startCommand(0, 2);
        Host.waitFor(() -> mClient.statuses.contains(false));
        assertEquals(MobileWedgeService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(app.getSharedPreferences("MobileWedgeIni", Context.MODE_PRIVATE)
                .getBoolean("settings_key_auto_connect", true));

        mClient.statuses.clear();
        mClient.service.getDeviceStatus();
        Host.idle();
        assertEquals(1, mClient.statuses.size());
        assertEquals(MobileWedgeService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());

        // A master link that is lost is not listened for again.
        Host.enableKeyboard(true);
        mClient.service.setConnectMode(true);
        mClient.service.connectDevice();
        Host.idle();
        BluetoothSocket socket = Host.connectReader(Host.READER);
        Host.waitFor(() -> mClient.statuses.contains(true));
        Host.enableKeyboard(false);
        Host.sendAndGoAway(socket, "X".getBytes("Shift_JIS"));
        Intent[] stopped = new Intent[1];
        Host.waitFor(() -> (stopped[0] = shadowOf(Host.app()).getNextStoppedService()) != null);
        assertEquals(MobileWedgeService.class.getName(), stopped[0].getComponent().getClassName());
        assertEquals(null, Host.listeningSocket());
    }
}
