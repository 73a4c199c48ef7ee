/*
 * Five task priority levels, declared highest first; each carries a string value equal to its
 * constant name.
 */
package com.elrotec.dolphin.utils.constant;

public enum TaskPrio {
    HIGHEST("HIGHEST"),
    HIGH("HIGH"),
    MEDIUM("MEDIUM"),
    LOW("LOW"),
    LOWEST("LOWEST");

    final String value;

    TaskPrio(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
