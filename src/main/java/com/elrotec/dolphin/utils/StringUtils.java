package com.elrotec.dolphin.utils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 字符串工具，在 commons-lang3 的基础上增加 nvl
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * 值为 null 时取默认值
     */
    public static <T> T nvl(T value, T defaultValue) {
        return ObjectUtils.defaultIfNull(value, defaultValue);
    }
}
