/*
 * Holder with a null delegate; its only field stores Component's fully qualified class name.
 */
package com.telrinia.detect.core;

public class ComponentNameHolder extends AbstractHolder{
    private static final String componentName = Component.class.getName();
}
