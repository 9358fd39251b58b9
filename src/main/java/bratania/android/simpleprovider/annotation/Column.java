package bratania.android.simpleprovider.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@code String} constant of a {@link Table} type as a column: the constant's value is the column
 * name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column
{

    /**
     * @return the SQL type of the column.
     */
    Type type();

    /**
     * SQL types of columns.
     */
    enum Type
    {
        TEXT, INTEGER
    }

}
