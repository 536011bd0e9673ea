/*
 * Inclusive non-negative range: min is raised to 0 and max to at least min, so (-3, -5) becomes
 * 0..0.
 */
package com.talrilia.moonspire.developer;

import java.util.Random;

public record DeveloperIntRange(int min, int max) {
    public DeveloperIntRange {
        min = Math.max(0, min);
        max = Math.max(min, max);
    }

    public static DeveloperIntRange of(int min, int max) {
        return new DeveloperIntRange(min, max);
    }

    public int random(Random random) {
        Random source = random == null ? new Random() : random;
        if (max <= min) {
            return min;
        }
        // The bound is max - min + 1 so max itself can be drawn; 2..4 calls nextInt(3) and returns
        // 2 to 4.
        return min + source.nextInt(max - min + 1);
    }

    public boolean empty() {
        return min <= 0 && max <= 0;
    }
}
