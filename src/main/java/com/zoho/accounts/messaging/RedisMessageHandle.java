/*
 * Marks methods as Redis message handlers, with the annotation kept at run time so reflection can
 * find it.
 */
package com.zoho.accounts.messaging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RedisMessageHandle {
}
