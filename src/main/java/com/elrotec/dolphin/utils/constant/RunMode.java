/*
 * Serial or parallel run mode; each constant's value string repeats its name.
 */
package com.elrotec.dolphin.utils.constant;

public enum RunMode {
    RUN_MODE_SERIAL("RUN_MODE_SERIAL"),
    RUN_MODE_PARALLEL("RUN_MODE_PARALLEL");


    final String value;

    RunMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
