/*
 * Reads configuration values from a Properties object and acts as both the application view and
 * the database view of it.
 */
package nl.raldarel.bics2.main.properties;

import java.util.Properties;

/**
 * The application configuration over the properties loaded from bics2suite.properties.
 */
public class ApplicationProperties implements IApplicationProperties, IDatabaseProperties {

    private final Properties props;

    public ApplicationProperties(Properties props) {
        this.props = props;
    }

    @Override
    public IDatabaseProperties getDatabase() {
        // Returns itself, because this class also implements the database interface.
        return this;
    }

    @Override
    public String getHibernateConfigFile() {
        // Null when the key is missing from the loaded properties.
        return props.getProperty("database.hibernate.config");
    }
}
