/*
 * Names the cloud storage command CS and returns its localized help text, taking everything else
 * from CloudStorageCommand.
 */
package oracle.dbtools.commands;

import oracle.dbtools.raptor.newscriptrunner.IHelp;

public class CSCommand extends CloudStorageCommand implements IHelp {

    @Override
    public String getCommand() {
        return "CS";
    }


    @Override
    public String getHelp() {
    	return CommandMessages.getString(CommandMessages.CS_CMD_HELP);
    }
    
}
