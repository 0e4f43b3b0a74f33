/*
 * Tests the exit codes of Main.run for help, version and wrong command lines, checks the text
 * replacement done by migrate-mysql-location, and checks that script-tables writes the table
 * script without creating a database.
 */
package nl.raldarel.bics2.main.command;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.common.io.Resources;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import nl.raldarel.bics2.main.VersionInfoModule;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void helpVersionAndWrongCommandLines() {
        assertEquals(0, Main.run());
        assertEquals(0, Main.run("help"));
        assertEquals(0, Main.run("version"));
        // A '$' would mean a placeholder in version.properties was left unfilled by the build.
        assertFalse(VersionInfoModule.VERSION.getReleaseNr().contains("$"));
        // An unknown command gives 1 after printing help.
        assertEquals(1, Main.run("no-such-command"));
        // Too few arguments for backup-db also gives 1.
        assertEquals(1, Main.run("backup-db", "cfg.xml", "SA", "\"\""));
    }

    @Test
    void migrateMySqlLocationReplacesEveryOccurrence() throws Exception {
        Path ini = Files.writeString(Path.of("my.ini"), "datadir=C:/old/data\nlog=C:/old/log\n");
        assertEquals(0, Main.run("migrate-mysql-location", "my.ini", "C:/old", "D:/new"));
        // Both occurrences of the old prefix are replaced, not just the first.
        assertEquals("datadir=D:/new/data\nlog=D:/new/log\n", Files.readString(ini));
    }

    @Test
    void scriptTablesWritesTheShippedTableScriptAndTouchesNoDatabase() throws Exception {
        // The output path comes from ECommand; its parent folder is created first because the
        // command writes straight into it.
        File script = ECommand.getScriptLocation(ECommand.TABLES_SCRIPT);
        script.getParentFile().mkdirs();
        DatabaseCommandsTest.writeCfg("tables/hibernate.cfg.xml", "jdbc:hsqldb:file:tables/db/bics2;shutdown=true");
        assertEquals(0, Main.run("script-tables", "tables/hibernate.cfg.xml", "views"));
        // The generated script must equal the shipped one, so an entity change without
        // regenerating the shipped script fails here.
        assertEquals(Resources.toString(Resources.getResource("nl/raldarel/bics2/main/scripts/bics2_tables.sql"), UTF_8),
                Files.readString(script.toPath()));
        // No database folder appears, because script generation opens no connection.
        assertFalse(new File("tables/db").exists());
    }
}
