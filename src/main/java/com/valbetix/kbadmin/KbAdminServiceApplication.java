/*
 * Starts the Spring Boot application, scanning components in both the kbadmin and common packages.
 * It enables asynchronous method execution and registers one MyBatis-Plus interceptor so that
 * mapper queries given a Page object are paginated.
 */
package com.valbetix.kbadmin;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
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

    /**
     * 分页插件
     */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // Without this inner interceptor, selectPage calls such as the candidate listing would not
        // apply the page limit or compute the total count.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor());
        return interceptor;
    }
}
