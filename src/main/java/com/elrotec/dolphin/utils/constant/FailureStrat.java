/*
 * END or CONTINUE, each with a getValue string identical to its name.
 */
package com.elrotec.dolphin.utils.constant;

public enum FailureStrat {
    END("END"),
    CONTINUE("CONTINUE");

    final String value;

    FailureStrat(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
