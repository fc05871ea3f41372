/*
 * An immutable pair of two values of any types; create lets the compiler infer the type arguments
 * at the call site.
 */
package org.belremex.notepad_shared.api;

public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> create(A a, B b) {
        return new Pair<A, B>(a, b);
    }
}
