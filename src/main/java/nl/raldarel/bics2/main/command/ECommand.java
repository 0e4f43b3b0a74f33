/*
 * Defines the tool's command-line commands as enum constants. Each constant pairs the name typed
 * on the command line with a help text, an implementation that takes the raw argument list, and
 * the declared argument shapes. A caller looks a command up with fromRawValue and then calls
 * execute, which passes the whole list to the implementation. Several database commands take the
 * Hibernate config file, user and password as their first three arguments and build a
 * Bics2Hibernate through newCfgSelectBics2. They hand settings to Hibernate through JVM system
 * properties, and those properties stay set after the command returns.
 */
package nl.raldarel.bics2.main.command;

import static nl.raldarel.bics2.main.command.CmdArg.DB_PWD;
import static nl.raldarel.bics2.main.command.CmdArg.DB_USER;
import static nl.raldarel.bics2.main.command.CmdArg.HIBERNATE_CFG;
import static nl.raldarel.bics2.main.command.CmdArg.mandatory;
import static nl.raldarel.bics2.main.command.CmdArg.optional;

import com.google.common.collect.ImmutableList;
import com.google.common.hash.HashCode;
import com.google.common.io.Resources;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;

import nl.raldarel.bics2.common.Bics2Constants;
import nl.raldarel.bics2.common.persistence.Bics2Hibernate;
import nl.raldarel.bics2.common.util.io.FileHelper;
import nl.raldarel.bics2.config.persistence.access.CMUpdateException;
import nl.raldarel.bics2.main.ApplicationException;
import nl.raldarel.bics2.main.ApplicationHelper;
import nl.raldarel.bics2.main.VersionInfoModule;
import nl.raldarel.bics2.main.persistence.DbManager;
import nl.raldarel.bics2.main.persistence.DbOfflineOperations;
import nl.raldarel.bics2.main.properties.IApplicationProperties;
import nl.technolution.core.Log;
import nl.technolution.hibernate.schema.SchemaException;

import org.hibernate.cfg.AvailableSettings;
import org.hsqldb.lib.tar.DbBackupMain;
import org.hsqldb.lib.tar.TarMalformatException;
import org.slf4j.Logger;

public enum ECommand {

    /**
     * The order of the constants is the order in which printHelp lists them.
     */
    HELP("help", "Show help information", args -> printHelp()),
    VERSION("version", "Show application version information.", args -> printVersionInfo()),
    /**
     * createDbFromScripts runs every argument after the third as an extra script, so the two
     * optional script slots only shape the help syntax.
     */
    CREATE_DB("create-db", "Create new BICS2 database (empty).", ECommand::createDbFromScripts, HIBERNATE_CFG, DB_USER, DB_PWD,
              optional("<script>"), optional("<script>")),
    UPDATE_DB("update-db", "Update BICS2 database to current version.", ECommand::updateDbFromScripts, HIBERNATE_CFG, DB_USER, DB_PWD),
    SCRIPT_TABLES("script-tables", "Generate SQL scripts for tables and views from entities.", ECommand::generateDbCreationScripts,
                  HIBERNATE_CFG, mandatory("<fake-views-dir>")),
    IMPORT_GLOBAL_XML("import-global-xml", "Insert global configuration XML in the database.", ECommand::importGlobalSettings, HIBERNATE_CFG,
                      DB_USER, DB_PWD, mandatory("<xml-file>")),
    RESTORE_DB("restore-db", "Restore BICS2 database from backup", ECommand::restoreDbFromBackup, HIBERNATE_CFG, DB_USER, DB_PWD,
               mandatory("<script>")),
    MIGRATE_MYSQL_DB("migrate-mysql-db", "Restore BICS2 (HSQLDB) database from MySQL backup", MySqlMigrateCommand::migrateMySqlDb, HIBERNATE_CFG, DB_USER, DB_PWD,
            mandatory("<loc>/bics2suite.properties")),
    MIGRATE_MYSQL_LOCATION("migrate-mysql-location", "Mofify configuration to allow running in new location", MySqlConfigureLocationCommand::replaceFileContent,
                           mandatory("<mysql ini file>"),mandatory("<what to find>"), mandatory("<what to replace it with>")),
    BACKUP_DB("backup-db", "Backup BICS2 database", ECommand::backupDb, HIBERNATE_CFG, DB_USER, DB_PWD,
              mandatory("<script>")),
    /**
     * This command takes no config-file argument; newBics2Hibernate reads the Hibernate config
     * path from conf/bics2suite.properties instead.
     */
    RESET_USER_PASSWORD("reset-user-password", "Reset the password of the given user.", ECommand::resetUserPassword, DB_USER, DB_PWD,
                        mandatory("<user-name>"), optional("<new-password>")),;

