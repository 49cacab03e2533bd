/*
 * A Spring bean with no members, registered by component scan.
 */
package com.spring.eco.global.servlet.handler;

import org.springframework.stereotype.Component;

@Component
public class ErrorResponseHandler {
}
