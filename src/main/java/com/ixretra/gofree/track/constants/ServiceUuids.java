package com.ixretra.gofree.track.constants;

import java.util.UUID;

/**
 * Holds the UUID that both the secure and the insecure sockets connect to.
 */
public final class ServiceUuids {
    /** The serial port profile a Track device offers over classic Bluetooth. */
    public static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private ServiceUuids() {
    }
}
