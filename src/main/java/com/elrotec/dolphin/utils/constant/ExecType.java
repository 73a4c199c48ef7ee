/*
 * Two execution types, each with a getValue string equal to its constant name.
 */
package com.elrotec.dolphin.utils.constant;

public enum ExecType {
    COMPLEMENT_DATA("COMPLEMENT_DATA"),
    START_PROCESS("START_PROCESS");

    final String value;

    ExecType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
