package oracle.dbtools.raptor.newscriptrunner;

/**
 * One statement as the runner read it.
 */
public interface ISQLCommand {

    String getSql();
}
