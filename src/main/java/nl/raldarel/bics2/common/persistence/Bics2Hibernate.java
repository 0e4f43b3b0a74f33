package nl.raldarel.bics2.common.persistence;

import java.io.File;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;

/**
 * The Hibernate set-up of the BICS2 database, read from a Hibernate configuration file.
 */
public class Bics2Hibernate {

    /** Settings that, given as JVM system properties, override the configuration file. */
    private static final List<String> SYSTEM_SETTINGS = List.of(AvailableSettings.USER, AvailableSettings.PASS,
            AvailableSettings.HBM2DDL_AUTO);

    private final Configuration configuration;
    private SessionFactory sessionFactory;

    public Bics2Hibernate(String hibernateConfigFile) {
        configuration = new Configuration().configure(new File(hibernateConfigFile))
                .addAnnotatedClass(SchemaVersion.class)
                .addAnnotatedClass(User.class)
                .addAnnotatedClass(GlobalConfiguration.class);
        for (String setting : SYSTEM_SETTINGS) {
            String value = System.getProperty(setting);
            if (value != null) {
                configuration.setProperty(setting, value);
            }
        }
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void start() {
        sessionFactory = configuration.buildSessionFactory();
    }

    public void stop() {
        if (sessionFactory != null) {
            sessionFactory.close();
            sessionFactory = null;
        }
    }

    /**
     * @return what sessions are opened from; null while stopped
     */
    public SessionFactory getSessionContext() {
        return sessionFactory;
    }
}
