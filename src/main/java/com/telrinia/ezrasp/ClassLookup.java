package com.telrinia.ezrasp;

/**
 * Finds a class by name for OverlayDetector, as Class.forName does.
 */
class ClassLookup {

    static Class<?> forName(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }
}
