/*
 * Generic wrapper, built through its builder, that carries one data value of type T.
 */
package com.spring.eco.domain.common.model;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class BaseDto<T> {

    private T data;

}
