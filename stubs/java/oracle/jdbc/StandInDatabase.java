// Stand-in for the maker's database: an in-memory H2 database in Oracle mode for each name, kept
// while the program runs, whose first connection's user and password are its login. It holds a
// stand-in of DBMS_CLOUD: the USER_CREDENTIALS table, the routines below doing the work on it, and
// objects kept in a table by URI, usable only with an existing, enabled credential.
package oracle.jdbc;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class StandInDatabase {

    private static final String ROUTINES = StandInDatabase.class.getName();

    public static Connection open(String name, Properties info) throws SQLException {
        Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1", info);
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS USER_CREDENTIALS (CREDENTIAL_NAME VARCHAR(128) PRIMARY KEY,"
                    + " USERNAME VARCHAR(400), ENABLED VARCHAR(5) DEFAULT 'TRUE', COMMENTS VARCHAR(400))");
            st.execute("CREATE TABLE IF NOT EXISTS DBMS_CLOUD_OBJECTS (URI VARCHAR(4000) PRIMARY KEY, CONTENTS BLOB)");
            st.execute("CREATE SCHEMA IF NOT EXISTS DBMS_CLOUD");
            for (String routine : new String[] { "CREATE_CREDENTIAL", "UPDATE_CREDENTIAL", "DROP_CREDENTIAL",
                    "ENABLE_CREDENTIAL", "DISABLE_CREDENTIAL", "GET_OBJECT", "PUT_OBJECT", "DELETE_OBJECT" })
                st.execute("CREATE ALIAS IF NOT EXISTS DBMS_CLOUD." + routine + " FOR \"" + ROUTINES + "."
                        + routine.toLowerCase().replace("_c", "C").replace("_o", "O") + "\"");
        }
        return conn;
    }

    public static void createCredential(Connection conn, String name, String user, String password) throws SQLException {
        if (count(conn, "SELECT COUNT(*) FROM USER_CREDENTIALS WHERE CREDENTIAL_NAME = ?", name) > 0)
            throw new SQLException("ORA-20022: Credential " + name + " already exists");
        // The password is not stored here, so nothing later checks it; DBMS_CLOUD keeps the secret
        // with the credential.
        update(conn, "INSERT INTO USER_CREDENTIALS (CREDENTIAL_NAME, USERNAME) VALUES (?, ?)", name, user);
    }

    /** The OCI key form: the user OCID is the credential's user name. */
    public static void createCredential(Connection conn, String name, String userOcid, String tenancyOcid,
            String privateKey, String fingerprint) throws SQLException {
        // The tenancy OCID and fingerprint are ignored here, and the private key is passed as the
        // password, which is then dropped; DBMS_CLOUD keeps all of them.
        createCredential(conn, name, userOcid, privateKey);
    }

    public static void updateCredential(Connection conn, String name, String attribute, String value) throws SQLException {
        existing(conn, name);
        // PASSWORD, TENANCY_OCID, PRIVATE_KEY and FINGERPRINT are accepted but change nothing in
        // this stub, unlike DBMS_CLOUD, which updates them.
        if (attribute.equalsIgnoreCase("USERNAME") || attribute.equalsIgnoreCase("USER_OCID"))
            update(conn, "UPDATE USER_CREDENTIALS SET USERNAME = ? WHERE CREDENTIAL_NAME = ?", value, name);
        else if (attribute.equalsIgnoreCase("COMMENTS"))
            update(conn, "UPDATE USER_CREDENTIALS SET COMMENTS = ? WHERE CREDENTIAL_NAME = ?", value, name);
        else if (!attribute.toUpperCase().matches("PASSWORD|TENANCY_OCID|PRIVATE_KEY|FINGERPRINT"))
            throw new SQLException("ORA-20005: Invalid attribute " + attribute);
    }

    public static void dropCredential(Connection conn, String name) throws SQLException {
        existing(conn, name);
        update(conn, "DELETE FROM USER_CREDENTIALS WHERE CREDENTIAL_NAME = ?", name);
    }

    public static void enableCredential(Connection conn, String name) throws SQLException {
        existing(conn, name);
        update(conn, "UPDATE USER_CREDENTIALS SET ENABLED = 'TRUE' WHERE CREDENTIAL_NAME = ?", name);
    }

    public static void disableCredential(Connection conn, String name) throws SQLException {
        existing(conn, name);
        update(conn, "UPDATE USER_CREDENTIALS SET ENABLED = 'FALSE' WHERE CREDENTIAL_NAME = ?", name);
    }

    public static Blob getObject(Connection conn, String credential, String uri) throws SQLException {
        usable(conn, credential);
        // Objects come from a local table keyed by URI in this stub, unlike DBMS_CLOUD, which
        // fetches them from the object store that the URI names.
        try (PreparedStatement ps = conn.prepareStatement("SELECT CONTENTS FROM DBMS_CLOUD_OBJECTS WHERE URI = ?")) {
            ps.setString(1, uri);
            ResultSet rs = ps.executeQuery();
            if (!rs.next())
                throw new SQLException("ORA-20404: Object not found - " + uri);
            return rs.getBlob(1);
        }
    }

    public static void putObject(Connection conn, String credential, String uri, byte[] contents) throws SQLException {
        usable(conn, credential);
        update(conn, "MERGE INTO DBMS_CLOUD_OBJECTS (URI, CONTENTS) KEY (URI) VALUES (?, ?)", uri, contents);
    }

    public static void deleteObject(Connection conn, String credential, String uri) throws SQLException {
        usable(conn, credential);
        if (update(conn, "DELETE FROM DBMS_CLOUD_OBJECTS WHERE URI = ?", uri) == 0)
            throw new SQLException("ORA-20404: Object not found - " + uri);
    }

    private static void existing(Connection conn, String name) throws SQLException {
        if (count(conn, "SELECT COUNT(*) FROM USER_CREDENTIALS WHERE CREDENTIAL_NAME = ?", name) == 0)
            throw new SQLException("ORA-20004: Credential " + name + " does not exist");
    }

    private static void usable(Connection conn, String credential) throws SQLException {
        if (count(conn, "SELECT COUNT(*) FROM USER_CREDENTIALS WHERE CREDENTIAL_NAME = ? AND ENABLED = 'TRUE'", credential) == 0)
            throw new SQLException("ORA-20004: Credential " + credential + " does not exist or is disabled");
    }

    private static int count(Connection conn, String sql, String value) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, value);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }

    private static int update(Connection conn, String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++)
                ps.setObject(i + 1, values[i]);
            return ps.executeUpdate();
        }
    }
}
