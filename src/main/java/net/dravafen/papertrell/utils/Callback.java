/*
 * Hands one value of type T back to whoever passed the callback.
 */
package net.dravafen.papertrell.utils;

/**
 * A single-method callback carrying one result.
 */
public interface Callback<T> {
    void invoke(T arg);
}
