// Stand-in for Minecraft 1.21.1's net.minecraft.sounds.SoundSource: the volume slider a sound belongs to.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS
}
