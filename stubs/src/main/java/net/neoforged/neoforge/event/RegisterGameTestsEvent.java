// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.RegisterGameTestsEvent: posted on the mod bus for mods to
// name their game-test classes.
package net.neoforged.neoforge.event;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import net.minecraft.gametest.framework.GameTest;
import net.neoforged.bus.api.Event;

public class RegisterGameTestsEvent extends Event {
    private final List<Method> tests;

    public RegisterGameTestsEvent(List<Method> tests) {
        this.tests = tests;
    }

    /** Every static @GameTest method of the class. */
    public void register(Class<?> testClass) {
        for (Method method : testClass.getDeclaredMethods()) {
            if (method.isAnnotationPresent(GameTest.class) && Modifier.isStatic(method.getModifiers())) {
                register(method);
            }
        }
    }

    public void register(Method testMethod) {
        tests.add(testMethod);
    }
}
