/*
 * Chainable canvas position for one task node, keyed by task code. x and y are boxed and stay null
 * until set.
 */
package com.elrotec.dolphin.domain.task;

import com.alibaba.fastjson2.annotation.JSONField;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * 任务节点在画布上的位置
 */
@Data
@Accessors(chain = true)
public class TaskLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    @JSONField(name = "taskCode")
    private Long taskCode;

    @JSONField(name = "x")
    private Integer x;

    @JSONField(name = "y")
    private Integer y;
}
