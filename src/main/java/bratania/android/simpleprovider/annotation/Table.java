package bratania.android.simpleprovider.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a nested table interface (or class) of a {@code SimpleProvider}. The provider creates one table
 * of this name, with an {@code _id} primary key and the {@link Column} fields of the type.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table
{

    /**
     * @return the table name, which is also the path of the table's content URI.
     */
    String value();

}
