// Stand-in for the maker's REST JDBC driver: a Database Tools connection OCID as the URL opens the
// stand-in database named by that OCID (oracle.jdbc.StandInDatabase, on H2), logged in as the OCI
// profile that the properties name.
package oracle.dbtools.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.OracleDriver;
import oracle.jdbc.StandInDatabase;

public class Driver extends OracleDriver {

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        Properties login = new Properties();
        login.setProperty("user", info.getProperty("oci_profile", ""));
        return StandInDatabase.open(url, login);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url.startsWith("ocid1.databasetoolsconnection.");
    }
}
