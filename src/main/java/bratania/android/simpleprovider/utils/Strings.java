package bratania.android.simpleprovider.utils;

/**
 * String helpers, e.g. to build SQL clauses.
 */
public final class Strings
{

    private Strings()
    {
    }

    /**
     * Joins the parts with single spaces, e.g. {@code join("name", '=', 1)} gives {@code "name = 1"}.
     * 
     * @param parts the parts; each is turned into a string with {@link String#valueOf(Object)}.
     * @return the joined string.
     */
    public static String join(Object... parts)
    {
        return joinWith(' ', parts);
    }

    /**
     * Joins the parts with the separator, e.g. {@code joinWith(',', "a", "b")} gives {@code "a,b"}.
     * 
     * @param separator the separator.
     * @param parts the parts; each is turned into a string with {@link String#valueOf(Object)}.
     * @return the joined string.
     */
    public static String joinWith(char separator, Object... parts)
    {
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.length; i++)
        {
            if (i > 0)
                result.append(separator);
            result.append(String.valueOf(parts[i]));
        }
        return result.toString();
    }

}