    public static final String TABLES_SCRIPT = "bics2_tables.sql";
    private static final Logger LOG = Log.getLogger();
    private static final String SCHEMA_SCRIPT = "bics2_schema.sql";
    /**
     * Passed unchanged to DbManager.updateSchema as the name pattern for upgrade scripts.
     */
    private static final String UPGRADE_FORMAT_SCRIPT = "bics2_upgrade_to_?.sql";
    private static final String SCRIPTS_PACKAGE = Bics2Constants.BICS2_PACKAGE_NAME + ".main.scripts";
    private static final String SCRIPTS_LOCATION = SCRIPTS_PACKAGE.replace(".", "/");
    /**
     * Relative to the working directory and pointing into the source tree, so generated scripts
     * and getScriptLocation results only land in the project when the tool runs from its root.
     */
    private static final File SCRIPTS_LOCATION_FILE = new File("src/main/resources/" + SCRIPTS_LOCATION);
    /**
     * Resolved on the classpath when the enum is initialised; Resources.getResource throws if the
     * package is absent, which makes every command fail, even help.
     */
    private static final URL SCRIPT_LOCATION_URL = Resources.getResource(SCRIPTS_LOCATION);
    private final String rawValue;
    private final String description;
    private final Implementation implementation;
    /**
     * The declared order matches the positions the implementations read from the argument list.
     */
    private final ImmutableList<CmdArg> cmdArgs;

    ECommand(String rawValue, String description, Implementation implementation, CmdArg... cmdArgs) {
        this.rawValue = rawValue;
        this.description = description;
        this.implementation = implementation;
        this.cmdArgs = ImmutableList.copyOf(cmdArgs);
    }

    /**
     * No argument checking happens here; implementations index the list directly, so a list that
     * is too short fails with IndexOutOfBoundsException.
     */
    public void execute(List<String> arguments) throws Exception {
        implementation.execute(arguments);
    }

