/*
 * Integration tests that run the database commands through Main.run against an HSQLDB file
 * database, then check the outcome with plain JDBC queries. Each test starts from a fresh database
 * made by create-db with an extra users script. The tests assert exit code 0 for success and 3 for
 * failed runs. The static helpers writeCfg, delete and sql are also used by the other command
 * tests.
 */
package nl.raldarel.bics2.main.command;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.hash.Hashing;
import com.google.common.io.MoreFiles;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the database commands in target/test-work, on a database at db/bics2/bics2.
 */
class DatabaseCommandsTest {

    /**
     * shutdown=true makes HSQLDB close the database when its last connection closes, so each
     * command releases the files.
     */
    private static final String URL = "jdbc:hsqldb:file:db/bics2/bics2;shutdown=true";
    private static final String CFG = "db/hibernate.cfg.xml";
    /**
     * The classpath scripts folder; the tests hash the table script from it and put a temporary
     * upgrade script into it.
     */
    private static final URL SCRIPTS = Resources.getResource("nl/raldarel/bics2/main/scripts");

    @BeforeEach
    void createDb() throws Exception {
        // Connecting also creates an empty database if none exists; it is removed with the folder
        // on the next line.
        sql(URL, "SHUTDOWN"); // a failed update-db leaves the database open
        delete(Path.of("db"));
        writeCfg(CFG, URL);
        // The password 'x' is inserted as raw text, not a hash; create-db runs this file after the
        // tables exist.
        Files.writeString(Path.of("db/users.sql"), "INSERT INTO BICS2.USERS (NAME, PASSWORD) VALUES ('admin', 'x');\n");
        assertEquals(0, Main.run("create-db", CFG, "SA", "\"\"", "db/users.sql"));
    }

    @Test
    void createDbStoresTheTableScriptHashAndRunsTheGivenScripts() throws Exception {
        // One row holding the table-script hash shows that create-db stored the version.
        assertEquals(List.of(tablesHash()), sql(URL, "SELECT VERSION FROM BICS2.SCHEMA_VERSION"));
        assertEquals(List.of("admin,x"), sql(URL, "SELECT NAME, PASSWORD FROM BICS2.USERS"));
    }

    @Test
    void updateDbRunsTheUpgradeScriptOfTheNewHashOnlyWhenTheVersionDiffers() throws Exception {
        // Right after create-db the versions match, so this succeeds without any upgrade script.
        assertEquals(0, Main.run("update-db", CFG, "SA", "\"\""));
        sql(URL, "UPDATE BICS2.SCHEMA_VERSION SET VERSION = 'old'");
        // With a stale version and no upgrade script for the current hash, update-db fails with 3
        // and leaves the version untouched.
        assertEquals(3, Main.run("update-db", CFG, "SA", "\"\""));
        assertEquals(List.of("old"), sql(URL, "SELECT VERSION FROM BICS2.SCHEMA_VERSION"));

        // Written into the test resources folder on disk, so DbManager finds it through the same
        // classpath URL.
        Path upgrade = Path.of(SCRIPTS.toURI()).resolve("bics2_upgrade_to_" + tablesHash() + ".sql");
        Files.writeString(upgrade, "ALTER TABLE BICS2.USERS ADD COLUMN EMAIL VARCHAR(100);\n");
        try {
            assertEquals(0, Main.run("update-db", CFG, "SA", "\"\""));
        } finally {
            // Deleted in finally, so the script never affects other tests.
            Files.delete(upgrade);
        }
        assertEquals(List.of(tablesHash()), sql(URL, "SELECT VERSION FROM BICS2.SCHEMA_VERSION"));
        // The new column exists and is null for the existing row, which shows that the upgrade
        // script ran.
        assertEquals(List.of("admin,null"), sql(URL, "SELECT NAME, EMAIL FROM BICS2.USERS"));
    }

