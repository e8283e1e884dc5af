// Stand-in for the maker's REST JDBC driver: a Database Tools connection OCID as the URL opens the
// stand-in database named by that OCID (oracle.jdbc.StandInDatabase, on H2), logged in as the OCI
// profile that the properties name.
package oracle.dbtools.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.StandInDatabase;

public class Driver implements java.sql.Driver {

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

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 0;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
