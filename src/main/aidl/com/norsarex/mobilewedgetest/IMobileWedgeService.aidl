package com.norsarex.mobilewedgetest;

import com.norsarex.mobilewedgetest.IMobileWedgeServiceCallback;

interface IMobileWedgeService {
    void getDeviceStatus();
    void connectDevice();
    void disconnectDevice();
    void setConnectMode(boolean setMode);
    void setAutoConnect(boolean setStatus);
    void setDeviceAddress(String setAddress);
    void registerNotify(IMobileWedgeServiceCallback cb);
    void unregisterNotify(IMobileWedgeServiceCallback cb);
}
