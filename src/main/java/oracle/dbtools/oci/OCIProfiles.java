package oracle.dbtools.oci;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

/**
 * The profiles of the OCI config file: the file in system property OCI_SQLCL_CONFIG_FILE when set,
 * else ~/.oci/config. "[NAME]" lines name the profiles, "key=value" lines follow, "#" starts a comment.
 */
public class OCIProfiles {

    private static final String OCI_SQLCL_CONFIG_FILE = "OCI_SQLCL_CONFIG_FILE";
    /** DER header of a PKCS#8 RSA key before its PKCS#1 body: version 0 and the rsaEncryption algorithm. */
    private static final byte[] RSA_PKCS8_PREFIX = { 2, 1, 0, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0 };

    private final List<String> profiles = new ArrayList<>();
    private final Properties properties = new Properties();

    public List<String> getProfiles() throws IOException {
        read();
        return profiles;
    }

    /** One entry "profile/key" for each key of each profile. */
    public Properties getProperties() throws IOException {
        read();
        return properties;
    }

    /** The profile's key_file, a leading ~ being the home folder. */
    public Path getKeyFile(String profile) throws IOException {
        return Path.of(expandHome(getProperties().getProperty(profile + "/key_file")));
    }

    public OCIRESTClient getOciClient(String profile) throws IOException, GeneralSecurityException {
        Path keyFile = getKeyFile(profile);
        String keyId = properties.getProperty(profile + "/tenancy") + "/" + properties.getProperty(profile + "/user")
                + "/" + properties.getProperty(profile + "/fingerprint");
        return new OCIRESTClient(keyId, readPrivateKey(Files.readString(keyFile)));
    }

    private void read() throws IOException {
        String file = System.getProperty(OCI_SQLCL_CONFIG_FILE);
        Path config = file != null ? Path.of(expandHome(file)) : Path.of(System.getProperty("user.home"), ".oci", "config");
        profiles.clear();
        properties.clear();
        String profile = null;
        for (String line : Files.readAllLines(config)) {
            line = line.replaceFirst("#.*", "").trim();
            int eq = line.indexOf('=');
            if (line.startsWith("[") && line.endsWith("]")) {
                profile = line.substring(1, line.length() - 1).trim();
                profiles.add(profile);
            } else if (profile != null && eq > 0) {
                properties.setProperty(profile + "/" + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    private static String expandHome(String path) {
        return path.startsWith("~") ? System.getProperty("user.home") + path.substring(1) : path;
    }

    /** A PEM RSA private key, PKCS#8 ("PRIVATE KEY") or PKCS#1 ("RSA PRIVATE KEY"). */
    private static PrivateKey readPrivateKey(String pem) throws GeneralSecurityException {
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]*-----", ""));
        if (pem.contains("BEGIN RSA PRIVATE KEY")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.writeBytes(RSA_PKCS8_PREFIX);
            body.write(4);
            body.writeBytes(derLength(der.length));
            body.writeBytes(der);
            ByteArrayOutputStream pkcs8 = new ByteArrayOutputStream();
            pkcs8.write(48);
            pkcs8.writeBytes(derLength(body.size()));
            pkcs8.writeBytes(body.toByteArray());
            der = pkcs8.toByteArray();
        }
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    private static byte[] derLength(int length) {
        if (length < 128)
            return new byte[] { (byte) length };
        return new byte[] { (byte) 0x82, (byte) (length >> 8), (byte) length };
    }
}
