// Stand-in for Capacitor's plugin handle: a registered plugin instance and its page-callable methods.
package com.getcapacitor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

public final class PluginHandle {
    private final String id;
    private final Plugin instance;
    private final Map<String, Method> methods = new TreeMap<>();

    PluginHandle(Bridge bridge, Class<? extends Plugin> type) {
        CapacitorPlugin annotation = type.getAnnotation(CapacitorPlugin.class);
        // Without the annotation this throws IllegalArgumentException, where Capacitor throws its
        // own InvalidPluginException.
        if (annotation == null) throw new IllegalArgumentException("No @CapacitorPlugin on " + type.getName());
        id = annotation.name();
        try {
            instance = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Unable to create plugin " + id, error);
        }
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(PluginMethod.class)) methods.put(method.getName(), method);
        }
        instance.attach(bridge);
    }

    public String getId() {
        return id;
    }

    public Plugin getInstance() {
        return instance;
    }

    Iterable<String> methodNames() {
        return methods.keySet();
    }

    void invoke(String methodName, PluginCall call) throws InvocationTargetException, IllegalAccessException {
        Method method = methods.get(methodName);
        // An unknown method rejects the call here, where Capacitor's PluginHandle throws
        // InvalidPluginMethodException.
        if (method == null) {
            call.reject("Method " + methodName + " not implemented by " + id, "UNIMPLEMENTED");
            return;
        }
        method.invoke(instance, call);
    }
}
