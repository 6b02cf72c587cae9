/*
 * A JUnit BeforeAll extension that creates a new temporary directory and sets the fabric.gameDir
 * system property to its path before the class's first test.
 */
package dev.renvivex;

import java.nio.file.Files;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/** Gives every test class (one JVM each) its own empty game folder, so no data file leaks between classes. */
public final class FreshGameDir implements BeforeAllCallback {
    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        System.setProperty("fabric.gameDir", Files.createTempDirectory("renvivex-game").toString());
    }
}
