/*
 * Chainable entry for global or task-local parameters. Direction defaults to IN and type to
 * VARCHAR, so callers usually set only prop and value, as the tests do.
 */
package com.elrotec.dolphin.domain.task;

import com.alibaba.fastjson2.annotation.JSONField;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * 平台的参数（全局参数、任务本地参数）
 */
@Data
@Accessors(chain = true)
public class DolphinParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @JSONField(name = "prop")
    private String prop;

    @JSONField(name = "direct")
    private String direct = "IN";

    @JSONField(name = "type")
    private String type = "VARCHAR";

    @JSONField(name = "value")
    private String value;
}
