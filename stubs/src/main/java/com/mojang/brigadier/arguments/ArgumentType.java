// Stand-in for brigadier's com.mojang.brigadier.arguments.ArgumentType: turns the words of an argument into its value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Parses the argument from the front of the words left; returns the value and removes what it used. */
    T parse(java.util.Deque<String> words, Object source) throws CommandSyntaxException;
}
