/*
 * Holds one task definition as a serializable bean whose fields map one-to-one to fastjson2 JSON
 * keys, with Lombok generating the accessors, toString, equals and hashCode. Most fields start
 * with defaults, so a new instance is a shell task with flag YES, medium priority, the default
 * worker group, no retries and timeout CLOSE.
 */
package com.elrotec.dolphin.domain.task;

import com.alibaba.fastjson2.annotation.JSONField;
import com.elrotec.dolphin.domain.ProcessTaskRelation;
import com.elrotec.dolphin.utils.constant.TaskPrio;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

/**
 * Equality and hash code cover every non-static field, including taskParams and the lists, so they
 * depend on those objects' own equals.
 */
@Setter
@Getter
@ToString
@EqualsAndHashCode
public class TaskDefinition implements Serializable {
    
    /**
     * Keep this value fixed, or previously Java-serialized instances will fail to deserialize.
     */
    private static final long serialVersionUID = 2208876159692969082L;

    @JSONField(name = "id")
    private Integer id;
    @JSONField(name = "code")
    private Long code;
    @JSONField(name = "name")
    private String name;
    @JSONField(name = "version")
    private Integer version;
    @JSONField(name = "description")
    private String description = "";
    @JSONField(name = "projectCode")
    private Long projectCode;
    @JSONField(name = "userId")
    private Integer userId;

    /**
     * Defaults to ShellParam.TASK_TYPE, so a definition with no type set is treated as a shell
     * task.
     */
    @JSONField(name = "taskType")
    private String taskType = ShellParam.TASK_TYPE;

    @JSONField(name = "flag")
    private String flag = "YES";

    /**
     * Declared as the BaseParams type, so JSON reading of this key goes through
     * BaseParamsDeserializer instead of the default bean mapping.
     */
    @JSONField(name = "taskParams", deserializeUsing = BaseParamsDeserializer.class)
    private BaseParams taskParams;

    @JSONField(name = "taskParamList")
    private List<?> taskParamList;

    @JSONField(name = "taskParamMap")
    private Object taskParamMap;

    /**
     * Stored as the string value of the TaskPrio constant, not the enum itself.
     */
    @JSONField(name = "taskPriority")
    private String taskPriority = TaskPrio.MEDIUM.getValue();

    @JSONField(name = "workerGroup")
    private String workerGroup = "default";

    @JSONField(name = "userName")
    private Object userName;
    @JSONField(name = "projectName")
    private Object projectName;
    @JSONField(name = "environmentCode")
    private Long environmentCode = -1L;
    @JSONField(name = "failRetryTimes")
    private Integer failRetryTimes = 0;
    @JSONField(name = "failRetryInterval")
    private Integer failRetryInterval = 1;


    // 任务超时的设置
    @JSONField(name = "timeoutFlag")
    private String timeoutFlag = "CLOSE";
    @JSONField(name = "timeoutNotifyStrategy")
    private String timeoutNotifyStrategy = "";
    @JSONField(name = "timeout")
    private Integer timeout = 0;

    @JSONField(name = "delayTime")
    private Integer delayTime = 0;
    @JSONField(name = "cpuQuota")
    private Integer cpuQuota = -1;

    @JSONField(name = "resourceIds")
    private String resourceIds;
    @JSONField(name = "createTime")
    private String createTime;
    @JSONField(name = "updateTime")
    private String updateTime;
    @JSONField(name = "modifyBy")
    private Object modifyBy;
    @JSONField(name = "taskGroupId")
    private Integer taskGroupId;
    @JSONField(name = "taskGroupPriority")
    private Integer taskGroupPriority;
    @JSONField(name = "memoryMax")
    private Integer memoryMax = -1;
    @JSONField(name = "taskExecuteType")
    private String taskExecuteType;
    /**
     * Not given a default, so it stays null unless the JSON or a setter provides it.
     */
    @JSONField(name = "processTaskRelationList")
    private List<ProcessTaskRelation> processTaskRelationList;
    @JSONField(name = "dependence")
    private String dependence;

}
