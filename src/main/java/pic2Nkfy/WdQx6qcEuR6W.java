package pic2Nkfy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Method invocation.
 */
public final class WdQx6qcEuR6W {

    private WdQx6qcEuR6W() {
    }

    /**
     * Invokes the method; a {@code null} receiver means a static method.
     */
    public static Object kFZZ73KyPPqExtzkW(Method method, Object receiver, Object... args)
            throws IllegalAccessException, InvocationTargetException {
        return method.invoke(receiver, args);
    }

}
