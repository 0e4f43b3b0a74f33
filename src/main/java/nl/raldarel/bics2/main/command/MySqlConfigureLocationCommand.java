/*
 * Rewrites a file in place, replacing each literal occurrence of the second argument with the
 * third; the first argument names the file.
 */
package nl.raldarel.bics2.main.command;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Modify MySQL configuration to store files in new location. 
 */
public final class MySqlConfigureLocationCommand {

    private MySqlConfigureLocationCommand() {
    }

    public static void replaceFileContent(List<String> args) throws IOException {
    	replaceFileContent(args.get(0), args.get(1), args.get(2));
    }
    
    /**
     * Reads the whole file into memory as UTF-8, the Files default, and always writes it back,
     * even when find does not occur.
     */
    private static void replaceFileContent(String iniFile, String find, String replace) throws IOException {
    	
        String content = Files.readString(Path.of(iniFile));
        content = content.replace(find, replace);
        Files.writeString(Path.of(iniFile), content);        
    }
}
