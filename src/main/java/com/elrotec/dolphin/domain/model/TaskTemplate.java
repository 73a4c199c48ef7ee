/*
 * Shares every field with TaskDefinition and adds none. equals, hashCode and toString include the
 * inherited fields through callSuper.
 */
package com.elrotec.dolphin.domain.model;

import com.elrotec.dolphin.domain.task.TaskDefinition;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 流定义中的任务（节点）模板，即以平台接收的格式表示的任务定义
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class TaskTemplate extends TaskDefinition {

    private static final long serialVersionUID = 1L;
}
