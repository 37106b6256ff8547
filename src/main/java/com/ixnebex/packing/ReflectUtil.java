/*
 * Finds a method by name in the class, then in each superclass in turn, private ones included, or
 * throws NoSuchMethodException.
 */
package com.ixnebex.packing;

import java.lang.reflect.Method;

public class ReflectUtil {

    /**
     * 在类及其父类中按名称查找方法
     *
     * @throws NoSuchMethodException 类中没有该方法
     */
    public static Method getMethod(Class<?> clazz, String name) throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Parameter types are ignored; among overloads, whichever getDeclaredMethods lists
                // first is returned.
                if (m.getName().equals(name)) {
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }
}
