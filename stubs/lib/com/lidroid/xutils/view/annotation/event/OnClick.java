/*
 * Stand-in for the xUtils library's OnClick annotation, which is not served by any registry here;
 * written from this app's uses. Marks a method taking a View that ViewUtils.inject makes the
 * click listener of the views with these ids.
 */
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnClick {
    int[] value();
}
