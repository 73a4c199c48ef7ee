/*
 * Bundles a workflow definition with its list of task relations and its list of task definitions
 * into one serializable object whose JSON keys are fixed by the field annotations.
 */
package com.elrotec.dolphin.domain.process;

import com.alibaba.fastjson2.annotation.JSONField;
import com.elrotec.dolphin.domain.ProcessTaskRelation;
import com.elrotec.dolphin.domain.task.TaskDefinition;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 工作流定义
 *
 */
@Data
public class ProcessDetail implements Serializable {


    /**
     * A fixed serial version keeps Java-serialized instances readable while the class shape stays
     * compatible.
     */
    private static final long serialVersionUID = -7352537984429062058L;

    @JSONField(name = "processDefinition")
    private ProcessDefinition processDefinition;

    @JSONField(name = "processTaskRelationList")
    private List<ProcessTaskRelation> processTaskRelationList;

    @JSONField(name = "taskDefinitionList")
    private List<TaskDefinition> taskDefinitionList;
}
