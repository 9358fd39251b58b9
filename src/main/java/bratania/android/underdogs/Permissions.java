/*
 * Declares a type-level annotation, kept in class files but not readable at runtime, recording
 * permission names, whether required, and a description.
 */
package bratania.android.underdogs;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents the permissions a class uses.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Permissions {

    boolean required() default true;

    /**
     * The only member without a default, so every use must list names.
     */
    String[] names();

    String description() default "";

}
