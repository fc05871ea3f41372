package org.belremex.notepad_shared.di;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * A small reflective injector. Registered instances and @Singleton classes give one instance per
 * type; singleton(...) lets one implementation serve an interface.
 */
public final class DIRegistry {
    private static final Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();
    private static final Map<Class<?>, Class<?>> bindings = new HashMap<Class<?>, Class<?>>();

    private DIRegistry() {
    }

    /**
     * Forgets every instance and binding; the application calls it before registering its own.
     */
    public static synchronized void reset() {
        instances.clear();
        bindings.clear();
    }

    public static synchronized <T> void register(Class<T> type, T instance) {
        instances.put(type, instance);
    }

    /**
     * One shared instance of impl, created on first use, serves type. The application context is
     * registered as Context for the classes it creates.
     */
    public static synchronized <T> void singleton(Context appContext, Class<T> type, Class<? extends T> impl) {
        instances.put(Context.class, appContext);
        bindings.put(type, impl);
    }

    public static synchronized <T> T get(Class<T> type) {
        Object instance = instances.get(type);
        if (instance == null) {
            Class<?> impl = bindings.get(type);
            if (impl != null) {
                instance = get(impl);
            } else if (type.isAnnotationPresent(Singleton.class) || bindings.containsValue(type)) {
                instance = create(type);
            } else {
                throw new IllegalStateException("Nothing registered for " + type.getName());
            }
            instances.put(type, instance);
        }
        return type.cast(instance);
    }

    /**
     * Sets every @Inject field of the object, those of its superclasses included.
     */
    public static void injectMembers(Object object) {
        for (Class<?> cls = object.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (field.isAnnotationPresent(Inject.class)) {
                    try {
                        field.setAccessible(true);
                        field.set(object, get(field.getType()));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("Cannot inject " + field, e);
                    }
                }
            }
        }
    }

    private static Object create(Class<?> type) {
        try {
            Constructor<?> injectable = null;
            for (Constructor<?> constructor : type.getDeclaredConstructors()) {
                if (constructor.isAnnotationPresent(Inject.class)) {
                    injectable = constructor;
                }
            }
            if (injectable == null) {
                injectable = type.getDeclaredConstructor();
            }
            Class<?>[] parameterTypes = injectable.getParameterTypes();
            Object[] args = new Object[parameterTypes.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = get(parameterTypes[i]);
            }
            injectable.setAccessible(true);
            Object instance = injectable.newInstance(args);
            injectMembers(instance);
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }
}
