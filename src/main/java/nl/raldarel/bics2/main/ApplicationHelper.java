/*
 * Loads the application properties file and wraps it as typed configuration.
 */
package nl.raldarel.bics2.main;

import java.io.File;

import nl.raldarel.bics2.main.command.MySqlMigrateCommand;
import nl.raldarel.bics2.main.properties.ApplicationProperties;
import nl.raldarel.bics2.main.properties.IApplicationProperties;

public final class ApplicationHelper {

    private ApplicationHelper() {
    }

    /**
     * @throws ApplicationException
     *             if the file could not be loaded
     */
    public static IApplicationProperties loadProperties(File file) throws ApplicationException {
        // Reuses the property loader of MySqlMigrateCommand, and wraps the result in
        // ApplicationProperties, which serves both the top-level view and the database view.
        return new ApplicationProperties(MySqlMigrateCommand.loadProperties(file));
    }
}
