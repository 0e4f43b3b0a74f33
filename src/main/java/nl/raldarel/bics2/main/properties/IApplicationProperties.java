package nl.raldarel.bics2.main.properties;

/**
 * The application configuration (bics2suite.properties).
 */
public interface IApplicationProperties {

    IDatabaseProperties getDatabase();
}
