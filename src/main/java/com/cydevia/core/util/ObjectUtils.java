package com.cydevia.core.util;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ObjectUtils {

    /**
     * Invokes the public method of the given class with the given name that fits the arguments.
     *
     * @param clazz class declaring or inheriting the method
     * @param target object to invoke the method on, null for a static method
     * @param name method name
     * @param args arguments; a wrapper such as Integer fits its primitive parameter type
     * @return the method's result
     */
    public static Object invokeMethod(Class<?> clazz, Object target, String name, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(name) && fits(method.getParameterTypes(), args)) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = MethodType.methodType(types[i]).wrap().returnType();
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
