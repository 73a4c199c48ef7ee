/*
 * Chainable schedule request with defaults already set for timezone, failure strategy, warning
 * type, worker group and priority, so a caller usually sets only the definition code, the time
 * range and the crontab. getMap turns it into the flat parameter map the platform takes, nesting
 * the four timing fields in one JSON string.
 */
package com.elrotec.dolphin.domain.model;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.annotation.JSONField;
import com.elrotec.dolphin.utils.constant.FailureStrat;
import com.elrotec.dolphin.utils.constant.TaskPrio;
import com.elrotec.dolphin.utils.constant.WarningTypes;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 定时任务模板。修改时需要 id
 */
@Data
@Accessors(chain = true)
public class ScheduleTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null for a new schedule. getMap never includes it, so an edit must carry the id by
     * some other route.
     */
    @JSONField(name = "id")
    Long id;

    @JSONField(name = "processDefinitionCode", required = true)
    Long processDefinitionCode;

    /**
     * 起止时间，格式 yyyy-MM-dd HH:mm:ss
     */
    @JSONField(name = "startTime")
    String startTime;

    @JSONField(name = "endTime")
    String endTime;

    /**
     * quartz 表达式，例如 0 0 2 * * ? *
     */
    @JSONField(name = "crontab")
    String crontab;

    @JSONField(name = "timezoneId")
    String timezoneId = "Asia/Shanghai";

    @JSONField(name = "failureStrategy")
    String failureStrategy = FailureStrat.END.getValue();

    @JSONField(name = "warningType")
    String warningType = WarningTypes.NONE.getValue();

    /**
     * Has no default, so getMap puts a null value under this key unless the caller set it.
     */
    @JSONField(name = "warningGroupId")
    Integer warningGroupId;

    @JSONField(name = "workerGroup")
    String workerGroup = "default";

    @JSONField(name = "processInstancePriority")
    String processInstancePriority = TaskPrio.MEDIUM.getValue();

    /**
     * 起止时间、表达式与时区合为 schedule 字段的 json 字符串，其余字段原样放入
     */
    public Map<String, Object> getMap() {
        // The timing fields are gathered into their own map first, because they are sent as one
        // nested value.
        Map<String, Object> schedule = new HashMap<>();
        schedule.put("startTime", startTime);
        schedule.put("endTime", endTime);
        schedule.put("crontab", crontab);
        schedule.put("timezoneId", timezoneId);
        Map<String, Object> map = new HashMap<>();
        map.put("processDefinitionCode", processDefinitionCode);
        // The nested map is serialized with fastjson2 into a single string value, for example one
        // holding startTime, endTime, the crontab "0 0 2 * * ? *" and the timezone. HashMap gives
        // no fixed key order in that string.
        map.put("schedule", JSON.toJSONString(schedule));
        map.put("failureStrategy", failureStrategy);
        map.put("warningType", warningType);
        // Put even when null, since HashMap accepts null values.
        map.put("warningGroupId", warningGroupId);
        map.put("workerGroup", workerGroup);
        map.put("processInstancePriority", processInstancePriority);
        return map;
    }
}
