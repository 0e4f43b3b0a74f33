/*
 * Migrates a MySQL database into HSQLDB. It first writes migration.properties from a template
 * using the MySQL port from a given properties file. It then exports the bics2 schema into
 * dump.sql by redirecting System.out and imports dump.sql into HSQLDB. Last, it renames lower-case
 * tables and columns to upper case and turns primary_key columns into identities. The steps must
 * run in this order, because the export stream has to be closed before the import reads dump.sql;
 * all the working files are written in the current directory.
 */
package nl.raldarel.bics2.main.command;

import com.google.common.base.MoreObjects;
import com.google.common.io.Resources;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import nl.raldarel.bics2.common.persistence.Bics2Hibernate;
import nl.raldarel.bics2.main.ApplicationException;
import nl.technolution.core.Log;

import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.jumpmind.symmetric.DbExportCommand;
import org.jumpmind.symmetric.DbImportCommand;
import org.slf4j.Logger;

/**
 * Migrate from MySQL to HSQLDB
 */
public final class MySqlMigrateCommand {

	/**
	 * Matches table names equal to their own lower-case form, that is, names holding no upper-case
	 * letters.
	 */
	public static final String SELECT_TABLES_QUERY = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = LOWER(TABLE_NAME);";
	/**
	 * The %s takes the lower-cased table name, and only schema BICS2 is searched.
	 */
	public static final String SELECT_TABLE_COLUMNS_QUERY = "SELECT COLUMN_NAME, DATA_TYPE, IS_NULLABLE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA= 'BICS2' AND TABLE_NAME= '%s'";
	private static final Logger LOG = Log.getLogger();

	private MySqlMigrateCommand() {
	}

	/**
	 * Arguments are the Hibernate config, user, password and the MySQL properties file. Hibernate
	 * is configured first but only started in fixImportedTables, after the import.
	 */
	static void migrateMySqlDb(List<String> args) throws Exception {
		System.setProperty(AvailableSettings.HBM2DDL_AUTO, "none");
		Bics2Hibernate bics2Hibernate = ECommand.newCfgSelectBics2(args.get(0), args.get(1), args.get(2));

		createDbExportFileFromMySql(args.get(3));
		importIntoHsqldb();
		fixImportedTables(bics2Hibernate);
	}

	private static void importIntoHsqldb() throws IOException {
		// Files.createFile throws FileAlreadyExistsException if hsqldb.properties already exists,
		// so a second run in the same directory stops here.
		try (OutputStream out = Files.newOutputStream(Files.createFile(Path.of("hsqldb.properties")))) {
			Resources.copy(Resources.getResource("hsqldb.properties"), out);
		}

		// Loads dump.sql into schema bics2 using the connection settings copied into
		// hsqldb.properties.
		new DbImportCommand().execute(new String[] { "--properties", "hsqldb.properties", "--schema", "bics2", "-v", "dump.sql" });
	}

	private static void createDbExportFileFromMySql(String propertiesFile) throws IOException, ApplicationException {
		createMigrationConfigForDbPortConfiguration(propertiesFile);

		// HACK to dump to custom file:
		PrintStream oldOut = System.out;
		// Everything printed to System.out from here on goes to dump.sql, and the finally block
		// closes that stream, flushing it, before restoring the original.
		System.setOut(createOutFile());
		try {
			fixDumpToAllowCorrectImport();
			new DbExportCommand().execute(new String[] { "--properties", "migration.properties", "--compatible", "hsqldb2", "--schema", "bics2" });
		} finally {
			System.out.close();
			System.setOut(oldOut);
		}
	}

	private static void createMigrationConfigForDbPortConfiguration(String propertiesFile) throws ApplicationException, IOException {
		Properties props = loadProperties(new File(propertiesFile));
		// Falls back to 3306 when the file has no database.port entry.
		String dbPort = props.getProperty("database.port", "3306");
		URL templateUrl = Resources.getResource("migration.template.properties");
		// Every $DBPORT in the template is replaced; joining with \n drops the template's final
		// line break.
		String content = String.join("\n", Resources.readLines(templateUrl, StandardCharsets.UTF_8)).replace("$DBPORT", dbPort);
		Files.writeString(Path.of("migration.properties"), content);
	}

    /**
     * Reads properties out of a file.
     *
     * @param aFile
     *            the properties file to be read
     * @return the loaded properties
     * @throws ApplicationException
     *             if the loading failed
     */
	public static Properties loadProperties(File aFile) throws ApplicationException {
        // file stays null if getCanonicalFile throws, which is why the messages below use
        // firstNonNull to fall back to aFile.
        File file = null;
        try {
            file = aFile.getCanonicalFile();
            try(FileInputStream stream = new FileInputStream(file);) {
                Properties props = new Properties();
                props.load(stream);

                LOG.info("Loaded application configuration file '{}'", file);
                LOG.info("Loaded application configuration properties: {}", props);

                return props;
            }
        } catch (Exception ex) {
            LOG.error("Unable to load application configuration file '{}'", MoreObjects.firstNonNull(file, aFile), ex);
            // Any failure, including a missing file, becomes an ApplicationException with exit
            // code CFG_ERROR.
            throw new ApplicationException(ApplicationException.EExitCode.CFG_ERROR,
                    "Unable to load application configuration file '" + MoreObjects.firstNonNull(file, aFile) + "'", ex);
        }
    }

