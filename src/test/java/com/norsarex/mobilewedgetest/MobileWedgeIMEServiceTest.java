package com.norsarex.mobilewedgetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.widget.EditText;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** What the reader sends reaches the focused field. */
@RunWith(RobolectricTestRunner.class)
public class MobileWedgeIMEServiceTest {
    private static final Charset SJIS = Charset.forName("Shift_JIS");

    private ServiceController<MobileWedgeService> mService;
    private ServiceController<MobileWedgeIMEService> mIme;
    private EditText mField;
    private Host.Client mClient;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.enableKeyboard(true);
        Host.pair(Host.READER, "Reader");
        mService = Host.createService();
        mIme = Robolectric.buildService(MobileWedgeIMEService.class).create();
        Host.idle();
        mField = Host.focusedField(mIme);
        mClient = new Host.Client(mService);
    }

    @After
    public void tearDown() {
        mIme.destroy();
        mService.destroy();
    }

    @Test
    public void slaveModeTypesReaderTextAndKeepsSplitCharactersWhole() throws Exception {
        mClient.connectSlave();

        BluetoothSocket socket = Host.readerSocket(Host.READER);
        byte[] kanji = "日本".getBytes(SJIS);
        byte[] first = concat("4901234567894".getBytes(SJIS), new byte[] { 0 },
                Arrays.copyOf(kanji, kanji.length - 1));
        Host.send(socket, first);
        Host.send(socket, new byte[] { kanji[kanji.length - 1], 0 });

        Host.waitFor(() -> mField.getText().toString().equals("4901234567894日本"));

        // The reader closes its end: the link is reported lost, and no empty pieces are sent on.
        shadowOf(socket).getInputStreamFeeder().close();
        Host.waitFor(() -> mClient.statuses.contains(false));
        assertFalse(mClient.data.contains(""));
    }

    @Test
    public void masterModeTypesReaderTextAndListensAgainWhenTheLinkIsLost() throws Exception {
        mClient.service.setConnectMode(true);
        mClient.service.connectDevice();
        Host.idle();
        BluetoothServerSocket listening = Host.listeningSocket();
        BluetoothSocket socket = Host.connectReader(Host.READER);
        Host.waitFor(() -> mClient.statuses.contains(true));

        Host.sendAndGoAway(socket, "ABC-123".getBytes(SJIS));
        Host.waitFor(() -> mField.getText().toString().equals("ABC-123"));
        Host.waitFor(() -> mClient.statuses.contains(false));

        Host.waitFor(() -> Host.listeningSocket() != null && Host.listeningSocket() != listening);
        BluetoothSocket second = Host.connectReader(Host.READER);
        Host.waitFor(() -> mClient.statuses.lastIndexOf(true) > mClient.statuses.indexOf(false));

        // This time the reader closes its end, and the phone listens again all the same.
        BluetoothServerSocket relistening = Host.listeningSocket();
        shadowOf(second).getInputStreamFeeder().close();
        Host.waitFor(() -> Host.listeningSocket() != null && Host.listeningSocket() != relistening);
    }

    @Test
    public void the31stPieceOfOneLinkIsDroppedAndDisconnects() throws Exception {
        mClient.connectSlave();

        BluetoothSocket socket = Host.readerSocket(Host.READER);
        StringBuilder typed = new StringBuilder();
        for (int i = 1; i <= 31; i++) {
            String piece = String.format("%02d;", i);
            Host.send(socket, piece.getBytes(SJIS));
            if (i <= 30) {
                typed.append(piece);
                Host.waitFor(() -> mField.getText().toString().equals(typed.toString()));
            }
        }
        Host.waitFor(() -> mClient.statuses.contains(false));
        Host.idle();
        assertEquals(typed.toString(), mField.getText().toString());
    }

    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
