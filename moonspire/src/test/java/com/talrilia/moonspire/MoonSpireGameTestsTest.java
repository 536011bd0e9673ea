/*
 * Starts the mod on a fresh temporary world and runs every registered game test, expecting exactly
 * five results and no failures.
 */
package com.talrilia.moonspire;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameTestRunner;
import standin.StandInLauncher;

class MoonSpireGameTestsTest {
    @TempDir
    Path world;

    @Test
    void theRegisteredGameTestsPass() throws Exception {
        StandInLauncher launcher = TestWorld.start(world);

        List<GameTestRunner.Result> results = launcher.runGameTests();

        assertEquals(5, results.size(), "3 developer room save tests and 2 run generation tests");
        // Comparing the failures with an empty list makes a failing run print which results
        // failed.
        assertEquals(List.of(), results.stream().filter(result -> !result.passed()).toList());
    }
}
