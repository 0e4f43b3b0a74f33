/*
 * A single-constant enum that reads version.properties from its own package once, when the enum is
 * first used, and gives out the release number and build time stamp from it.
 */
package nl.raldarel.bics2.main;

import com.google.common.io.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Version information of the running build, filled in by Maven into version.properties.
 */
public enum VersionInfoModule {

    VERSION;

    private final Properties props = new Properties();

    VersionInfoModule() {
        // Because loading happens in the constructor, a read failure is rethrown unchecked and
        // makes enum initialisation itself fail.
        try (InputStream in = Resources.getResource(VersionInfoModule.class, "version.properties").openStream()) {
            props.load(in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public String getReleaseNr() {
        // Returns null if the key is absent from the file.
        return props.getProperty("release.nr");
    }

    public String getBuildTimeStamp() {
        return props.getProperty("build.timestamp");
    }
}
