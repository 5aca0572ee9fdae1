/*
 * Pairs a name with a value of a generic type; both fields are final, set once by the constructor
 * and only read through the getters.
 */
package com.jaldetor.lib.remote.type;

public class NamedValue<T> {

    private static final String LABEL = "Value<?>";

    private static final boolean ENABLED = true;

    private final String name;
    private final T value;

    public NamedValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }

}
