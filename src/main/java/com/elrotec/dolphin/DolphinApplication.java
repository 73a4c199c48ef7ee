/*
 * Boots the Spring application context, which scans and auto-configures the components under this
 * package.
 */
package com.elrotec.dolphin;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 启动类
 */
@SpringBootApplication
public class DolphinApplication {

    public static void main(String[] args) {
        SpringApplication.run(DolphinApplication.class, args);
    }
}
