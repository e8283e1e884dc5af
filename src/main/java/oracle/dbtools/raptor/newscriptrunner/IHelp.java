package oracle.dbtools.raptor.newscriptrunner;

/**
 * A command that has help text: "help <command>" writes getHelp() of the command whose getCommand()
 * is that word.
 */
public interface IHelp {

    String getCommand();

    String getHelp();

    boolean isSqlPlus();
}
