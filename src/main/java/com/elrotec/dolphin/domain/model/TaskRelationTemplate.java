/*
 * Chainable edge from one task node to another, each side named by task code and version. Defaults
 * are an empty name, version 0 on both sides and condition type NONE, so usually only the two
 * codes need setting. The pre-task code has no default and stays null until set.
 */
package com.elrotec.dolphin.domain.model;

import com.alibaba.fastjson2.annotation.JSONField;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * 任务节点间的关系：前置任务 -> 后置任务。首个任务没有前置任务
 */
@Data
@Accessors(chain = true)
public class TaskRelationTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    @JSONField(name = "name")
    private String name = "";

    @JSONField(name = "preTaskCode")
    private Long preTaskCode;

    @JSONField(name = "preTaskVersion")
    private Integer preTaskVersion = 0;

    @JSONField(name = "postTaskCode")
    private Long postTaskCode;

    @JSONField(name = "postTaskVersion")
    private Integer postTaskVersion = 0;

    @JSONField(name = "conditionType")
    private String conditionType = "NONE";
}
