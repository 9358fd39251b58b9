package bratania.android.underdogs;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents an extra key: the types of its value, whether it is required and which way it goes.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface Param {

    /**
     * The direction of a parameter.
     */
    enum Type {
        INPUT,
        OUTPUT
    }

    Class<?>[] dataTypes();

    boolean required() default false;

    Type type() default Type.INPUT;

}
