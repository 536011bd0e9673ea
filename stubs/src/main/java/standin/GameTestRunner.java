// The stand-in host's game-test runner (no Minecraft or NeoForge class): runs each registered @GameTest method in the
// server's overworld, ticking the server until the test succeeds, throws, or runs out of its ticks.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

public final class GameTestRunner {
    /** A test's name, as the game names it (class.method in lower case), and why it failed; null when it passed. */
    public record Result(String name, String failure) {
        public boolean passed() {
            return failure == null;
        }
    }

    private GameTestRunner() {
    }

    static List<Result> run(StandInLauncher launcher, List<Method> tests) {
        List<Result> results = new ArrayList<>();
        List<Method> ordered = new ArrayList<>(tests);
        ordered.sort(Comparator.comparing(GameTestRunner::name));
        for (Method test : ordered) {
            results.add(new Result(name(test), runOne(launcher, test)));
        }
        return results;
    }

    private static String runOne(StandInLauncher launcher, Method test) {
        GameTestHelper helper = new GameTestHelper(launcher.server().overworld());
        try {
            test.setAccessible(true);
            test.invoke(null, helper);
            int timeout = test.getAnnotation(GameTest.class).timeoutTicks();
            for (int tick = 0; !helper.hasSucceeded() && tick < timeout; tick++) {
                launcher.tick(1);
            }
            return helper.hasSucceeded() ? null : "did not succeed within " + timeout + " ticks";
        } catch (InvocationTargetException e) {
            return String.valueOf(e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            return String.valueOf(e);
        }
    }

    private static String name(Method test) {
        return (test.getDeclaringClass().getSimpleName() + "." + test.getName()).toLowerCase(Locale.ROOT);
    }
}
