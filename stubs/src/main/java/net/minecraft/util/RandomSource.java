// Stand-in for Minecraft 1.21.1's net.minecraft.util.RandomSource: a source of random numbers, here over java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        return create(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        // The stub wraps java.util.Random, while the game's create returns its own
        // LegacyRandomSource.
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public long nextLong() {
                return random.nextLong();
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }
        };
    }

    int nextInt(int bound);

    long nextLong();

    float nextFloat();
}
