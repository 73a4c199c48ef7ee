package com.elrotec.dolphin.utils.constant;

/**
 * Each value string equals the constant name; getValue returns it.
 */
public enum TaskComp {
    OFF_MODE("OFF_MODE"),
    ALL_DEPENDENT("ALL_DEPENDENT");

    final String value;

    TaskComp(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
