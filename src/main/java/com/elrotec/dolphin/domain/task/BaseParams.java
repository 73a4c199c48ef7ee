package com.elrotec.dolphin.domain.task;

import com.alibaba.fastjson2.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * DolphinScheduler 任务参数
 * json 反序列化接口
 *
 */
public abstract class BaseParams implements Serializable {

    /**
     * 继承此接口的实现类
     * 保存到此数组中，以便{@link BaseParamsDeserializer 使用}；在此列出，无需先加载子类
     */
    @JSONField(serialize = false, deserialize = false)
    public static final List<Class<? extends BaseParams>> inheritors = new ArrayList<>(
            List.of(ShellParam.class, SQLParam.class, DataXParam.class, HttpTaskParams.class));
}
