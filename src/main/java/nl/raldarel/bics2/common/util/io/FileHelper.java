package nl.raldarel.bics2.common.util.io;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

public final class FileHelper {

    private FileHelper() {
    }

    /**
     * @return the files of the given paths, in the same order
     */
    public static List<File> newFileList(List<String> paths) {
        return paths.stream().map(File::new).collect(Collectors.toList());
    }
}
