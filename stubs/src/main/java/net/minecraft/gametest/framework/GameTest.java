// Stand-in for Minecraft 1.21.1's net.minecraft.gametest.framework.GameTest: marks a static method taking a
// GameTestHelper as a game test.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    int timeoutTicks() default 100;

    String template() default "";

    String templateNamespace() default "";
}
