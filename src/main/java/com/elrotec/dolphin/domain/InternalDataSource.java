/*
 * Serializable holder for one data source entry from the scheduling platform: a numeric id, a name
 * and a type string, each read by fastjson2 under the same JSON key.
 */
package com.elrotec.dolphin.domain;

import com.alibaba.fastjson2.annotation.JSONField;
import lombok.Data;

import java.io.Serializable;

/**
 * 调度平台中的内部数据源
 */
@Data
public class InternalDataSource implements Serializable {

    private static final long serialVersionUID = 1L;

    @JSONField(name = "id")
    private Integer id;

    @JSONField(name = "name")
    private String name;

    @JSONField(name = "type")
    private String type;
}
