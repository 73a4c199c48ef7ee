package com.elrotec.dolphin.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 回调注解，用于标记需要回调秘钥鉴权的类或方法。
 * 该注解可以应用于方法或类，被标记的请求必须在请求头中携带正确的secret。
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Callback {

}
