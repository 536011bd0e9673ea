// Stand-in for Minecraft 1.21.1's net.minecraft.commands.arguments.EntityArgument, for players only: a player's name,
// @s (the one running the command) or @a (every player).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class EntityArgument implements ArgumentType<List<ServerPlayer>> {
    private EntityArgument() {
    }

    public static EntityArgument players() {
        return new EntityArgument();
    }

    @SuppressWarnings("unchecked")
    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) {
        return (List<ServerPlayer>) context.getArgument(name, List.class);
    }

    /** No match fails, as in the game. */
    @Override
    public List<ServerPlayer> parse(Deque<String> words, Object source) throws CommandSyntaxException {
        CommandSourceStack stack = (CommandSourceStack) source;
        // Only a player name, @s and @a are read here, while the game's parser also takes @p, @r
        // and bracketed filters.
        String word = words.poll();
        List<ServerPlayer> found;
        if ("@s".equals(word)) {
            found = stack.getPlayer() == null ? List.of() : List.of(stack.getPlayer());
        } else if ("@a".equals(word)) {
            found = stack.getServer().getPlayerList().getPlayers();
        } else {
            ServerPlayer player = stack.getServer().getPlayerList().getPlayerByName(word);
            found = player == null ? List.of() : List.of(player);
        }
        if (found.isEmpty()) {
            throw new CommandSyntaxException("No player was found");
        }
        return found;
    }
}
