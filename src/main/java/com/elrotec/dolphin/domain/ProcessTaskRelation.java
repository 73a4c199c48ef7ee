/*
 * Adds no fields or behavior to the relation template. Lombok's equals, hashCode and toString
 * include the inherited fields through callSuper.
 */
package com.elrotec.dolphin.domain;

import com.elrotec.dolphin.domain.model.TaskRelationTemplate;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 平台返回的流内任务关系，字段同 {@link TaskRelationTemplate}
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ProcessTaskRelation extends TaskRelationTemplate {

    private static final long serialVersionUID = 1L;
}
