package com.spring.eco.global.config.security;

import com.spring.eco.global.config.security.filter.CustomAuthFilter;
import com.spring.eco.global.config.security.filter.LoginCheckFilter;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;

@RequiredArgsConstructor
@Configuration
public class SecurityConfig {

    private final LoginCheckFilter loginCheckFilter;
    private final CustomAuthFilter customAuthFilter;

    /**
     * LoginCheckFilter restores the login before the anonymous one is set; CustomAuthFilter then
     * does every authority check, so the chain itself permits all. The context is not kept in the
     * session: each request starts empty.
     */
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        http.csrf().disable()
                .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                .and()
                .authorizeRequests().anyRequest().permitAll()
                .and()
                .addFilterBefore(loginCheckFilter, AnonymousAuthenticationFilter.class)
                .addFilterAfter(customAuthFilter, AnonymousAuthenticationFilter.class);
        return http.build();
    }

}
