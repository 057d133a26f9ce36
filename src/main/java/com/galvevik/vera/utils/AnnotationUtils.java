package com.galvevik.vera.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
public class AnnotationUtils {

    /**
     * @return true when a method of the object's class, or of one of its superclasses, carries
     * the annotation (EventBus refuses to register an object without @Subscribe method).
     */
    public static boolean isAnnotationPresent(Object object, Class<? extends Annotation> annotation) {
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(annotation)) {
                    return true;
                }
            }
        }
        return false;
    }
}
