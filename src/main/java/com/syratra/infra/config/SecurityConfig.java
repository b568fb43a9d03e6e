/*
 * Defines the application's single SecurityFilterChain bean from the injected HttpSecurity
 * builder. Every request path is covered, and no authentication is required for any of them.
 */
package com.syratra.infra.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * 安全配置：关闭 CSRF，放行所有请求。
 */
@Configuration
@EnableWebSecurity
public class SecurityConfig {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        http.securityMatcher("/**")
                .csrf(csrf -> csrf.disable())
                .authorizeHttpRequests(auth -> auth
                        .anyRequest().permitAll());
        // build() finalizes the HttpSecurity builder, which Spring Security allows only once per
        // builder instance.
        return http.build();
    }
}
