package com.norsarex.mobilewedgetest;

interface IMobileWedgeServiceCallback {
    void notifyReceiveData(String receiveData);
    void notifyDeviceStatus(boolean deviceState);
    void setAutoConnectOFF(boolean aSetAuto, boolean aSetStatus);
}
