/*
 * Runs the whole scan path under Robolectric. The keyboard is enabled, a reader is paired,
 * MobileWedgeService is created and the input method service gets a focused field. The settings
 * screen then picks that reader and ticks Device Status. Nothing is sent until the status title
 * shows the connected string. Then a barcode goes through the reader's socket, and the test waits
 * for the field to fill.
 */
package com.norsarex.mobilewedgetest;

import android.preference.PreferenceActivity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The README's start example (mvn -q test -Dtest=ScanExample). Android's part: the keyboard is
 * enabled and has a focused field, a reader is paired and scans through Robolectric's sockets.
 * The user picks the reader and ticks Device Status on the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
    @Test
    public void scan() throws Exception {
        Host.enableKeyboard(true);
        Host.pair(Host.READER, "Barcode reader");
        ServiceController<MobileWedgeService> service = Host.createService();
        EditText field = Host.focusedField(Robolectric.buildService(MobileWedgeIMEService.class).create());

        PreferenceActivity settings = Robolectric.buildActivity(MobileWedgeIMESettingActivity.class).setup().get();
        Host.idle();
        Host.choose(settings, Host.READER);
        Host.tick(settings, "settings_key_device_status");
        // The barcode is sent only after this wait, so the bytes go over a link that the settings
        // screen already reports as connected.
        Host.waitFor(() -> settings.getString(R.string.settings_bluetooth_connected)
                .equals(settings.findPreference("settings_key_device_status").getTitle()));

        // These are digits only, which Shift_JIS encodes as the same single bytes as ASCII.
        Host.send(Host.readerSocket(Host.READER), "4901234567894".getBytes("Shift_JIS"));
        Host.waitFor(() -> field.length() > 0);
        System.out.println("Focused field: " + field.getText());
        // Destroying the service only after the field has filled lets the scan finish while the
        // service is still running.
        service.destroy();
    }
}
