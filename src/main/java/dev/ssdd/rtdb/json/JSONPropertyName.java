package dev.ssdd.rtdb.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The <code>JSONPropertyName</code> can be used to provide a different JSON
 * property name
 * than the one defined by <code>Bean</code> specification.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSONPropertyName {
    /**
     * The value representing the overridden name of property.
     */
    String value();
}
