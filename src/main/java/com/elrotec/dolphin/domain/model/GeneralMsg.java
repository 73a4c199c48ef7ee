/*
 * Lombok data class for the platform's reply envelope. The data part stays a raw fastjson2
 * JSONObject, so each caller reads whichever keys it needs.
 */
package com.elrotec.dolphin.domain.model;

import com.alibaba.fastjson2.JSONObject;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 调度平台的通用返回：{code, msg, data, success, failed}
 * 监控接口也以此格式返回
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GeneralMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer code;

    private String msg;

    private JSONObject data;

    private Boolean success;

    private Boolean failed;

    /**
     * Builds a successful reply with code 0, no data, success true and failed false.
     */
    public static GeneralMsg success(String msg) {
        return new GeneralMsg(0, msg, null, true, false);
    }
}
