/*
 * Runs SQL scripts against the database named in Hibernate's settings, and tracks the schema
 * version as the SHA-256 hex of the shipped table script. Creating a schema runs the table script
 * and returns its hash, which updateSchemaVersion stores. updateSchema compares that hash with the
 * stored one, runs the matching upgrade script and then stores the new hash. generateSchemaScripts
 * instead reconfigures the shared Hibernate configuration so that starting it only writes CREATE
 * statements to a file.
 */
package nl.raldarel.bics2.main.persistence;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import nl.raldarel.bics2.common.persistence.Bics2Hibernate;
import nl.raldarel.bics2.common.persistence.SchemaVersion;
import nl.raldarel.bics2.main.command.ECommand;
import nl.raldarel.bics2.main.command.MySqlMigrateCommand;
import nl.technolution.core.Log;
import nl.technolution.hibernate.schema.SchemaException;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.HSQLDialect;
import org.hibernate.engine.jdbc.connections.internal.DriverManagerConnectionProviderImpl;
import org.hsqldb.cmdline.SqlFile;
import org.hsqldb.cmdline.SqlToolError;
import org.slf4j.Logger;

/**
 * Creates, upgrades and scripts the BICS2 database schema.
 */
public class DbManager {

    private static final Logger LOG = Log.getLogger();

    /**
     * Shared with the caller; generateSchemaScripts changes its configuration in place, so any
     * later start sees those settings.
     */
    private final Bics2Hibernate hibernate;

    public DbManager(Bics2Hibernate hibernate) {
        this.hibernate = hibernate;
    }

    /**
     * Runs the script of that name in the scripts folder.
     */
    public void executeScript(URL scriptsFolder, String scriptName) throws IOException, SQLException {
        // The script is found by URL, so it can be a classpath resource.
        execute(new SqlFile(scriptUrl(scriptsFolder, scriptName)));
    }

    /**
     * Runs the given script files in order.
     */
    public void executeScripts(List<File> scripts) throws IOException, SQLException {
        // Stops at the first failing script; scripts that already ran, each on its own connection,
        // are not undone here.
        for (File script : scripts) {
            execute(new SqlFile(script));
        }
    }

    /**
     * Runs the table script of that name and returns its hash.
     */
    public HashCode createSchemaContent(URL scriptsFolder, String tablesScript) throws IOException, SQLException {
        // The script runs before hashing, so a failing script throws before any hash is returned.
        executeScript(scriptsFolder, tablesScript);
        return hash(scriptsFolder, tablesScript);
    }

    public void updateSchemaVersion(HashCode version, SessionFactory sessionContext) {
        // inTransaction commits when the lambda returns normally and rolls back if it throws.
        sessionContext.inTransaction(session -> {
            // Reuses the existing row or creates one, so repeated calls update a single row
            // instead of adding rows; uniqueResult throws if the table already holds more than
            // one.
            SchemaVersion schemaVersion = Objects.requireNonNullElseGet(
                    session.createSelectionQuery("from SchemaVersion", SchemaVersion.class).uniqueResult(), SchemaVersion::new);
            schemaVersion.setVersion(version.toString());
            session.persist(schemaVersion);
        });
    }

    /**
     * Upgrades the database to the table script that ships, with the upgrade script whose name is the
     * format with '?' replaced by the hash of that table script.
     */
    public void updateSchema(URL scriptsFolder, String upgradeFormatScript, SessionFactory sessionContext)
            throws IOException, SQLException, SchemaException {
        // Hashes the shipped table script rather than reading the database, so "current" means the
        // schema this build expects.
        HashCode current = hash(scriptsFolder, ECommand.TABLES_SCRIPT);
        // This is null when the version table is empty; null never equals the hash, so an upgrade
        // is attempted.
        String stored = sessionContext.fromSession(session -> session
                .createSelectionQuery("select version from SchemaVersion", String.class).uniqueResult());
        if (current.toString().equals(stored)) {
            LOG.info("Database schema is current: {}", stored);
            return;
        }
        // For example, with the format "upgrade_?.sql" and hash h the script is "upgrade_h.sql";
        // the name depends only on the target hash, not on the stored version.
        String upgradeScript = upgradeFormatScript.replace("?", current.toString());
        SqlFile sqlFile;
        try {
            // If the script cannot be opened, the IOException becomes a SchemaException before any
            // SQL runs, so the stored version stays as it was.
            sqlFile = new SqlFile(scriptUrl(scriptsFolder, upgradeScript));
        } catch (IOException ex) {
            throw new SchemaException("No upgrade script '" + upgradeScript + "' from schema version " + stored);
        }
        LOG.info("Upgrading database schema from {} with {}", stored, upgradeScript);
        // The version is stored only after the script ran without error, so a failed upgrade
        // leaves the old version in place.
        execute(sqlFile);
        updateSchemaVersion(current, sessionContext);
    }

    /**
     * Writes the CREATE statements of the entity tables into that file, without touching a database.
     */
    public void generateSchemaScripts(File scriptsFolder, String tablesScript) {
        // This changes the shared configuration object, so the settings below remain for any later
        // start of the same Bics2Hibernate.
        Configuration configuration = hibernate.getConfiguration();
        // No DDL is run against a database and no metadata is read at boot, so no connection is
        // needed; that is why the dialect must be named explicitly below.
        configuration.setProperty(AvailableSettings.JAKARTA_HBM2DDL_DATABASE_ACTION, "none");
        configuration.setProperty(AvailableSettings.ALLOW_METADATA_ON_BOOT, "false");
        configuration.setProperty(AvailableSettings.DIALECT, HSQLDialect.class.getName());
        // An initial pool size of 0 stops the connection pool from opening connections when it
        // starts.
        configuration.setProperty(DriverManagerConnectionProviderImpl.INITIAL_SIZE, "0");
        // The CREATE statements go only to the file, which is overwritten rather than appended to,
        // and each statement ends with ';'.
        configuration.setProperty(AvailableSettings.JAKARTA_HBM2DDL_SCRIPTS_ACTION, "create");
        configuration.setProperty(AvailableSettings.JAKARTA_HBM2DDL_SCRIPTS_CREATE_TARGET,
                new File(scriptsFolder, tablesScript).getPath());
        configuration.setProperty(AvailableSettings.HBM2DDL_SCRIPTS_CREATE_APPEND, "false");
        configuration.setProperty(AvailableSettings.HBM2DDL_DELIMITER, ";");
        // Building the session factory is what writes the script; it is closed straight after.
        hibernate.start();
        hibernate.stop();
    }

    private static URL scriptUrl(URL scriptsFolder, String scriptName) throws IOException {
        // Joins with '/', so a folder URL that ends in '/' yields a double slash.
        return new URL(scriptsFolder + "/" + scriptName);
    }

    private static HashCode hash(URL scriptsFolder, String scriptName) throws IOException {
        // The SHA-256 of the raw bytes; its hex from HashCode.toString is what the version table
        // stores.
        return Resources.asByteSource(scriptUrl(scriptsFolder, scriptName)).hash(Hashing.sha256());
    }

    private void execute(SqlFile sqlFile) throws SQLException {
        // Opens a new connection for each script and closes it afterwards, whatever the outcome.
        try (Connection connection = MySqlMigrateCommand.newConnection(hibernate.getConfiguration())) {
            sqlFile.setConnection(connection);
            sqlFile.execute();
        } catch (SqlToolError ex) {
            // SqlToolError is rethrown as SQLException, so callers handle a single exception type.
            throw new SQLException(ex.getMessage(), ex);
        }
    }
}
