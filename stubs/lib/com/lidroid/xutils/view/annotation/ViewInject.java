/*
 * Stand-in for the xUtils library's ViewInject annotation, which is not served by any registry
 * here; written from this app's uses. Marks a field that ViewUtils.inject sets to the view with
 * this id.
 */
package com.lidroid.xutils.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
    int value();
}
