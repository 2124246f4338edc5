/*
 * Base for components that may wrap another Component in a protected delegate; the no-argument
 * constructor leaves the delegate null.
 */
package com.telrinia.detect.core;

public abstract  class AbstractHolder implements Component {

    protected Component delegate;

    protected AbstractHolder() {
    }

    protected AbstractHolder(Component delegate) {
        this.delegate = delegate;
    }
}
