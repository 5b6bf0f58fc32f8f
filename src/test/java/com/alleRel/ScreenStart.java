package com.alleRel;

import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The start: opens a screen (-Dscreen=<name>, Audio600004 when none is named) in Robolectric,
 * which plays Android's part (ScreenHarness), prints what the screen shows and draws it into
 * target/<name>.png. Not a test: surefire runs it only when asked by name (see the README).
 */
@RunWith(ScreenStart.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenStart {

    public void open() throws Exception {
        // Without -Dscreen the first screen, Audio600004, is opened.
        String name = System.getProperty("screen", "Audio600004");
        ScreenHarness harness = new ScreenHarness(ScreenHarness.screen(name));
        harness.launch();
        // The path is relative to the working directory, which is the project root when run by the
        // build.
        File png = new File("target", name + ".png");
        harness.writePng(png);
        System.out.println(harness.describe() + "\nPicture: " + png.getAbsolutePath());
    }

    /** Robolectric's runner, running open() where it would run tests. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> type) throws InitializationError {
            super(type);
        }

        @Override
        protected List<FrameworkMethod> computeTestMethods() {
            // The class has no @Test methods, so discovery is replaced by the single open()
            // method.
            return open(getTestClass().getJavaClass());
        }

        @Override
        protected HelperTestRunner getHelperTestRunner(Class<?> sandboxed) throws InitializationError {
            // Robolectric builds a second runner for the sandboxed class. Without this override
            // its own discovery finds no test method and fails.
            return new HelperTestRunner(sandboxed) {
                @Override
                protected List<FrameworkMethod> computeTestMethods() {
                    return open(getTestClass().getJavaClass());
                }
            };
        }

        private static List<FrameworkMethod> open(Class<?> type) {
            try {
                return Collections.singletonList(new FrameworkMethod(type.getMethod("open")));
            } catch (NoSuchMethodException e) {
                // computeTestMethods cannot throw a checked exception, so the lookup failure is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }
}
