package nl.raldarel.bics2.main.properties;

/**
 * The database part of the application configuration.
 */
public interface IDatabaseProperties {

    String getHibernateConfigFile();
}