    @Test
    void importGlobalXmlReplacesTheConfigurationAndRefusesMalformedXml() throws Exception {
        Files.writeString(Path.of("db/first.xml"), "<config><a/></config>");
        Files.writeString(Path.of("db/second.xml"), "<config><b/></config>");
        Files.writeString(Path.of("db/bad.xml"), "<config>");
        assertEquals(0, Main.run("import-global-xml", CFG, "SA", "\"\"", "db/first.xml"));
        assertEquals(0, Main.run("import-global-xml", CFG, "SA", "\"\"", "db/second.xml"));
        // Malformed XML fails with 3 and leaves the second document in place.
        assertEquals(3, Main.run("import-global-xml", CFG, "SA", "\"\"", "db/bad.xml"));
        // A single row with the second document shows that an import replaces rather than adds.
        assertEquals(List.of("<config><b/></config>"), sql(URL, "SELECT XML FROM BICS2.GLOBAL_CONFIGURATION"));
    }

    @Test
    void resetUserPasswordStoresTheSha256OfTheNewOrDefaultPassword() throws Exception {
        // This command is given no config file argument, so the test writes
        // conf/bics2suite.properties pointing at the Hibernate config.
        Files.createDirectories(Path.of("conf"));
        Files.writeString(Path.of("conf/bics2suite.properties"), "database.hibernate.config=" + CFG + "\n");
        assertEquals(0, Main.run("reset-user-password", "SA", "\"\"", "admin"));
        // Without a new password argument, the stored value is the SHA-256 hex of "bics2".
        assertEquals(List.of(sha256("bics2")), sql(URL, "SELECT PASSWORD FROM BICS2.USERS"));
        assertEquals(0, Main.run("reset-user-password", "SA", "\"\"", "admin", "s3cret"));
        assertEquals(List.of(sha256("s3cret")), sql(URL, "SELECT PASSWORD FROM BICS2.USERS"));
        // An unknown user name ends with exit code 3.
        assertEquals(3, Main.run("reset-user-password", "SA", "\"\"", "nobody"));
    }

    @Test
    void backupDbAndRestoreDbUseTheDatabaseDirectory() throws Exception {
        // a URL without ';', and a directory named bics2 above the database files
        writeCfg("db/plain.cfg.xml", "jdbc:hsqldb:file:db/bics2/bics2");
        // The backup is taken through the plain config and restored through the shutdown=true
        // config after the database folder has been removed.
        assertEquals(0, Main.run("backup-db", "db/plain.cfg.xml", "SA", "\"\"", "db/backup.tar"));
        delete(Path.of("db/bics2"));
        assertEquals(0, Main.run("restore-db", CFG, "SA", "\"\"", "db/backup.tar"));
        // The admin row from create-db comes back from the restored files.
        assertEquals(List.of("admin"), sql(URL, "SELECT NAME FROM BICS2.USERS"));
    }

    static void writeCfg(String file, String url) throws IOException {
        Files.createDirectories(Path.of(file).getParent());
        // The template is read from ../../conf relative to the working directory, and only its
        // exact default URL is replaced; a template with a different URL would be copied
        // unchanged.
        Files.writeString(Path.of(file), Files.readString(Path.of("../../conf/hibernate.cfg.xml"))
                .replace("jdbc:hsqldb:file:data/bics2;shutdown=true", url));
    }

    static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            // Deletes recursively; a path that does not exist is skipped instead of failing.
            MoreFiles.deleteRecursively(path);
        }
    }

    /**
     * @return each row of the result, if any, as its columns joined by ','
     */
    static List<String> sql(String url, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        // Connects as SA with an empty password.
        try (Connection conn = DriverManager.getConnection(url, "SA", ""); Statement st = conn.createStatement()) {
            // execute returns false for updates and DDL, so those statements give an empty list.
            if (st.execute(sql)) {
                ResultSet result = st.getResultSet();
                while (result.next()) {
                    StringJoiner row = new StringJoiner(",");
                    for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                        // A SQL NULL comes back as null, and StringJoiner writes it as "null", for
                        // example "admin,null".
                        row.add(result.getString(i));
                    }
                    rows.add(row.toString());
                }
            }
        }
        return rows;
    }

    private static String tablesHash() throws IOException {
        // Uses the same URL join and hashing as DbManager, so the expected value matches what
        // create-db stores.
        return Resources.asByteSource(new URL(SCRIPTS + "/" + ECommand.TABLES_SCRIPT)).hash(Hashing.sha256()).toString();
    }

    private static String sha256(String text) {
        return Hashing.sha256().hashString(text, UTF_8).toString();
    }
}
