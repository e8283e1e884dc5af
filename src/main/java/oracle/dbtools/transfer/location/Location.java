package oracle.dbtools.transfer.location;

import java.io.IOException;
import java.nio.file.Path;

/**
 * An object in cloud storage: read it, write it from a local file, delete it.
 */
public interface Location {

    byte[] read() throws IOException;

    void write(Path source) throws IOException;

    void delete() throws IOException;
}
