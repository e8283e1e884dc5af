package oracle.dbtools.raptor.newscriptrunner;

import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * The state of one session: its properties (a null value is kept), its output and its connection.
 */
public class ScriptRunnerContext {

    private final Map<String, Object> properties = new HashMap<>();
    private final PrintStream out;
    private Connection currentConnection;
    private Connection baseConnection;

    public ScriptRunnerContext(PrintStream out) {
        this.out = out;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    public void removeProperty(String key) {
        properties.remove(key);
    }

    public void write(String text) {
        out.print(text);
        out.flush();
    }

    /**
     * A relative file name resolved against the current folder; an absolute one as it is.
     */
    public String prependCD(String fileName) {
        return Path.of(System.getProperty("user.dir")).resolve(fileName).toString();
    }

    public void setCurrentConnection(Connection conn) {
        currentConnection = conn;
    }

    public void setBaseConnection(Connection conn) {
        baseConnection = conn;
    }
}
