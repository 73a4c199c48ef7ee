/*
 * Serializable view of a workflow definition's basic attributes as the platform returns them, read
 * by fastjson2 under matching keys.
 */
package com.elrotec.dolphin.domain.process;

import com.alibaba.fastjson2.annotation.JSONField;
import lombok.Data;

import java.io.Serializable;

/**
 * 工作流定义的基本信息
 */
@Data
public class ProcessDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    @JSONField(name = "code")
    private Long code;

    @JSONField(name = "name")
    private String name;

    @JSONField(name = "version")
    private Integer version;

    /**
     * A plain string; the tests read it as ONLINE or OFFLINE after releasing or withdrawing a
     * process.
     */
    @JSONField(name = "releaseState")
    private String releaseState;

    @JSONField(name = "description")
    private String description;

    /**
     * 全局参数的 json 字符串
     */
    @JSONField(name = "globalParams")
    private String globalParams;

    /**
     * Boxed, so a timeout the platform leaves out stays null rather than 0.
     */
    @JSONField(name = "timeout")
    private Integer timeout;
}
