/*
 * Registers two game tests that use the "empty" structure template from the moonspire namespace.
 * Each test runs one TowerRunManager verification method and then calls succeed, so the test only
 * passes if that call returns without throwing.
 */
package com.talrilia.moonspire.tower;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Turning the prefix off makes the template name resolve as plain "empty", without the class name
 * in front of it.
 */
@PrefixGameTestTemplate(false)
public final class TowerRunGenerationGameTests {
    private TowerRunGenerationGameTests() {
    }

    /**
     * This test is allowed 2000 ticks, while the relic-selection test below gets only 20.
     */
    @GameTest(templateNamespace = "moonspire", template = "empty", timeoutTicks = 2000)
    public static void dynamicRunGenerationAreaCleanup(GameTestHelper helper) {
        TowerRunManager.verifyDynamicRunGenerationAreaCleanupForGameTest(helper.getLevel());
        helper.succeed();
    }

    @GameTest(templateNamespace = "moonspire", template = "empty", timeoutTicks = 20)
    public static void chestRelicSelectionSkipsOwnedUniques(GameTestHelper helper) {
        TowerRunManager.verifyChestRelicSelectionForGameTest();
        helper.succeed();
    }
}
