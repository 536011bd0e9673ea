// Stand-in for authlib's com.mojang.authlib.GameProfile (Minecraft 1.21.1 ships it): a player's account name.
package com.mojang.authlib;

public class GameProfile {
    private final String name;

    public GameProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
