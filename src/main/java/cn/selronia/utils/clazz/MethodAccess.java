/*
 * Binds one target object to a reflectasm MethodAccess built for its runtime class, so its methods
 * can be called by index.
 */
package cn.selronia.utils.clazz;

// Holds a bean and reflectasm's MethodAccess for its class.
public class MethodAccess {
    private final Object bean;
    private final com.esotericsoftware.reflectasm.MethodAccess methodAccess;

    public MethodAccess(Object bean) {
        this.bean = bean;
        // A null bean fails here with NullPointerException from getClass().
        this.methodAccess = com.esotericsoftware.reflectasm.MethodAccess.get(bean.getClass());
    }

    public com.esotericsoftware.reflectasm.MethodAccess getMethodAccess() {
        return methodAccess;
    }

    public Object invoke(int index, Object... args) {
        return methodAccess.invoke(bean, index, args);
    }
}
