package com.elrotec.dolphin.domain.task;

import com.alibaba.fastjson2.annotation.JSONField;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serial;
import java.util.List;

/**
 * DolphinScheduler json 转换为 javabean
 * <p>
 * DolphinScheduler json 示例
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
 * "httpMethod": "GET",
 * "httpCheckCondition": "STATUS_CODE_DEFAULT",
 * "httpParams": [],
 * "url": "",
 * "condition": "    ",
 * "connectTimeout": 0,
 * "socketTimeout": 0
 * }
 */
@Data
@Accessors(chain = true)
public class HttpTaskParams extends BaseParams {

    /**
     * Pins the serialized form across compatible changes to the class.
     */
    @Serial
    private static final long serialVersionUID = -402761031843160394L;

    /**
     * This is a compile-time constant, so reading it does not initialize the class.
     */
    public static final String TASK_TYPE = "HTTP";

    /**
     * No field here has a default, so unset fields stay null.
     */
    @JSONField(name = "localParams")
    private List<DolphinParam> localParams;

    @JSONField(name = "resourceList")
    private List<?> resourceList;

    @JSONField(name = "httpMethod")
    private String httpMethod;

    @JSONField(name = "httpCheckCondition")
    private String httpCheckCondition;

    @JSONField(name = "httpParams")
    private List<?> httpParams;

    @JSONField(name = "url", required = true)
    private String url;

    @JSONField(name = "condition")
    private String condition;

    @JSONField(name = "connectTimeout")
    private Integer connectTimeout;

    @JSONField(name = "socketTimeout")
    private Integer socketTimeout;
}
