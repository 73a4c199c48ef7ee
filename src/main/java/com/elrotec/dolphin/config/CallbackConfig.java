package com.elrotec.dolphin.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * 回调配置类，用于配置回调相关的设置。
 * 该类通过Spring的配置机制，从配置文件中读取回调秘钥等相关配置。
 */
@Configuration
public class CallbackConfig {

    /**
     * 回调秘钥，用于验证回调请求的有效性。
     * 未配置时使用内置的默认值，可以通过配置文件进行修改。
     */
    @Value("${odin.callback.secret:default_no_callback_SECRET_PLACEHOLDER}")
    public String secret;
}
