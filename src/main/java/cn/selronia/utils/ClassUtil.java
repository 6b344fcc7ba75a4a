/*
 * Thin reflection helpers: reflectasm constructor access, a class's own declared methods, and a
 * filter that keeps methods by their modifier bits.
 */
package cn.selronia.utils;

import com.esotericsoftware.reflectasm.ConstructorAccess;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ClassUtil {

    public static <T> ConstructorAccess<T> getConstructorAccess(Class<T> type) {
        return ConstructorAccess.get(type);
    }

    public static Method[] getDeclaredMethods(Class<?> type) {
        return type.getDeclaredMethods();
    }

    // The methods that have none of the given modifier bits.
    public static List<Method> getMethods(Method[] methods, int modifiers) {
        List<Method> list = new ArrayList<>();
        for (Method method : methods) {
            // Example: with modifiers = PRIVATE | STATIC (2 | 8 = 10), a public instance method
            // (modifiers 1) gives 1 & 10 = 0 and is kept, while a private one is dropped.
            if ((method.getModifiers() & modifiers) == 0)
                list.add(method);
        }
        return list;
    }
}
