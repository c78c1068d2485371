package com.pt.sdk;

import java.util.UUID;

/**
 * UUIDs of the tracker's UART service: CTRL frames go out on RX and come in on TX; file data uses
 * the binary pair.
 */
public class Uart {
    /**
     * Apart from the digit at the end of the first group, all five UUIDs are the same.
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RX_BIN_CHAR_UUID = UUID.fromString("6E400004-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TX_BIN_CHAR_UUID = UUID.fromString("6E400005-B5A3-F393-E0A9-E50E24DCCA9E");
}
