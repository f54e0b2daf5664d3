package de.allara.dipit.watch;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Runs a test as the watch app: with its manifest and resources apk, named in watch_test_config.properties (pom.xml). */
public class WatchRunner extends RobolectricTestRunner {

    public WatchRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        try (InputStream in = WatchRunner.class.getResourceAsStream("/com/android/tools/watch_test_config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return properties;
    }
}
