/*
 * Answers a refused request directly, without passing it on. It logs the refusal with the user's
 * level and service status, then writes a 403 JSON body. The body's code is the status name, and
 * its message is the given text.
 */
package com.spring.eco.global.config.security.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.spring.eco.global.code.LoginAuthorizeStatus;
import com.spring.eco.global.model.RestResponse;
import com.spring.eco.global.model.code.PostLevel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public class UnAuthResponseHandler {

    private static final Logger log = LoggerFactory.getLogger(UnAuthResponseHandler.class);

    private final ObjectMapper objectMapper;

    public void handleUnAuthorizeRequest(HttpServletRequest request, HttpServletResponse response,
                                         LoginAuthorizeStatus authorizeStatus, PostLevel postLevel,
                                         String postServiceStatusCode, String message) throws IOException {
        log.warn("{} on {} - postLevel: {}, postServiceStatusCode: {}", authorizeStatus, request.getRequestURI(), postLevel, postServiceStatusCode);
        // Status, type and encoding are set before getWriter is called, because the writer's
        // charset is fixed once the writer is obtained.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // For NO_RIGHT the body reads {"code":"NO_RIGHT","message":...}, through RestResponse's
        // getters.
        objectMapper.writeValue(response.getWriter(), new RestResponse(authorizeStatus.name(), message));
    }

}
