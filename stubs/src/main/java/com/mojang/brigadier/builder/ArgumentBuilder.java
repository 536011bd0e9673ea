// Stand-in for brigadier's com.mojang.brigadier.builder.ArgumentBuilder: a node of the command tree with its children.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return getThis();
    }

    public T executes(Command<S> newCommand) {
        command = newCommand;
        return getThis();
    }

    public T requires(Predicate<S> newRequirement) {
        requirement = newRequirement;
        return getThis();
    }

    public List<ArgumentBuilder<S, ?>> getChildren() {
        return children;
    }

    public Command<S> getCommand() {
        return command;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    /** The literal this node matches, or null for an argument node. */
    public abstract String literal();

    /** The argument's name and type, or null for a literal node. */
    public abstract String argumentName();

    public abstract ArgumentType<?> argumentType();
}
