// Stand-in for ActiveAndroid (not served by Maven): a small ORM on Android's SQLite.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model field as stored, in the column of the given name.
 * Supported field types: int, long, boolean (stored as 0/1), their boxes, and String.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name();
}
