// The stand-in host's console (no Minecraft or NeoForge class): each line is the local player's input, as DESIGN.md lists.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Turns each console line into one action by the local player, then advances the game one tick (a
 * tick line runs its own count instead) and appends the chat messages received since the last
 * line, each printed once because messagesShown keeps its place in the player's message list.
 * Slash lines go to the launcher's command dispatcher. Key presses and clicks go to the open
 * screen when there is one. An attack sets the client's hit result before calling startAttack. A
 * missing or non-numeric argument throws, and main reports it.
 */
public final class Console {
    private static final String HELP = """
            /command       run a server command as the player
            key NAME       press a key mapping (its name) or a key (A, ESCAPE, F1, ...)
            click X Y      click the open screen
            walk X Y Z     move the player
            tp DIM X Y Z   move the player into a dimension (minecraft:overworld, or one a mod ships)
            summon TYPE X Y Z   make an entity (minecraft:zombie, ...); prints its id
            use X Y Z      right-click a block
            attack X Y Z   left-click a block; attack ID an entity; attack alone the air
            interact ID    right-click an entity
            tick N         run N game ticks
            screen         print the text the open screen draws
            stop           leave
            """;

    private final StandInLauncher launcher;
    private final ServerPlayer player;
    private int messagesShown;

    public Console(StandInLauncher launcher, ServerPlayer player) {
        this.launcher = launcher;
        this.player = player;
    }

    /** Runs one line and returns what it printed, with the messages the player got meanwhile. */
    public String run(String line) {
        String[] words = line.trim().split("\\s+");
        StringBuilder out = new StringBuilder();
        if (line.trim().startsWith("/")) {
            out.append(launcher.runCommand(player, line.trim().substring(1)));
        } else {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "" -> { }
                case "help" -> out.append(HELP);
                case "key" -> out.append(pressKey(words[1]));
                case "click" -> out.append(click(Double.parseDouble(words[1]), Double.parseDouble(words[2])));
                case "walk" -> {
                    player.setPos(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                    Minecraft.getInstance().player.setPos(player.position());
                }
                case "use" -> {
                    BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                    BlockHitResult hit = new BlockHitResult(Direction.UP, pos);
                    InteractionResult result = player.gameMode.useItemOn(player, player.level(),
                            player.getItemInHand(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND, hit);
                    out.append("used ").append(player.level().getBlockState(pos)).append(": ").append(result).append('\n');
                }
                case "tp" -> {
                    ServerLevel level = launcher.server().getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(words[1])));
                    if (level == null) {
                        out.append("no dimension ").append(words[1]).append('\n');
                    } else {
                        player.teleportTo(level, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                                player.getYRot(), player.getXRot());
                    }
                }
                case "summon" -> {
                    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(words[1]));
                    Entity entity = type == null ? null : type.create(player.level());
                    if (entity == null) {
                        out.append("cannot summon ").append(words[1]).append('\n');
                    } else {
                        entity.moveTo(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), 0.0F, 0.0F);
                        player.level().addFreshEntity(entity);
                        out.append("summoned ").append(words[1]).append(", id ").append(entity.getId()).append('\n');
                    }
                }
                case "attack" -> out.append(attack(words));
                case "interact" -> {
                    Entity target = player.level().getEntity(Integer.parseInt(words[1]));
                    if (target == null) {
                        out.append("no entity ").append(words[1]).append('\n');
                    } else {
                        target.interact(player, InteractionHand.MAIN_HAND);
                    }
                }
                case "tick" -> launcher.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "screen" -> out.append(screenText());
                default -> out.append("unknown line; type help\n");
            }
        }
        if (!words[0].equals("tick")) {
            launcher.tick(1);
        }
        List<Component> messages = player.receivedMessages();
        for (; messagesShown < messages.size(); messagesShown++) {
            out.append("[chat] ").append(messages.get(messagesShown).getString()).append('\n');
        }
        return out.toString();
    }

    /**
     * A left click on a block, an entity or the air, aimed at as the line says: the client's attack key goes first;
     * what no mod takes is the game's attack, which the stand-in only names.
     */
    private String attack(String[] words) {
        Minecraft client = Minecraft.getInstance();
        Entity target = words.length == 2 ? player.level().getEntity(Integer.parseInt(words[1])) : null;
        BlockPos pos = words.length > 3
                ? new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])) : player.blockPosition();
        if (words.length == 2 && target == null) {
            return "no entity " + words[1] + "\n";
        }
        client.hitResult = target != null ? new EntityHitResult(target)
                : words.length > 3 ? new BlockHitResult(Direction.UP, pos) : BlockHitResult.miss(Direction.UP, pos);
        if (client.startAttack() || client.hitResult.getType() == HitResult.Type.MISS) {
            return "";
        }
        return "hit " + (target != null ? target.getType() : player.level().getBlockState(pos)) + "\n";
    }

    private String pressKey(String name) {
        Minecraft client = Minecraft.getInstance();
        KeyMapping mapping = keyMapping(each -> each.getName().equals(name));
        int keyCode = mapping != null ? mapping.keyCode() : glfwKey(name);
        if (client.screen != null) {
            return client.screen.keyPressed(keyCode, 0, 0) ? "" : "the screen ignored the key\n";
        }
        if (mapping == null) {
            mapping = keyMapping(each -> each.keyCode() == keyCode);
        }
        if (mapping == null) {
            return "no key mapping for " + name + "\n";
        }
        mapping.click();
        return "";
    }

    /** The first key mapping the mod registered that matches. */
    private KeyMapping keyMapping(Predicate<KeyMapping> matches) {
        return launcher.keyMappings().stream().filter(matches).findFirst().orElse(null);
    }

    /** GLFW's key codes: letters and digits are their ASCII codes, F1 is 290; GLFW itself would load its native library. */
    private static int glfwKey(String name) {
        String key = name.toUpperCase(Locale.ROOT);
        if (key.length() == 1 && Character.isLetterOrDigit(key.charAt(0))) {
            return key.charAt(0);
        }
        if (key.matches("F([1-9]|1[0-2])")) {
            return 289 + Integer.parseInt(key.substring(1));
        }
        return switch (key) {
            case "SPACE" -> 32;
            case "ESCAPE" -> 256;
            case "ENTER" -> 257;
            case "TAB" -> 258;
            case "BACKSPACE" -> 259;
            case "RIGHT" -> 262;
            case "LEFT" -> 263;
            case "DOWN" -> 264;
            case "UP" -> 265;
            default -> throw new IllegalArgumentException("unknown key " + name);
        };
    }

    private static String click(double x, double y) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) {
            return "no screen is open\n";
        }
        boolean handled = screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
        return handled ? "" : "nothing there\n";
    }

    /** The text the open screen draws in one frame, a line each with its position. */
    public static String screenText() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) {
            return "no screen is open\n";
        }
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, -1, -1, 0.0F);
        List<String> lines = new ArrayList<>();
        lines.add("== " + screen.getTitle().getString() + " (" + screen.getClass().getSimpleName() + ")");
        graphics.drawn().stream().filter(item -> item.kind().equals("text"))
                .forEach(item -> lines.add(item.x() + "," + item.y() + "  " + item.text()));
        return String.join("\n", lines) + "\n";
    }
}
