package com.valbetix.kbadmin;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * 知识库管理服务启动类
 */
@EnableAsync
@SpringBootApplication(scanBasePackages = {"com.valbetix.kbadmin", "com.valbetix.common"})
public class KbAdminServiceApplication {
    public static void main(String[] args) {
        SpringApplication.run(KbAdminServiceApplication.class, args);
    }
}
