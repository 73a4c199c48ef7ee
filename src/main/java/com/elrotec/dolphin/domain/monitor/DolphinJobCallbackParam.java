/*
 * Serializable record of one status message the platform posts back. It carries workflow fields
 * (project, definition code, instance id, name, state) beside task fields (code, name, type,
 * state, start and end time). States and times stay raw strings, so any parsing is left to the
 * code that consumes the message.
 */
package com.elrotec.dolphin.domain.monitor;

import com.alibaba.fastjson2.annotation.JSONField;
import lombok.Data;

import java.io.Serializable;

/**
 * 调度平台回调的一条消息：工作流实例或任务实例的状态
 */
@Data
public class DolphinJobCallbackParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @JSONField(name = "projectCode")
    private Long projectCode;

    @JSONField(name = "processDefinitionCode")
    private Long processDefinitionCode;

    @JSONField(name = "processId")
    private Long processId;

    @JSONField(name = "processName")
    private String processName;

    @JSONField(name = "processState")
    private String processState;

    @JSONField(name = "taskCode")
    private Long taskCode;

    @JSONField(name = "taskName")
    private String taskName;

    @JSONField(name = "taskType")
    private String taskType;

    @JSONField(name = "taskState")
    private String taskState;

    @JSONField(name = "taskStartTime")
    private String taskStartTime;

    @JSONField(name = "taskEndTime")
    private String taskEndTime;
}
