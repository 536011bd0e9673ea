// Stand-in for brigadier's com.mojang.brigadier.CommandDispatcher: a tree of literals and arguments, walked word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        root.then(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // Splitting on any run of whitespace is more lenient than brigadier, which separates
        // arguments by single spaces.
        Deque<String> words = new ArrayDeque<>(Arrays.asList(input.trim().split("\\s+")));
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = root;
        while (!words.isEmpty()) {
            node = next(node, words, source, arguments);
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Literals are tried before arguments, as brigadier orders them. */
    private ArgumentBuilder<S, ?> next(ArgumentBuilder<S, ?> node, Deque<String> words, S source,
            Map<String, Object> arguments) throws CommandSyntaxException {
        List<ArgumentBuilder<S, ?>> children = node.getChildren();
        for (ArgumentBuilder<S, ?> child : children) {
            if (words.peek().equals(child.literal()) && child.getRequirement().test(source)) {
                words.poll();
                return child;
            }
        }
        // Brigadier tries every matching argument node and keeps the best parse; here the first
        // permitted argument child wins.
        for (ArgumentBuilder<S, ?> child : children) {
            if (child.argumentType() != null && child.getRequirement().test(source)) {
                arguments.put(child.argumentName(), child.argumentType().parse(words, source));
                return child;
            }
        }
        throw new CommandSyntaxException("Unknown or incomplete command at '" + words.peek() + "'");
    }
}
