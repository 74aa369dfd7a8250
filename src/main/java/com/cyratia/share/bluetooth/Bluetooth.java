package com.cyratia.share.bluetooth;

/**
 * One LE service class per sensor type, so that each sensor holds its own bound service and GATT.
 */
public final class Bluetooth {
    public static final class HrateLeService extends BluetoothLeService {}
    public static final class PowerLeService extends BluetoothLeService {}
    public static final class CadenceLeService extends BluetoothLeService {}
    public static final class TemperatureLeService extends BluetoothLeService {}
    public static final class FitnessLeService extends BluetoothLeService {}
}
