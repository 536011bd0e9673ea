// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ai.goal.GoalSelector: a mob's goals by priority, lowest first.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GoalSelector {
    private record PrioritizedGoal(int priority, Goal goal) {
    }

    private final List<PrioritizedGoal> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new PrioritizedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(PrioritizedGoal::priority));
    }

    /** Runs the first goal that can run; the game lets goals of different kinds run together, this stand-in one at a time. */
    public void tick() {
        for (PrioritizedGoal entry : goals) {
            if (entry.goal().canUse()) {
                entry.goal().tick();
                return;
            }
        }
    }
}
