/*
 * Runs DBMS_CLOUD credential and object calls and USER_CREDENTIALS queries over the connection
 * given to startService. All SQL goes through call or prepare, which bind arguments by position.
 * Every path to the database passes through connection(), so use before startService or after
 * finishService fails with an SQLException.
 */
package oracle.dbtools.raptor.deployment;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The database's DBMS_CLOUD package and USER_CREDENTIALS view, on the connection that startService
 * was given.
 */
public class DbmsCloudAPI {

    /**
     * Set by startService and cleared by finishService; callers such as DbcCredCommand.run pair
     * them in try and finally.
     */
    private Connection conn;

    /** The first argument is unused: callers pass null. */
    public void startService(Object unused, Connection conn) {
        this.conn = conn;
    }

    public void finishService() {
        conn = null;
    }

    public boolean existsCredential(String name) throws SQLException {
        try (PreparedStatement ps = prepare("SELECT COUNT(*) FROM USER_CREDENTIALS WHERE CREDENTIAL_NAME = ?", name)) {
            ResultSet rs = ps.executeQuery();
            // Returns false when the count is zero; the name is matched exactly as given.
            return rs.next() && rs.getInt(1) > 0;
        }
    }

    public void createCredential(String name, String user, String password) throws SQLException {
        call("{call DBMS_CLOUD.CREATE_CREDENTIAL(?, ?, ?)}", name, user, password);
    }

    /**
     * Arguments go in this order: name, user OCID, tenancy OCID, private key, fingerprint.
     */
    public void createCredential(String name, String userOcid, String tenancyOcid, String privateKey, String fingerprint) throws SQLException {
        call("{call DBMS_CLOUD.CREATE_CREDENTIAL(?, ?, ?, ?, ?)}", name, userOcid, tenancyOcid, privateKey, fingerprint);
    }

    public void updateCredential(String name, String attribute, String value) throws SQLException {
        call("{call DBMS_CLOUD.UPDATE_CREDENTIAL(?, ?, ?)}", name, attribute, value);
    }

    public void dropCredential(String name) throws SQLException {
        call("{call DBMS_CLOUD.DROP_CREDENTIAL(?)}", name);
    }

    public void enableCredential(String name) throws SQLException {
        call("{call DBMS_CLOUD.ENABLE_CREDENTIAL(?)}", name);
    }

    public void disableCredential(String name) throws SQLException {
        call("{call DBMS_CLOUD.DISABLE_CREDENTIAL(?)}", name);
    }

    /** Each credential as its name, user name and enabled flag. */
    public List<String[]> listCredentials() throws SQLException {
        List<String[]> credentials = new ArrayList<>();
        // Rows come back sorted by credential name, and the list is empty when none exist.
        try (PreparedStatement ps = prepare("SELECT CREDENTIAL_NAME, USERNAME, ENABLED FROM USER_CREDENTIALS ORDER BY CREDENTIAL_NAME")) {
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                credentials.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3) });
        }
        return credentials;
    }

    public byte[] getObject(String credential, String uri) throws SQLException {
        try (PreparedStatement ps = prepare("SELECT DBMS_CLOUD.GET_OBJECT(?, ?) FROM DUAL", credential, uri)) {
            ResultSet rs = ps.executeQuery();
            rs.next();
            Blob blob = rs.getBlob(1);
            // The whole object is read into one array.
            return blob.getBytes(1, (int) blob.length());
        }
    }

    public void putObject(String credential, String uri, byte[] contents) throws SQLException {
        // The contents go into a Blob made on this connection, bound as the third argument.
        Blob blob = connection().createBlob();
        blob.setBytes(1, contents);
        call("{call DBMS_CLOUD.PUT_OBJECT(?, ?, ?)}", credential, uri, blob);
    }

    public void deleteObject(String credential, String uri) throws SQLException {
        call("{call DBMS_CLOUD.DELETE_OBJECT(?, ?)}", credential, uri);
    }

    private void call(String sql, Object... values) throws SQLException {
        // The statement is closed after execute, whether execute succeeds or throws.
        try (CallableStatement cs = bind(connection().prepareCall(sql), values)) {
            cs.execute();
        }
    }

    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        // The statement is returned open; callers close it with try-with-resources.
        return bind(connection().prepareStatement(sql), values);
    }

    private static <T extends PreparedStatement> T bind(T statement, Object... values) throws SQLException {
        // JDBC parameters start at 1, so value i binds to parameter i + 1.
        for (int i = 0; i < values.length; i++)
            statement.setObject(i + 1, values[i]);
        return statement;
    }

    private Connection connection() throws SQLException {
        // Guards every statement against use outside the span between startService and
        // finishService.
        if (conn == null)
            throw new SQLException("Not connected to a database");
        return conn;
    }
}
