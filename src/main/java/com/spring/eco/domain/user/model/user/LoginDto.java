/*
 * Mutable carrier of the user key that the login queries look up by.
 */
package com.spring.eco.domain.user.model.user;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LoginDto {

    private long cbUserKey;

}
