// Replacement for com.gu:option 1.3, which the directory chooser library calls and no registry
// here serves: only the members that library calls.
package com.gu.option;

/** A value that may be absent. */
public final class Option<T> {
    private static final Option<?> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> some(T value) {
        if (value == null) {
            throw new NullPointerException("some(null)");
        }
        return new Option<>(value);
    }

    /** some(value), or none() for null. */
    public static <T> Option<T> option(T value) {
        return value == null ? Option.<T>none() : some(value);
    }

    public T get() {
        if (value == null) {
            throw new IllegalStateException("get() on none");
        }
        return value;
    }

    /** Runs the function on the value, when there is one. */
    public void foreach(UnitFunction<T> function) {
        if (value != null) {
            function.apply(value);
        }
    }
}