    /**
     * Counts only the arguments that report isMandatory; optional ones, such as the create-db
     * scripts, are left out.
     */
    public int getMandatoryArgCount() {
        int count = 0;
        for (CmdArg arg : cmdArgs) {
            if (arg.isMandatory()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The name is followed by three spaces, and then each argument value with its own leading
     * space, so four spaces come before the first argument.
     */
    public String getSyntax() {
        StringBuilder result = new StringBuilder(rawValue) //
                .append("   ");

        for (CmdArg arg : cmdArgs) {
            result.append(" ").append(arg.getValue());
        }
        return result.toString();
    }

    /**
     * Linear, case-sensitive exact match; an unknown name returns null, and the caller has to
     * handle that.
     */
    public static ECommand fromRawValue(String id) {
        for (ECommand command : values()) {
            if (command.rawValue.equals(id)) {
                return command;
            }
        }
        return null;
    }

    /**
     * Resolves against the source-tree directory relative to the working directory, not the
     * classpath.
     */
    public static File getScriptLocation(String fileName) {
        return new File(SCRIPTS_LOCATION_FILE, fileName);
    }

    private static void printVersionInfo() {
        LOG.info("ReleaseNr: {}", VersionInfoModule.VERSION.getReleaseNr());
        LOG.info("BuildTime: {}", VersionInfoModule.VERSION.getBuildTimeStamp());
    }

    /**
     * An empty log line separates the entries, each of which is shown as its syntax line followed
     * by its description.
     */
    private static void printHelp() {
        LOG.info("");
        for (ECommand command : values()) {
            LOG.info(" => {}", command.getSyntax());
            LOG.info(" >> {}", command.description);
            LOG.info("");
        }
    }

    private static void restoreDbFromBackup(List<String> args) throws IOException, TarMalformatException {
        // Args are config, user, password, then the archive. For the location "data/bics2" this
        // extracts into "data", the parent directory of the database files.
        DbBackupMain.main(new String[] { "--extract", args.get(3), Paths.get(getDbLocation(args)).toAbsolutePath().getParent().toString() });
    }

    /**
     * Retries the backup when DbBackupMain throws IllegalStateException: i starts at 20 and is
     * decremented on each failure, so there are 20 attempts with 19 one-second waits, and the 20th
     * failure is rethrown. Other exceptions propagate at once. Each attempt re-reads the database
     * location.
     */
    private static void backupDb(List<String> args) throws IOException, TarMalformatException {
        int i = 20;
        while (true)
        {
            try {
                    DbBackupMain.main(new String[] { "--save", "--overwrite", args.get(3), getDbLocation(args) });
                    break;
            }catch (IllegalStateException e){

                if(--i <= 0)
                {
                    LOG.error("Backup failed too many times, terminating.", e);
                    throw e;
                }else{
                    LOG.info("Backup failed, waiting a bit and trying again");
                    Uninterruptibles.sleepUninterruptibly(Duration.ofSeconds(1));
                }
            }
        }
    }

    private static String getDbLocation(List<String> args) {
        // Only the configuration's connection URL is used from this instance.
        Bics2Hibernate bics2Hibernate = newCfgSelectBics2(args.get(0), args.get(1), args.get(2));

        bics2Hibernate.stop();

        String connectUrl = bics2Hibernate.getConfiguration().getProperty(AvailableSettings.URL);
        // The path runs up to the first ';', or to the end. For example,
        // "jdbc:hsqldb:file:data/bics2;shutdown=true" gives "data/bics2".
        String removedPrefix = connectUrl.replaceFirst("jdbc:hsqldb:file:", "");
        return removedPrefix.split(";", 2)[0];
    }

    /**
     * The order matters: the schema script runs first, then a fresh DbManager creates the tables
     * and returns the tables script's hash, then that hash is passed to updateSchemaVersion, and
     * the extra scripts run last.
     */
    private static void createDbFromScripts(List<String> args) throws IOException, SQLException {
        Bics2Hibernate bics2Hibernate = newCfgSelectBics2(args.get(0), args.get(1), args.get(2));

        // Create the schema
        DbManager dbm = newDBManager(bics2Hibernate);
        // Execute the init DB script
        dbm.executeScript(SCRIPT_LOCATION_URL, SCHEMA_SCRIPT);

        // Create content of schema, and update schema version
        dbm = newDBManager(bics2Hibernate);
        HashCode scriptHash = dbm.createSchemaContent(SCRIPT_LOCATION_URL, TABLES_SCRIPT);
        // Hibernate is started only for the version update and is stopped in finally, even if the
        // update throws.
        bics2Hibernate.start();
        try {
            dbm.updateSchemaVersion(scriptHash, bics2Hibernate.getSessionContext());
        } finally {
            bics2Hibernate.stop();
        }

        // Execute any other scripts
        dbm.executeScripts(FileHelper.newFileList(args.subList(3, args.size())));
    }

    private static void updateDbFromScripts(List<String> args) throws SQLException, IOException, SchemaException {
        // In Hibernate, "none" turns off automatic schema generation, so the upgrade scripts alone
        // change the schema. It also overrides a "create" value left by newCfgInitial.
        System.setProperty(AvailableSettings.HBM2DDL_AUTO, "none");
        Bics2Hibernate bics2Hibernate = newCfgSelectBics2(args.get(0), args.get(1), args.get(2));
        bics2Hibernate.start();

        try {
            DbManager dbm = newDBManager(bics2Hibernate);
            dbm.updateSchema(SCRIPT_LOCATION_URL, UPGRADE_FORMAT_SCRIPT, bics2Hibernate.getSessionContext());
        } finally {
            bics2Hibernate.stop();
        }
    }

    /**
     * Only the config-file argument is read here; newCfgInitial switches Hibernate to "create",
     * and the scripts are written into SCRIPTS_LOCATION_FILE.
     */
    private static void generateDbCreationScripts(List<String> args) throws IOException, SchemaException {
        DbManager dbm = newDBManager(newCfgInitial(args.get(0)));
        dbm.generateSchemaScripts(SCRIPTS_LOCATION_FILE, TABLES_SCRIPT);
    }

    /**
     * The fourth argument is the path of the XML file to import, and Hibernate is stopped in
     * finally whatever the import does.
     */
    private static void importGlobalSettings(List<String> args) throws IOException, CMUpdateException {
        Bics2Hibernate hbn = newCfgSelectBics2(args.get(0), args.get(1), args.get(2));
        hbn.start();
        try {
            DbOfflineOperations.importGlobalXmlFile(Paths.get(args.get(3)), hbn.getSessionContext());
        } finally {
            hbn.stop();
        }
    }

    private static void resetUserPassword(List<String> args) throws ApplicationException {
        // newBics2Hibernate returns an already started instance, so only the stop in finally is
        // needed here.
        Bics2Hibernate hbn = newBics2Hibernate(args.get(0), args.get(1));
        try {
            // Arguments are user, password, user name and an optional new password; with three or
            // fewer, a fixed default password is used.
            String newPassword = args.size() <= 3 ? "bics2" : args.get(3);
            DbOfflineOperations.changeUserPassword(args.get(2), newPassword, hbn.getSessionContext());
        } finally {
            hbn.stop();
        }
    }

    private static IApplicationProperties getAppProps() throws ApplicationException {
        // Resolved relative to the working directory.
        File appCfgFile = new File("conf", "bics2suite.properties");
        return ApplicationHelper.loadProperties(appCfgFile);
    }

    private static Bics2Hibernate newBics2Hibernate(String user, String password) throws ApplicationException {
        IApplicationProperties appProps = getAppProps();
        Bics2Hibernate hibernate = newCfgSelectBics2(appProps.getDatabase().getHibernateConfigFile(), user, password);
        hibernate.start();
        return hibernate;
    }

    private static DbManager newDBManager(Bics2Hibernate hibernate) {
        return new DbManager(hibernate);
    }

    private static Bics2Hibernate newCfgInitial(String hibernateConfigFile) {
        // Hibernate's "create" mode builds the schema from the entities, and the system property
        // stays set for later configurations in the same JVM.
        System.setProperty(AvailableSettings.HBM2DDL_AUTO, "create");
        return new Bics2Hibernate(hibernateConfigFile);
    }

    /**
     * All double quotes are stripped, so "sa" entered with quotes becomes sa. The credentials go
     * in as system properties rather than arguments. This method is package-private so that
     * MySqlMigrateCommand can reuse it.
     */
    static Bics2Hibernate newCfgSelectBics2(String hibernateConfigFile, String user, String password) {
        System.setProperty(AvailableSettings.USER, user.replace("\"", ""));
        System.setProperty(AvailableSettings.PASS, password.replace("\"", ""));
        return new Bics2Hibernate(hibernateConfigFile);
    }

    /**
     * Throws Exception, so any checked exception from an implementation passes straight through
     * execute to the caller.
     */
    interface Implementation {

        void execute(List<String> arguments) throws Exception;
    }

}
