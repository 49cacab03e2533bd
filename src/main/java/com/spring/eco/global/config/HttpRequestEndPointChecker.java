/*
 * A Spring bean registered by component scanning that declares no fields or methods.
 */
package com.spring.eco.global.config;

import org.springframework.stereotype.Component;

@Component
public class HttpRequestEndPointChecker {
}
