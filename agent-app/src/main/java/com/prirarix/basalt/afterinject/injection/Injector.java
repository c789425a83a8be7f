package com.prirarix.basalt.afterinject.injection;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

/**
 * Creates the application's objects and fills their {@link Inject} fields, keeping one instance per
 * class.
 * <p>
 * A field, declared or inherited, is filled with the first of: the configuration value named like
 * the field, converted to the field's type; the instance {@link #put} for the field's type;
 * {@link #make} of the field's type. String, primitive and wrapper fields without a configuration
 * value are left as they are.
 */
public final class Injector {

    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    private static volatile Function<String, Object> configurationSource = key -> null;

    private Injector() {
    }

    /**
     * Forgets every instance and the configuration source.
     */
    public static synchronized void clearAll() {
        INSTANCES.clear();
        configurationSource = key -> null;
    }

    public static void setConfigurationSource(Function<String, Object> source) {
        configurationSource = source == null ? key -> null : source;
    }

    /**
     * Registers the instance that make and inject hand out for the type; null removes it.
     */
    public static <T> void put(Class<T> type, T instance) {
        if (instance == null) {
            INSTANCES.remove(type);
        } else {
            INSTANCES.put(type, instance);
        }
    }

    /**
     * Returns the instance of the class, creating it on first use: its no-argument constructor
     * runs, then its fields are injected and its {@link PostConstruct} methods called.
     */
    public static synchronized <T> T make(Class<T> type) {
        Object existing = INSTANCES.get(type);
        if (existing != null) {
            return type.cast(existing);
        }
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            throw new IllegalStateException("No instance put for " + type.getName());
        }
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T instance = constructor.newInstance();
            // Registered before injection, so objects that refer to each other get this instance.
            INSTANCES.put(type, instance);
            try {
                inject(instance);
                postConstruct(instance);
            } catch (RuntimeException e) {
                INSTANCES.remove(type);
                throw e;
            }
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    /**
     * Fills the {@link Inject} fields of the object, its superclasses' fields included.
     */
    public static void inject(Object target) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!field.isAnnotationPresent(Inject.class) || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Class<?> type = field.getType();
                Object value = configurationSource.apply(field.getName());
                if (value != null) {
                    value = convert(value, type, field);
                } else if (isValueType(type)) {
                    continue;
                } else {
                    value = make(type);
                }
                try {
                    field.setAccessible(true);
                    field.set(target, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot inject " + field, e);
                }
            }
        }
    }

    private static void postConstruct(Object instance) {
        List<Method> methods = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = instance.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(PostConstruct.class) && seen.add(method.getName())) {
                    methods.add(0, method);
                }
            }
        }
        for (Method method : methods) {
            try {
                method.setAccessible(true);
                method.invoke(instance);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("@PostConstruct failed: " + method, e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot call " + method, e);
            }
        }
    }

    private static boolean isValueType(Class<?> type) {
        return type == String.class || MethodType.methodType(type).unwrap().returnType().isPrimitive();
    }

    private static Object convert(Object value, Class<?> type, Field field) {
        Class<?> boxed = MethodType.methodType(type).wrap().returnType();
        if (boxed.isInstance(value)) {
            return value;
        }
        if (boxed == String.class) {
            return value.toString();
        } else if (boxed == Integer.class) {
            return Integer.valueOf(value.toString().trim());
        }
        throw new IllegalStateException("Configuration value " + field.getName() + " does not fit " + field);
    }
}
