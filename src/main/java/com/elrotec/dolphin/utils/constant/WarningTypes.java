/*
 * Two task modes, OFF_MODE and ALL_DEPENDENT, each with a value string equal to its name.
 */
package com.elrotec.dolphin.utils.constant;

public enum WarningTypes {
    NONE("NONE"),
    FAILURE("FAILURE"),
    SUCCESS("SUCCESS"),
    ALL("ALL");

    final String value;

    WarningTypes(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
