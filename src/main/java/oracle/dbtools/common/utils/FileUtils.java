package oracle.dbtools.common.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class FileUtils {

    /** The path of the file name resolved against the current folder, its parent folders made. */
    public static Path getNewOrExistingPath(ScriptRunnerContext ctx, String name) throws IOException {
        Path path = Path.of(ctx.prependCD(name));
        Files.createDirectories(path.getParent());
        return path;
    }
}
