/*
 * Workflow definition model whose builder fills unset fields with defaults: new empty lists,
 * tenant "odin", the PARALLEL execution type, timeout 0 and release state "ONLINE". getMap
 * flattens an instance into a string-keyed map in which the four list fields become JSON text and
 * the scalar fields keep their values. The private default methods feed both the @Builder.Default
 * values and the field initializers, so builder-made and setter-filled objects start from the same
 * values.
 */
package com.elrotec.dolphin.domain.model;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.annotation.JSONField;
import com.elrotec.dolphin.domain.task.DolphinParam;
import com.elrotec.dolphin.domain.task.TaskLocation;
import com.elrotec.dolphin.utils.constant.BlockingStrat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * nodejson 类
 * 用 字符串 表示下面的。
 */
@Builder
@ToString
@EqualsAndHashCode
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@AllArgsConstructor
@FieldDefaults(makeFinal = false, level = AccessLevel.PACKAGE)
@Getter
@Setter
public class ProcessTemplate implements Serializable {
    /**
     * Fixed serialization id, so serialized instances keep matching this class while its fields
     * stay compatible.
     */
    private static final long serialVersionUID = 3955071545983776694L;

    /**
     * Three built-in parameters, each pairing a name with a ${...} placeholder value. List.of
     * makes the list immutable, so callers must copy it before adding their own entries.
     */
    public static final List<DolphinParam> DEFAULT_BUILTIN = List.of(new DolphinParam().setProp("YESTERDAY").setValue("${system.biz.date}"),
            new DolphinParam().setProp("TODAY").setValue("${system.biz.curdate}"),
            new DolphinParam().setProp("TIME_TODAY").setValue("${system.datetime}"));



    /**
     * 任务（节点）定义
     */
    @JSONField(name = "taskDefinitionJson")
    @Builder.Default
    List<TaskTemplate> taskDefinitionJson = defaultTaskDefinitionJson();

    /**
     * 任务节点间的关系定义
     */
    @JSONField(name = "taskRelationJson")
    @Builder.Default
    List<TaskRelationTemplate> taskRelationJson = defaultTaskRelationJson();

    @JSONField(name = "locations")
    @Builder.Default
    List<TaskLocation> locations = defaultLocations();

    /**
     * Has no default, so unless it is set, getMap puts null under "name".
     */
    @JSONField(name = "name", required = true)
    String name;

    @JSONField(name = "tenantCode")
    @Builder.Default
    String tenantCode = defaultTenantCode();

    /**
     * 任务阻塞策略
     * 默认 parallel 并行
     */
    @JSONField(name = "executionType")
    @Builder.Default
    String executionType = defaultExecutionType();

    @JSONField(name = "description")
    String description = null;

    @JSONField(name = "globalParams")
    @Builder.Default
    List<DolphinParam> globalParams = defaultGlobalParams();

    /**
     * 默认不超时
     */
    @JSONField(name = "timeout")
    @Builder.Default
    Integer timeout = defaultTimeout();

    /**
     * 默认上线状态
     */
    @JSONField(name = "releaseState")
    @Builder.Default
    String releaseState = defaultReleaseState();

    /**
     * Builds a new HashMap on each call. List fields are serialized with JSON.toJSONString, so an
     * empty taskRelationJson becomes the text "[]". Unset scalar fields such as description are
     * stored as null values rather than being left out.
     */
    public Map<String, Object> getMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("taskDefinitionJson", JSON.toJSONString(this.taskDefinitionJson));
        map.put("taskRelationJson", JSON.toJSONString(this.taskRelationJson));
        map.put("locations", JSON.toJSONString(this.locations));
        map.put("name", this.name);
        map.put("tenantCode", this.tenantCode);
        map.put("executionType", this.executionType);
        map.put("description", this.description);
        map.put("globalParams", JSON.toJSONString(this.globalParams));
        map.put("timeout", this.timeout);
        map.put("releaseState", this.releaseState);
        return map;
    }

    // region<<default fun >>

    private static List<TaskTemplate> defaultTaskDefinitionJson() {
        // A fresh list on each call keeps separately built templates from sharing, and mutating,
        // one list.
        return new ArrayList<TaskTemplate>();
    }

    private static List<TaskRelationTemplate> defaultTaskRelationJson() {
        return new ArrayList<TaskRelationTemplate>();
    }

    private static List<TaskLocation> defaultLocations() {
        return new ArrayList<TaskLocation>();
    }

    private static String defaultTenantCode() {
        return "odin";
    }

    private static String defaultExecutionType() {
        // Stores the enum's string value rather than the constant, since executionType is a plain
        // String field.
        return BlockingStrat.PARALLEL.getValue();
    }

    private static List<DolphinParam> defaultGlobalParams() {
        return new ArrayList<DolphinParam>();
    }

    private static Integer defaultTimeout() {
        // Boxed zero, which is placed into the map as a number, not as text.
        return 0;
    }

    private static String defaultReleaseState() {
        // Templates are marked "ONLINE" unless releaseState is set otherwise.
        return "ONLINE";
    }

    // endregion<<default fun >>
}
