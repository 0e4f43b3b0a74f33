/*
 * An integration test of migrate-mysql-db. It fills a MySQL-protocol database with two lowercase
 * tables, runs the command into a fresh HSQLDB file database, and checks the result. Tables and
 * columns must arrive in upper case under schema BICS2, keep their rows, and have working identity
 * keys. The test is skipped when MYSQL_TEST_PORT is not set.
 */
package nl.raldarel.bics2.main.command;

import static nl.raldarel.bics2.main.command.DatabaseCommandsTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Needs the MariaDB that .ci/run starts, with database bics2 and user bics2, at MYSQL_TEST_PORT.
 */
class MySqlMigrateCommandTest {

    @Test
    void migrateMySqlDbImportsTablesWithUpperCaseNamesAndIdentityKeys() throws Exception {
        String port = System.getenv("MYSQL_TEST_PORT");
        // assumeTrue marks the test as skipped rather than failed when no server is configured.
        assumeTrue(port != null, "MYSQL_TEST_PORT is not set");
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://localhost:" + port + "/bics2", "bics2", "bics2");
                Statement st = conn.createStatement()) {
            // Both tables are dropped first, so reruns start empty and the keys restart at 1.
            for (String update : List.of("DROP TABLE IF EXISTS device, location",
                    "CREATE TABLE device (primary_key INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50) NOT NULL, location_id INT)",
                    "CREATE TABLE location (primary_key INT AUTO_INCREMENT PRIMARY KEY, description VARCHAR(100))",
                    "INSERT INTO device (name, location_id) VALUES ('pump', 1), ('valve', 2)",
                    "INSERT INTO location (description) VALUES ('hall'), ('roof')")) {
                st.executeUpdate(update);
            }
        }
        // The old installation's properties file gives only the port; it is passed to the command
        // as the last argument.
        Files.writeString(Files.createDirectories(Path.of("old")).resolve("bics2suite.properties"), "database.port=" + port + "\n");
        // Removes any earlier HSQLDB files under data, where the config below points.
        DatabaseCommandsTest.delete(Path.of("data"));
        // Deletes any hsqldb.properties left in the working directory, so the run starts without
        // one.
        Files.deleteIfExists(Path.of("hsqldb.properties"));

        // With close_result=true HSQLDB closes a statement's result set when that statement runs again.
        DatabaseCommandsTest.writeCfg("old/hibernate.cfg.xml", "jdbc:hsqldb:file:data/bics2;shutdown=true;close_result=true");
        // The arguments are the Hibernate config, the database user, the password argument and the
        // old properties file.
        assertEquals(0, Main.run("migrate-mysql-db", "old/hibernate.cfg.xml", "SA", "\"\"", "old/bics2suite.properties"));

        String url = "jdbc:hsqldb:file:data/bics2";
        // Catalog columns sorted as table.column show upper-case table and column names in schema
        // BICS2.
        assertEquals(List.of("DEVICE.LOCATION_ID", "DEVICE.NAME", "DEVICE.PRIMARY_KEY", "LOCATION.DESCRIPTION", "LOCATION.PRIMARY_KEY"),
                sql(url, "SELECT TABLE_NAME || '.' || COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'BICS2' ORDER BY 1"));
        // An insert without a key must get key 3, which shows the key column continues as an
        // identity after the two imported rows.
        sql(url, "INSERT INTO BICS2.LOCATION (DESCRIPTION) VALUES ('cellar')");
        // Imported key values are kept as they were, not renumbered.
        assertEquals(List.of("1,pump,1", "2,valve,2"), sql(url, "SELECT * FROM BICS2.DEVICE ORDER BY 1"));
        assertEquals(List.of("1,hall", "2,roof", "3,cellar"), sql(url, "SELECT * FROM BICS2.LOCATION ORDER BY 1"));
    }
}