	/**
	 * The JDBC connection is closed by try-with-resources before the finally block stops
	 * Hibernate.
	 */
	private static void fixImportedTables(Bics2Hibernate hibernate) throws SQLException {
		hibernate.start();
		try (Connection conn = newConnection(hibernate.getConfiguration()); Statement st = conn.createStatement();) {
			fixTableIdentifiers(st, conn);
		} finally {
			hibernate.stop();
		}
	}

	private static void fixTableIdentifiers(Statement st, Connection conn) throws SQLException {
		st.execute(SELECT_TABLES_QUERY);
		// Updates run on their own statement, as executing one on st closes its result set.
		try (ResultSet result = st.getResultSet(); Statement update = conn.createStatement();) {
			while (result.next()) {
				String table = result.getString("TABLE_NAME");
				// Columns are renamed before the table, because the column query and ALTER
				// statements still address the table by its lower-case name.
				fixTableColumnIdentifiers(conn, table);
				update.executeUpdate(fixImportedTableQuery(table));
			}
			
		}
	}

	private static void fixTableColumnIdentifiers(Connection conn, String table) throws SQLException {
		try (Statement st = conn.createStatement();) {
			st.execute(String.format(SELECT_TABLE_COLUMNS_QUERY, table.toLowerCase()));
			try (ResultSet result = st.getResultSet(); Statement update = conn.createStatement();) {
				while (result.next()) {
					String column = result.getString("COLUMN_NAME");
					// Columns already in upper case are skipped; for example, ID stays as it is
					// and name is renamed to NAME.
					if (column.toUpperCase().equals(column)) {
						continue;
					}
					update.executeUpdate(fixImportedColumnQuery(table, column));
					if ("primary_key".equals(column)) {
						// Runs after the rename, so it addresses the upper-case name; the column
						// becomes an identity that goes on after the highest key.
						update.executeUpdate(fixPrimaryKeyColumn(table, column, nextPrimaryKey(conn, table)));
					}
				}
			} catch (SQLException ex) {
				// The SQL state is appended to the message before the exception is rethrown.
				LOG.warn(ex.getMessage() + ex.getSQLState(), ex);
				throw ex;
			}
		}
	}

	/**
	 * For table users, column primary_key and start 43, this gives ALTER TABLE BICS2."users" ALTER
	 * COLUMN PRIMARY_KEY integer generated by default as identity (start with 43).
	 */
	private static String fixPrimaryKeyColumn(String table, String column, int start) {
		return "ALTER TABLE BICS2.\"" + table.toLowerCase() + "\" ALTER COLUMN " + column.toUpperCase()
				+ " integer generated by default as identity (start with " + start + ")";
	}

	/**
	 * Reads the unquoted PRIMARY_KEY column, so it only works after the rename. An empty table
	 * gives 1 through COALESCE, and a highest key of 42 gives 43.
	 */
	private static int nextPrimaryKey(Connection conn, String table) throws SQLException {
		try (Statement st = conn.createStatement();
				ResultSet result = st.executeQuery("SELECT COALESCE(MAX(PRIMARY_KEY), 0) + 1 FROM BICS2.\"" + table.toLowerCase() + "\"")) {
			result.next();
			return result.getInt(1);
		}
	}

	/**
	 * For users and name, this gives ALTER TABLE BICS2."users" ALTER COLUMN "name" RENAME TO NAME.
	 */
	private static String fixImportedColumnQuery(String table, String column) {
		return "ALTER TABLE BICS2.\"" + table.toLowerCase() + "\" ALTER COLUMN \"" + column.toLowerCase() + "\" RENAME TO " + column.toUpperCase();
	}

	/**
	 * Opens a plain DriverManager connection from the Hibernate configuration's URL, user and
	 * password; the caller must close it.
	 */
	public static Connection newConnection(Configuration config) throws SQLException {
		return DriverManager.getConnection(config.getProperty(AvailableSettings.URL), config.getProperty(AvailableSettings.USER),
				config.getProperty(AvailableSettings.PASS));
	}

	/**
	 * For users, this gives ALTER TABLE BICS2."users" RENAME TO BICS2.USERS.
	 */
	private static String fixImportedTableQuery(String table) {
		return "ALTER TABLE BICS2.\"" + table.toLowerCase() + "\" RENAME TO BICS2." + table.toUpperCase();
	}

	private static void fixDumpToAllowCorrectImport() {
		// Must run after System.out is redirected, so these lines head dump.sql and the import
		// creates and selects schema bics2 before the exported statements.
		System.out.println("CREATE SCHEMA bics2;");
		System.out.println("SET SCHEMA bics2;");
	}

	private static PrintStream createOutFile() throws FileNotFoundException {
		// Buffered and overwrites any existing dump.sql; content reaches disk when it is closed.
		return new PrintStream(new BufferedOutputStream(new FileOutputStream("dump.sql")));
	}
}
