/*
 * Four blocking strategies, each holding a string value identical to its constant name.
 */
package com.elrotec.dolphin.utils.constant;

public enum BlockingStrat {

    PARALLEL("PARALLEL"),
    SERIAL_WAIT("SERIAL_WAIT"),
    SERIAL_DISCARD("SERIAL_DISCARD"),
    SERIAL_PRIORITY("SERIAL_PRIORITY");

    final String value;

    BlockingStrat(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
