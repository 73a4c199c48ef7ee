package com.elrotec.dolphin.domain.task;

import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.annotation.JSONField;
import com.alibaba.fastjson2.reader.ObjectReader;
import com.alibaba.fastjson2.util.TypeUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * json 反序列化：DolphinScheduler 的 json 配置文件，有不同实现
 * 通过继承 BaseParams 实现的，所有子类都会添加到到
 * {@link BaseParams#inheritors inheritors} 内。借助这些代码实现 BaseParams 的动态反序列化
 * <p>
 * 1. 通过 json 中的关键字，判断出哪个 BaseParams 子类能够解析此 json
 * （所有 @JSONField() required = true 的字段，都存在，则证明 BaseParams 能够解析）
 * 2. json 转换为 javabean，并给标注 @JSONField() 的字段赋值
 */
public class BaseParamsDeserializer implements ObjectReader<BaseParams> {

    /**
     * The first subclass in inheritors order whose required keys are all present wins. Returns
     * null when none match.
     */
    @Override
    public BaseParams readObject(JSONReader jsonReader,
                                 Type fieldType,
                                 Object fieldName,
                                 long features) {
        Map<String, Object> objectMap = jsonReader.readObject();
        // The label lets a missing required key jump straight to the next subclass.
        nextClass:
        for (Class<? extends BaseParams> aClass : BaseParams.inheritors) {
            // 首先 判断此 json 内是否包含所有 @JSONField()、required = true 的字段
            for (Field field : aClass.getDeclaredFields()) {
                JSONField jsonField;

                if ((jsonField = field.getAnnotation(JSONField.class)) != null) {
                    if (!objectMap.containsKey(jsonField.name())) {
                        // A class with no required fields matches any object, which shadows every
                        // class registered after it.
                        if (jsonField.deserialize() && jsonField.required()) {
                            // 确认 json 字段是用来反序列化
                            // 若不存在对应 json 字段，则继续寻找另一个 BaseParams 子类
                            continue nextClass;
                        }
                    }
                }
            }
            // 这里会执行到，所有 required = true 的 @JSONField() 字段，已存在于 json 中
            BaseParams params;
            // 遍历实现类的所有 set 方法，放入到 map 中
            Map<String, Method> setters = new HashMap<>();
            try {
                // The subclass needs a public no-arg constructor.
                params = aClass.getConstructor().newInstance();
                String methodName;
                for (Method method : aClass.getMethods()) {
                    // Upper-casing makes setter lookup case-insensitive. Overloads with the same
                    // name keep only the last one listed.
                    if ((methodName = method.getName().toUpperCase()).startsWith("SET")) {
                        setters.put(methodName, method);
                    }
                }

                // 将 json 中值，通过 setter 放入到实例内
                for (Field field : aClass.getDeclaredFields()) {
                    if ((field.getAnnotation(JSONField.class)) != null
                            && field.getAnnotation(JSONField.class).deserialize()) {
                        // 找到 json 中指定字段对应的 setter，将 json 值赋予给实例
                        Method setter = setters.get("SET" + field.getName().toUpperCase());
                        if (setter != null) {
                            // Values are converted to the setter's parameter type, so localParams
                            // holds DolphinParam. An absent key passes null, which replaces the
                            // field's initial value.
                            setter.invoke(params, (Object) TypeUtils.cast(objectMap.get(field.getName()),
                                    setter.getGenericParameterTypes()[0]));
                        }
                    }
                }
            } catch (Throwable e) {
                throw rethrow(e);
            }
            return params;
        }
        return null;
    }

    /**
     * 原样抛出异常（包括受检异常），不做包装
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast lets checked exceptions escape unwrapped. The return type lets callers write
        // throw.
        throw (T) thrown;
    }
}
