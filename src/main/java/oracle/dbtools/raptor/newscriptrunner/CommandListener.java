package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

/**
 * A handler that the runner offers each statement to, in the order the listeners were registered.
 */
public abstract class CommandListener {

    /**
     * Returns true when this listener handled the statement, so no later listener sees it.
     */
    public abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    /**
     * True when the statement's first word is the command, case ignored: "connect-oci x" matches
     * "connect-oci" but not "oci".
     */
    public boolean matches(String command, String sql) {
        return sql.trim().split("\\s+", 2)[0].equalsIgnoreCase(command);
    }
}
