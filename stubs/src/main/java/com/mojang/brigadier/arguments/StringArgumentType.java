// Stand-in for brigadier's com.mojang.brigadier.arguments.StringArgumentType: one word, or all the words left.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(Deque<String> words, Object source) {
        if (!greedy) {
            // Any word is taken whole, while brigadier's word() accepts only unquoted-string
            // characters.
            return words.poll();
        }
        List<String> rest = new ArrayList<>(words);
        words.clear();
        return String.join(" ", rest);
    }
}
