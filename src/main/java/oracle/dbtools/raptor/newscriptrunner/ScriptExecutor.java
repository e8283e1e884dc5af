/*
 * Runs a loop that reads one statement per line and offers each to listener objects. The listeners
 * are built, in registration order, from the classes in CommandRegistry when the runner is
 * constructed. Before any listener sees a line, "conn oci …" or "connect oci …" is rewritten to
 * "connect-oci …", and "help <word>" is answered straight from a matching IHelp listener. Each
 * listener gets beginEvent, handleEvent and endEvent in turn until one reports that it handled the
 * statement, and a RuntimeException is written out and ends that statement.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.commands.NetCommands;

/**
 * The command runner: reads statements, one a line, and offers each to the registered listeners
 * until one handles it. Start: java ... ScriptExecutor [jdbc-url [user [password]]]
 */
public class ScriptExecutor {

    private static final String NL = "\n";
    private final ScriptRunnerContext ctx;
    private final List<CommandListener> listeners = new ArrayList<>();
    private Connection conn;

    public ScriptExecutor(Connection conn, PrintStream out) throws ReflectiveOperationException {
        this.conn = conn;
        ctx = new ScriptRunnerContext(out);
        // setConn later changes only this runner's field; the context's current and base
        // connections keep the constructor's value.
        ctx.putProperty("runner", this);
        ctx.setCurrentConnection(conn);
        ctx.setBaseConnection(conn);
        // Classes registered after construction are never instantiated here, and each needs a
        // no-argument constructor or this constructor throws.
        for (Class<? extends CommandListener> listener : CommandRegistry.getListeners())
            listeners.add(listener.getDeclaredConstructor().newInstance());
    }

    public Connection getConn() {
        return conn;
    }

    public void setConn(Connection conn) {
        this.conn = conn;
    }

    public ScriptRunnerContext getScriptRunnerContext() {
        return ctx;
    }

    public void run(BufferedReader in) throws IOException {
        String line;
        ctx.write("SQL> ");
        while ((line = in.readLine()) != null) {
            String sql = line.trim();
            if (sql.equalsIgnoreCase("exit") || sql.equalsIgnoreCase("quit"))
                return;
            if (!sql.isEmpty())
                execute(sql);
            ctx.write("SQL> ");
        }
    }

    private void execute(String sql) {
        // A limit of 3 keeps the rest of the line whole: "conn oci ocid1.x -y" gives "connect-oci
        // ocid1.x -y".
        String[] words = sql.split("\\s+", 3);
        if (words.length > 1 && words[1].equalsIgnoreCase("oci")
                && (words[0].equalsIgnoreCase("conn") || words[0].equalsIgnoreCase("connect")))
            sql = "connect-oci" + (words.length > 2 ? " " + words[2] : "");
        else if (words.length == 2 && words[0].equalsIgnoreCase("help")) {
            for (CommandListener listener : listeners)
                if (listener instanceof IHelp && ((IHelp) listener).getCommand().equalsIgnoreCase(words[1])) {
                    ctx.write(((IHelp) listener).getHelp() + NL);
                    return;
                }
        }
        final String statement = sql;
        ISQLCommand cmd = () -> statement;
        for (CommandListener listener : listeners) {
            try {
                listener.beginEvent(conn, ctx, cmd);
                boolean handled = listener.handleEvent(conn, ctx, cmd);
                listener.endEvent(conn, ctx, cmd);
                if (handled)
                    return;
            } catch (RuntimeException e) {
                ctx.write(e + NL);
                return;
            }
        }
        ctx.write("Unknown command: " + statement + NL);
    }

    public static void main(String[] args) throws Exception {
        NetCommands.registerCommands();
        Connection conn = args.length == 0 ? null
                : DriverManager.getConnection(args[0], args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
        new ScriptExecutor(conn, System.out).run(new BufferedReader(new InputStreamReader(System.in)));
    }
}
