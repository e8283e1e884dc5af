package oracle.dbtools.transfer.location;

import java.sql.Connection;

/**
 * A database directory. Nothing uses one yet: only the constructor that CSCommon calls.
 */
public class OracleDbDirectoryLocation {

    public OracleDbDirectoryLocation(Connection conn) {
    }
}
