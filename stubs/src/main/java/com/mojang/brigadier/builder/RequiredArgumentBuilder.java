// Stand-in for brigadier's com.mojang.brigadier.builder.RequiredArgumentBuilder: a node that parses a named argument.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }

    @Override
    public String literal() {
        return null;
    }

    /**
     * Brigadier offers name and type through getName and getType; this stub names them otherwise.
     */
    @Override
    public String argumentName() {
        return name;
    }

    @Override
    public ArgumentType<?> argumentType() {
        return type;
    }
}
