package com.elrotec.dolphin.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 配置类，用于配置回调拦截器。
 * 该配置类通过实现WebMvcConfigurer接口来定制Spring MVC的配置，
 * 将回调拦截器应用于请求处理过程中。
 */
@Configuration
public class CallBackConfigurer implements WebMvcConfigurer {

    /**
     * 自动注入的回调拦截器。
     * 拦截器用于处理请求并执行相应的逻辑。
     */
    @Autowired
    CallbackInterceptor callbackInterceptor;

    /**
     * 注册拦截器到Spring MVC的拦截器注册中心。
     *
     * @param registry 拦截器注册中心，用于注册自定义的拦截器。
     *                此方法负责将callbackInterceptor注册到拦截器注册中心，
     *                并定义它应该应用到哪些请求路径。
     *                在这个例子中，拦截器被配置为应用于所有请求路径。
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // 将callbackInterceptor注册到拦截器注册中心，并配置其应用于所有请求路径。
        registry.addInterceptor(callbackInterceptor).addPathPatterns("/**");
    }
}
