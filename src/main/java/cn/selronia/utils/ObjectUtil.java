package cn.selronia.utils;

import java.lang.reflect.Array;

public class ObjectUtil {

    public static void checkNotNull(Object obj, String message) {
        if (null == obj)
            throw new NullPointerException(message);
    }

    // A primitive type's default (0, 0L, 0f, 0d, false, '\0'), null for any other type.
    public static Object defaultValue(Class<?> type) {
        // A new one-element primitive array starts zeroed, so its element is that type's default.
        return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
