package oracle.dbtools.raptor.newscriptrunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The listener classes that every statement is offered to. The runner makes one instance of each.
 */
public class CommandRegistry {

    private static final List<Class<? extends CommandListener>> LISTENERS = new ArrayList<>();

    public static void addForAllStmtsListener(Class<? extends CommandListener> listener) {
        if (!LISTENERS.contains(listener))
            LISTENERS.add(listener);
    }

    static List<Class<? extends CommandListener>> getListeners() {
        return LISTENERS;
    }
}
