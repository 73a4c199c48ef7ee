/*
 * Serializable schedule as read back from the platform. Unlike ScheduleTemplate, it holds the
 * timing fields as separate values rather than one JSON string, and releaseState shows whether the
 * schedule is online. All fields are boxed or strings, so absent values stay null.
 */
package com.elrotec.dolphin.domain.process;

import com.alibaba.fastjson2.annotation.JSONField;
import lombok.Data;

import java.io.Serializable;

/**
 * 工作流的定时任务
 */
@Data
public class Schedule implements Serializable {

    private static final long serialVersionUID = 1L;

    @JSONField(name = "id")
    private Long id;

    @JSONField(name = "processDefinitionCode")
    private Long processDefinitionCode;

    @JSONField(name = "startTime")
    private String startTime;

    @JSONField(name = "endTime")
    private String endTime;

    @JSONField(name = "crontab")
    private String crontab;

    @JSONField(name = "timezoneId")
    private String timezoneId;

    @JSONField(name = "releaseState")
    private String releaseState;

    @JSONField(name = "warningType")
    private String warningType;

    @JSONField(name = "warningGroupId")
    private Integer warningGroupId;
}
