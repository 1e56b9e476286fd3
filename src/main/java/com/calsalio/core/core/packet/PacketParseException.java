package com.calsalio.core.core.packet;

/**
 * A received frame that can't be read.
 */
public class PacketParseException extends Exception {
    public PacketParseException(String message) {
        super(message);
    }
}
