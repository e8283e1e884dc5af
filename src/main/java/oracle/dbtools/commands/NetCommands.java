/*
 * Registers the four command classes below with the script runner's CommandRegistry, each through
 * addForAllStmtsListener.
 */
package oracle.dbtools.commands;

import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;

public class NetCommands {

    public static void registerCommands() {
        CommandRegistry.addForAllStmtsListener(OCICommand.class);
        CommandRegistry.addForAllStmtsListener(CloudStorageCommand.class);
        CommandRegistry.addForAllStmtsListener(CSCommand.class);
        CommandRegistry.addForAllStmtsListener(DbcCredCommand.class);
    }

}
