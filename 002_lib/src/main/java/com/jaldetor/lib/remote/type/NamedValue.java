/*
 * Pairs a name string with a value of any type T, both set once in the constructor and exposed
 * only through getters.
 */
package com.jaldetor.lib.remote.type;

public class NamedValue<T> {
    private static final String typeName = "Value<?>";
    private static final boolean verbose = false;

    private String name = "";
    private T value = null;

    public NamedValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public T getValue() {
        return value;
    }
}
