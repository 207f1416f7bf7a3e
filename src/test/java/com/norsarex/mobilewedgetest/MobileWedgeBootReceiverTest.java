package com.norsarex.mobilewedgetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** At boot the service starts with what the settings screen saved. */
@RunWith(RobolectricTestRunner.class)
public class MobileWedgeBootReceiverTest {
    @Before
    public void setUp() {
        Host.newProcess();
        Host.enableKeyboard(true);
        Host.pair(Host.READER, "Reader");
    }

    /** Android delivers BOOT_COMPLETED, then the service intent the receiver started. */
    private static ServiceController<MobileWedgeService> boot(boolean masterMode) {
        Host.app().getSharedPreferences("MobileWedgeIni", Context.MODE_PRIVATE).edit()
                .putBoolean("settings_key_auto_connect", true)
                .putString("settings_key_selected_device_id", Host.READER)
                .putBoolean("settings_key_mode_sel", masterMode).commit();
        new MobileWedgeBootReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(MobileWedgeService.class.getName(), started.getComponent().getClassName());
        assertEquals(Host.app().getString(R.string.mobilewedge_boot_action), started.getAction());
        return Host.createService().withIntent(started).startCommand(0, 1);
    }

    @Test
    public void masterModeListensForTheReaderAtBoot() throws Exception {
        ServiceController<MobileWedgeService> service = boot(true);
        Host.Client client = new Host.Client(service);
        assertNotNull(Host.listeningSocket());
        Host.connectReader(Host.READER);
        Host.waitFor(() -> client.statuses.contains(true));
        service.destroy();
    }

    @Test
    public void slaveModeWaitsAndThenConnectsToTheSavedReader() throws Exception {
        ServiceController<MobileWedgeService> service = boot(false);
        Host.Client client = new Host.Client(service);
        assertNull(MobileWedgeService.mBtConnector);
        client.service.connectDevice();
        Host.waitFor(() -> client.statuses.contains(true));
        service.destroy();
    }

    @Test
    public void otherBroadcastsStartNothing() {
        new MobileWedgeBootReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_TIME_CHANGED));
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }
}
