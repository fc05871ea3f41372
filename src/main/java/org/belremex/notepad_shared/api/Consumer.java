/*
 * Takes one value and returns nothing, as a one-argument action.
 */
package org.belremex.notepad_shared.api;

public interface Consumer<T> {
    void accept(T t);
}
