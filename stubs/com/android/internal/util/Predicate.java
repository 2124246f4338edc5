/*
 * Stand-in for the hidden platform interface com.android.internal.util.Predicate, which
 * android-all 15 no longer ships: a test on one value.
 */
package com.android.internal.util;

public interface Predicate<T> {

    boolean apply(T t);
}
