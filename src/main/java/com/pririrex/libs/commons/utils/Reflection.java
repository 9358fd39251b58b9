package com.pririrex.libs.commons.utils;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;


/**
 * Utilities for access to Reflection API.
 *
 */
public class Reflection {

    /**
     * Static helpers only; no instances.
     */
    private Reflection() {}

    /**
     * Invokes a declared method.
     *
     * @param methodName
     * @param clazz
     * @param receiver   if <tt>null</tt> the method will be treated as a static method.
     * @param paramTypes
     * @param args
     * @return the invoked result, or <tt>null</tt> if the method could not be found or invoked.
     */
    public static Object callDeclaredMethod(String methodName, Class<?> clazz,
                                                    Object receiver, Class<?>[] paramTypes, Object... args) {
        Object result = null;
        Method m = null;

        // On the older path, names and parameter types must match exactly and in order.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                if (methodName.equals(method.getName()) &&
                        Arrays.equals(paramTypes, method.getParameterTypes())) {
                    m = method;
                    break;
                }
            }
        } else {
            try {
                m = clazz.getDeclaredMethod(methodName, paramTypes);
            } catch (NoSuchMethodException ex) {
                ex.printStackTrace();
            }
        }

        if (m != null) {
            // Needed so that private and protected methods can be invoked.
            m.setAccessible(true);
            try {
                // Access and invocation failures are only printed, and null is returned.
                result = m.invoke(receiver, args);
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            } catch (InvocationTargetException ex) {
                ex.printStackTrace();
            }
        }//if (m)

        return result;
    }//callDeclaredMethod()

}//class Reflection
