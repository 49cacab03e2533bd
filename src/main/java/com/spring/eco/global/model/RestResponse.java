/*
 * JSON body of a refused request: the name of a status code and a message.
 */
package com.spring.eco.global.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RestResponse {

    private String code;
    private String message;

}
