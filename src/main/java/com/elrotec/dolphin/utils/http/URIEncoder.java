package com.elrotec.dolphin.utils.http;

import org.springframework.web.util.UriUtils;

import java.nio.charset.StandardCharsets;

/**
 * 查询参数值编码
 */
public class URIEncoder {

    /**
     * UTF-8 percent-encodes every character except letters, digits and "-._~", so "&", "=", "+",
     * "#", braces, spaces and non-ASCII text stay inside the one value. Null stays null.
     */
    public static String encodeURIComponent(String value) {
        return UriUtils.encode(value, StandardCharsets.UTF_8);
    }
}
