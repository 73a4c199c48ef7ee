/*
 * Carries DataX task parameters; it is listed in BaseParams.inheritors, so BaseParamsDeserializer
 * picks it only when the map holds a "json" key and no class listed earlier matched.
 */
package com.elrotec.dolphin.domain.task;

import com.alibaba.fastjson2.annotation.JSONField;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.List;

/**
 * 实际数据示例：
 * {
 * "localParams": [
 * {
 * "prop": "",
 * "direct": "IN",
 * "type": "VARCHAR",
 * "value": ""
 * }
 * ],
 * "resourceList": [],
 * "customConfig": 0,
 * "json": "  ",
 * "xms": 7,
 * "xmx": 7
 * }
 *
 * DolphinScheduler 任务 对于 JSON 反序列化 接口
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class DataXParam extends BaseParams {
    public static final String TASK_TYPE = "DATAX";

    /**
     * Initial values hold only for instances built in code, because the deserializer calls every
     * annotated setter and passes null for a key absent from the JSON.
     */
    @JSONField(name = "localParams")
    private List<DolphinParam> localParams = new ArrayList<>();

    @JSONField(name = "resourceList")
    private List<?> resourceList = new ArrayList<>();

    @JSONField(name = "customConfig")
    private Integer customConfig = 1;

    @JSONField(name = "json", required = true)
    private String json = "{}";

    @JSONField(name = "xms")
    private Integer xms = 1;

    @JSONField(name = "xmx")
    private Integer xmx = 2;
}
