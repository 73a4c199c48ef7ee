/*
 * States with string values equal to their names, except OTHER, whose value is empty. A static map
 * gives a reverse lookup from value string to constant.
 */
package com.elrotec.dolphin.utils.constant;

import java.util.HashMap;

public enum StateTypeEnum {
    SUBMITTED_SUCCESS("SUBMITTED_SUCCESS"),
    RUNNING_EXECUTION("RUNNING_EXECUTION"),
    PAUSE("PAUSE"),
    FAILURE("FAILURE"),
    LOWEST("LOWEST"),
    SUCCESS("SUCCESS"),
    NEED_FAULT_TOLERANCE("NEED_FAULT_TOLERANCE"),
    KILL("KILL"),
    DELAY_EXECUTION("DELAY_EXECUTION"),
    FORCED_SUCCESS("FORCED_SUCCESS"),
    READY_PAUSE("READY_PAUSE"),
    READY_STOP("READY_STOP"),
    STOP("STOP"),
    DISPATCH("DISPATCH"),
    OTHER("");

    final String value;
    /**
     * Filled by the static block after all constants exist, so every value, including OTHER's
     * empty string, maps back to its constant.
     */
    static HashMap<String, StateTypeEnum> map = new HashMap<>();

    static {
        for (StateTypeEnum v : StateTypeEnum.values()) {
            map.put(v.value, v);
        }
    }


    StateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The lookup is case-sensitive: "FAILURE" gives FAILURE, while "failure", null or any unknown
     * text falls back to OTHER.
     */
    public static StateTypeEnum stateForValue(String value) {
        return map.getOrDefault(value, OTHER);
    }

}
