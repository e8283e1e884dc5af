/*
 * Carries out read, write and delete as single DBMS_CLOUD calls over the given database
 * connection, with the credential and object URL fixed at construction. Each operation goes
 * through run, which starts a fresh DbmsCloudAPI service on the connection and applies the call.
 * It turns any SQLException into an IOException with the same message and finishes the service
 * whatever happens.
 */
package oracle.dbtools.transfer.location;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.raptor.deployment.DbmsCloudAPI;

/**
 * An object reached through the database's DBMS_CLOUD with a credential.
 */
public class OracleDbmsCloudStorageLocation implements Location {

    private final String uri;
    private final String credential;
    private final Connection conn;

    public OracleDbmsCloudStorageLocation(CloudStorageUrl csUrl, String credential, Connection conn) {
        // The final URL string is taken now, so later qualifiedUrl calls on csUrl do not move this
        // location.
        this.uri = csUrl.getFinalUrl();
        this.credential = credential;
        this.conn = conn;
    }

    @Override
    public byte[] read() throws IOException {
        return run(api -> api.getObject(credential, uri));
    }

    @Override
    public void write(Path source) throws IOException {
        // The file is read before the service starts, so a missing file fails without touching the
        // database.
        byte[] contents = Files.readAllBytes(source);
        run(api -> {
            api.putObject(credential, uri, contents);
            return null;
        });
    }

    @Override
    public void delete() throws IOException {
        run(api -> {
            api.deleteObject(credential, uri);
            return null;
        });
    }

    private interface ApiCall<T> {
        T apply(DbmsCloudAPI api) throws SQLException;
    }

    private <T> T run(ApiCall<T> call) throws IOException {
        DbmsCloudAPI api = new DbmsCloudAPI();
        try {
            api.startService(null, conn);
            return call.apply(api);
        } catch (SQLException e) {
            throw new IOException(e.getLocalizedMessage(), e);
        } finally {
            api.finishService();
        }
    }
}
