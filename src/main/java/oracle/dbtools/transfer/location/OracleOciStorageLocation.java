/*
 * Sends one signed OCI request per operation, with method "get", "put" or "delete", through the
 * client of the named profile. The request goes to the host and path of the URL's OCI native form.
 * read returns the response bytes; write sends the local file as the body and drops the response,
 * as delete does.
 */
package oracle.dbtools.transfer.location;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.oci.OCIProfiles;
import oracle.dbtools.oci.OCIRequest;

/**
 * An object reached through OCI's object storage API, signed with an OCI profile.
 */
public class OracleOciStorageLocation implements Location {

    private final URL url;
    private final String profile;

    public OracleOciStorageLocation(CloudStorageUrl csUrl, String profile) throws IOException {
        this.url = csUrl.getFinalUrlAsOCI();
        this.profile = profile;
    }

    @Override
    public byte[] read() throws IOException {
        return send("get", null);
    }

    @Override
    public void write(Path source) throws IOException {
        send("put", source.toFile());
    }

    @Override
    public void delete() throws IOException {
        send("delete", null);
    }

    private byte[] send(String method, File body) throws IOException {
        try {
            // The profile's client is looked up on every call, and a GeneralSecurityException from
            // signing comes out as an IOException.
            return new OCIProfiles().getOciClient(profile)
                    .getBytes(new OCIRequest.Builder().host(url.getHost()).method(method).target(url.getFile()).bodyFile(body).build());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
