// Stand-in for brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: input that names no command or a bad argument.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
