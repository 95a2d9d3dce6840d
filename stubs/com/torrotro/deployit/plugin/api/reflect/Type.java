package com.torrotro.deployit.plugin.api.reflect;

/**
 * Stand-in for the host application's CI type, which can't be had: a type by name, equal by name.
 */
public final class Type {

    private final String name;

    private Type(String name) {
        this.name = name;
    }

    public static Type valueOf(String name) {
        return new Type(name);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Type && ((Type) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
