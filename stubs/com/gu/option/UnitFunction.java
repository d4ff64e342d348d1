// Replacement for com.gu:option 1.3, which the directory chooser library calls and no registry
// here serves: only the members that library calls.
package com.gu.option;

/** A function run for its effect. */
public interface UnitFunction<T> {
    void apply(T value);
}
