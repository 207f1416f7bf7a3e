package com.norsarex.mobilewedgetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** The settings screen picks the reader, connects, disconnects and sets the mode. */
@RunWith(RobolectricTestRunner.class)
public class MobileWedgeIMESettingActivityTest {
    private static final String OTHER_READER = "66:77:88:99:AA:BB";

    private ServiceController<MobileWedgeService> mService;
    private ActivityController<MobileWedgeIMESettingActivity> mScreen;

    @Before
    public void setUp() {
        Host.newProcess();
        Host.enableKeyboard(true);
        mService = Host.createService();
    }

    @After
    public void tearDown() {
        if (mScreen != null) {
            mScreen.destroy();
        }
        mService.destroy();
    }

    private MobileWedgeIMESettingActivity open() {
        mScreen = Robolectric.buildActivity(MobileWedgeIMESettingActivity.class).setup();
        Host.idle();
        Host.idle();
        return mScreen.get();
    }

    private static SharedPreferences ini() {
        return Host.app().getSharedPreferences("MobileWedgeIni", Context.MODE_PRIVATE);
    }

    private static CheckBoxPreference box(MobileWedgeIMESettingActivity screen, String key) {
        return (CheckBoxPreference) screen.findPreference(key);
    }

    private static boolean[] enabled(MobileWedgeIMESettingActivity screen) {
        return new boolean[] { screen.findPreference("settings_key_device_status").isEnabled(),
                screen.findPreference("settings_key_selected_device_id").isEnabled(),
                screen.findPreference("settings_key_auto_connect").isEnabled(),
                screen.findPreference("settings_key_mode_sel").isEnabled() };
    }

    @Test
    public void choosesAReaderThenConnectsAndDisconnects() {
        Host.pair(Host.READER, "Reader", OTHER_READER, "Other");
        MobileWedgeIMESettingActivity screen = open();
        ListPreference devices = (ListPreference) screen.findPreference("settings_key_selected_device_id");
        CheckBoxPreference status = box(screen, "settings_key_device_status");
        int index = Arrays.asList(devices.getEntryValues()).indexOf(Host.READER);
        assertEquals("Reader", devices.getEntries()[index]);
        assertEquals(OTHER_READER, devices.getEntryValues()[1 - index]);
        assertEquals("Other", devices.getEntries()[1 - index]);

        Host.choose(screen, Host.READER);
        assertEquals("Reader", devices.getSummary());
        assertEquals("Reader", ini().getString("settings_key_selected_device_name", null));
        assertEquals(Host.READER, ini().getString("settings_key_selected_device_id", null));

        Host.tick(screen, "settings_key_device_status");
        Host.waitFor(() -> screen.getString(R.string.settings_bluetooth_connected).equals(status.getTitle()));
        assertTrue(status.isChecked());
        assertTrue(Arrays.equals(new boolean[] { true, false, false, false }, enabled(screen)));

        box(screen, "settings_key_auto_connect").setChecked(true);
        Host.tick(screen, "settings_key_device_status");
        Host.waitFor(() -> screen.getString(R.string.settings_bluetooth_disconnected).equals(status.getTitle()));
        assertFalse(status.isChecked());
        assertFalse(box(screen, "settings_key_auto_connect").isChecked());
        assertTrue(Arrays.equals(new boolean[] { true, true, false, true }, enabled(screen)));
    }

    @Test
    public void masterModeIsSavedAndSentAndOrdersTheEnabledStates() {
        Host.pair(Host.READER, "Reader");
        MobileWedgeIMESettingActivity screen = open();
        Host.tick(screen, "settings_key_mode_sel");
        assertTrue(ini().getBoolean("settings_key_mode_sel", false));
        assertTrue(Arrays.equals(new boolean[] { true, false, false, true }, enabled(screen)));
        Host.tick(screen, "settings_key_device_status");
        assertNotNull("listens for the reader", Host.listeningSocket());
        mScreen.destroy();

        // Mode comes before auto connect, auto connect before the device list's state.
        ini().edit().putBoolean("settings_key_auto_connect", true).commit();
        mService.destroy();
        Host.newProcess();
        mService = Host.createService();
        assertTrue(Arrays.equals(new boolean[] { true, false, false, true }, enabled(open())));
        mScreen.destroy();
        ini().edit().putBoolean("settings_key_mode_sel", false).commit();
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("settings_key_mode_sel", false).commit();
        assertTrue(Arrays.equals(new boolean[] { false, false, true, false }, enabled(open())));
    }

    @Test
    public void boxesStillWorkWhileTheServiceIsGone() {
        Host.pair(Host.READER, "Reader");
        MobileWedgeIMESettingActivity screen = open();
        // The service's process dies, and Android reports the connection lost.
        for (ServiceConnection connection : shadowOf(Host.app()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(new ComponentName(Host.app(), MobileWedgeService.class));
        }
        Host.tick(screen, "settings_key_mode_sel");
        assertTrue(ini().getBoolean("settings_key_mode_sel", false));
        Host.tick(screen, "settings_key_device_status");
        Host.tick(screen, "settings_key_device_status");
        assertFalse(box(screen, "settings_key_device_status").isChecked());
    }

    @Test
    public void showsWhatStopsAConnection() {
        Host.enableKeyboard(false);
        MobileWedgeIMESettingActivity screen = open();
        assertTrue(Arrays.equals(new boolean[4], enabled(screen)));
        assertFalse(box(screen, "settings_key_device_status").isChecked());
        assertFalse(box(screen, "settings_key_auto_connect").isChecked());
        mScreen.destroy();

        Host.enableKeyboard(true);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        mScreen = Robolectric.buildActivity(MobileWedgeIMESettingActivity.class).setup();
        assertTrue(Arrays.equals(new boolean[4], enabled(mScreen.get())));
        Host.idle();
        Host.idle();
        assertFalse("the status reply enables no connection", enabled(mScreen.get())[0] || enabled(mScreen.get())[1]);
        mScreen.destroy();
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        Host.pair();
        assertEquals(Host.app().getString(R.string.settings_bluetooth_no_pairing_device),
                open().findPreference("settings_key_selected_device_id").getSummary());
        mScreen.destroy();

        Host.pair(OTHER_READER, "Other");
        ini().edit().putString("settings_key_selected_device_name", "Reader").commit();
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("settings_key_selected_device_id", Host.READER).commit();
        assertEquals("Reader" + Host.app().getString(R.string.settings_bluetooth_not_pairing_selected_device),
                open().findPreference("settings_key_selected_device_id").getSummary());
    }
}
