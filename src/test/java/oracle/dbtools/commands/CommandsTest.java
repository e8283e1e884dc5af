/*
 * Drives the whole program by swapping System.in and System.out and calling ScriptExecutor.main,
 * optionally with a JDBC URL, user and password, then checks the captured text. Expected messages
 * are built with CommandMessages.format from the bundle the commands use, so the checks follow
 * keys and arguments rather than wording. Each run builds a new runner, but a jdbc:oracle:thin:@
 * alias names an in-memory database kept for the whole JVM, so tests that hold credentials use
 * their own alias. Work files go under target/work, and files that "oci get" saves in the current
 * folder are deleted in finally blocks.
 */
package oracle.dbtools.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.transfer.location.OracleDbmsCloudStorageLocation;
import oracle.dbtools.transfer.location.OracleOciStorageLocation;

/**
 * The jobs, typed at the start's own loop (ScriptExecutor.main) against the stand-ins of stubs/:
 * the OCI stand-in must be running (bash stubs/oci/start.sh).
 */
class CommandsTest {

    /**
     * OCI native bucket URL ending in "/o/", so an object name is appended directly, e.g. BUCKET +
     * "oci/b.txt".
     */
    private static final String BUCKET = "https://objectstorage.us-ashburn-1.oraclecloud.com/n/standin/b/reports/o/";
    /**
     * Absolute, so paths typed into commands pass through prependCD unchanged.
     */
    private static final Path WORK = Path.of("target", "work").toAbsolutePath();

    /** Types the lines at the program's start, with its arguments, and returns what it wrote. */
    private static String run(String lines, String... args) throws Exception {
        // Saved here and restored in finally, so a failing main does not leave later tests reading
        // and writing the swapped streams.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            // Must be set before main runs, because main wraps System.in at the moment it is
            // called.
            System.setIn(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)));
            // Autoflushing, with UTF-8 on both ends, so the decoded buffer matches what ctx.write
            // printed.
            System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
            ScriptExecutor.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private static String msg(String key, Object... arguments) {
        return CommandMessages.format(key, arguments);
    }

    private static Path file(String name, String content) throws IOException {
        Files.createDirectories(WORK);
        return Files.writeString(WORK.resolve(name), content);
    }

    @Test
    void runnerHandsStatementsToCommands() throws Exception {
        // "frob now" reaches no listener and gets the fallback text; "exit" returns from run, so
        // "help cs" after it must leave no output.
        String out = run("help oci\nhelp dbcc\nfrob now\nexit\nhelp cs\n");
        assertTrue(out.contains(msg("OCI_CMD_HELP")));
        assertTrue(out.contains(msg("DBCC_CMD_HELP")));
        assertTrue(out.contains("Unknown command: frob now\n"));
        assertFalse(out.contains(msg("CS_CMD_HELP")), "nothing runs after exit");
    }

    @Test
    void ociProfilesAndRegions() throws Exception {
        // Steps: bare "oci" prints help, "oci profile" lists profiles, NOPE is rejected and
        // ANALYST is set from stubs/oci/config. Then come a region list, a region set, a region
        // show and a set to an unsubscribed region.
        String out = run("oci\noci profile\noci profile NOPE\noci profile ANALYST stubs/oci/config\n"
                + "oci region list\noci region us-phoenix-1\noci region\noci region eu-frankfurt-1\n");
        // The first output after the first prompt is the help, so a bare "oci" is answered with
        // help.
        assertTrue(out.startsWith("SQL> " + msg("OCI_CMD_HELP")));
        assertTrue(out.contains("\tDEFAULT\n\tANALYST\n"));
        assertTrue(out.contains(msg("OCI_PROFILE_INVALID")));
        // Setting a profile writes its home region, the profile-set message and the transfer mode
        // set to oci, in this order.
        assertTrue(out.contains("Region set to: us-ashburn-1\n" + msg("CSPROFSET", "ANALYST") + "\n" + msg("CSTRANSFERSET", "oci")));
        assertTrue(out.contains("us-ashburn-1\t(HOME REGION)\nus-phoenix-1\n"));
        assertTrue(out.contains("Set OCI Region: us-phoenix-1"));
        assertTrue(out.contains("Region is set to: us-phoenix-1"));
        assertTrue(out.contains("eu-frankfurt-1 is not in the list of subscribed regions"));
    }

    @Test
    void ociCompartmentsAndClear() throws Exception {
        String out = run("oci profile DEFAULT\noci compartments list\noci clear\noci compartments list\n");
        // Compartment names come one per line; after "oci clear" the same command writes the
        // not-set text, which is the last output before the final prompt.
        assertTrue(out.contains("Sales\nFinance\n"));
        assertTrue(out.contains(msg("OCI_PROFILE_CLEARED")));
        assertTrue(out.endsWith("OCI Profile not set. \n \nPlease run: oci profile <profile_name> to set your profile \n \nSQL> "));

        // A copy of the config with its tenancy changed, so signed calls reach the service but
        // name no tenancy it knows.
        Path unknownTenancy = file("config", Files.readString(Path.of("stubs/oci/config")).replace("standintenancy", "nosuch"));
        out = run("oci profile DEFAULT " + unknownTenancy + "\noci compartments list\noci profile DEFAULT stubs/oci/config\n");
        // The profile statement ends with OCI_PEMFILE_INVALID, and the next statement's failure
        // writes the service's JSON error body right after the prompt. The last statement points
        // DEFAULT back at stubs/oci/config.
        assertTrue(out.contains(msg("OCI_PEMFILE_INVALID") + "SQL> {\"code\":\"NotAuthorizedOrNotFound\""), "the error object is shown");
    }

    @Test
    void ociSignedRestCalls() throws Exception {
        Path body = file("raw.bin", "raw bytes");
        // The raw form is host, method, an optional body file for put, then the request path. A
        // get with no file saves the body in the current folder under the path's last name.
        String out = run("oci profile DEFAULT\n"
                + "oci identity.us-ashburn-1.oraclecloud.com get /20160918/tenancies/ocid1.tenancy.oc1..standintenancy/regionSubscriptions\n"
                + "oci objectstorage.us-ashburn-1.oraclecloud.com put " + body + " /n/standin/b/reports/o/rest/raw.bin\n"
                + "oci objectstorage.us-ashburn-1.oraclecloud.com get /n/standin/b/reports/o/rest/raw.bin\n");
        // The get saved raw.bin in the current folder, not in WORK, and the finally block deletes
        // it even when an assertion fails.
        Path saved = Path.of("raw.bin").toAbsolutePath();
        try {
            // The region subscription call returns a JSON array, printed after the status line.
            assertTrue(out.contains("Status:200 OK\n[{\"regionKey\":\"IAD\""));
            assertTrue(out.contains(msg("OCI_FILE_SAVED", saved)));
            assertEquals("raw bytes", Files.readString(saved));
        } finally {
            Files.deleteIfExists(saved);
        }
    }

    @Test
    void dbcCredJobs() throws Exception {
        // Uses its own database alias. Names are typed in lower case but reported in upper case:
        // c1 becomes C1. c3 has the profile keyword without a name, the second c1 is a duplicate,
        // and c4 has a user without a password.
        String out = run("dbc_cred create c1 user scott password tiger\ndbc_cred create c2 profile ANALYST\n"
                + "dbc_cred create c3 profile\ndbc_cred create c1 user x password y\ndbc_cred create c4 user x\n"
                + "dbc_cred update c1 username alice\ndbc_cred disable c2\ndbc_cred list\ndbc_cred enable c2\n"
                + "dbc_cred drop c1\ndbc_cred drop c9\ndbc_cred list\n", "jdbc:oracle:thin:@dbccred", "admin", "pw");
        // Creating a credential also makes it the cloud storage credential, which is written on
        // the next line.
        assertTrue(out.contains(msg("DBC_CRED_CREATED", "C1") + "\n" + msg("CSCREDSET", "C1")));
        assertTrue(out.contains(msg("DBC_CRED_CREATED", "C2")));
        assertTrue(out.contains(msg("DBC_NO_PROFILE")));
        assertTrue(out.contains(msg("DBC_CRED_EXISTS", "C1")));
        assertTrue(out.contains(msg("DBC_PASS_EXP")));
        assertTrue(out.contains(msg("DBC_CRED_UPDATED", "C1")));
        // List rows are name, user and enabled, tab-separated. A profile-based credential's user
        // is that profile's user OCID, and C2 shows FALSE after the disable.
        assertTrue(out.contains("C1\talice\tTRUE\nC2\tocid1.user.oc1..standinanalyst\tFALSE\n"));
        assertTrue(out.contains(msg("DBC_CRED_ENABLED", "C2")));
        assertTrue(out.contains(msg("DBC_CRED_DROPPED", "C1")));
        // Dropping an unknown name passes the database error code into the command's message.
        assertTrue(out.contains("Credential C9 not dropped: ORA-20004"));
        // After "drop c1" and "enable c2", the final list holds only C2, enabled, followed by the
        // last prompt.
        assertTrue(out.endsWith("SQL> C2\tocid1.user.oc1..standinanalyst\tTRUE\nSQL> "));
    }

    @Test
    void dbcCredWithoutConnectionWritesItsError() throws Exception {
        // With no arguments there is no connection; the error text goes into the command's own
        // message along with the upper-cased name.
        String out = run("dbc_cred list\ndbc_cred drop c1\n");
        assertTrue(out.contains(msg("DBC_CRED_LIST_ERR", "Not connected to a database")));
        assertTrue(out.contains(msg("DBC_CRED_DROP_ERR", "C1", "Not connected to a database")));
    }

    @Test
    void cloudStorageWithOci() throws Exception {
        Path a = file("a.txt", "alpha"), b = file("b.txt", "beta");
        // Order matters: "cs get a.txt" runs before any URL is set, and "cs credential nobody"
        // names a credential that was never created.
        String out = run("oci profile DEFAULT\ncs get a.txt\ncs " + BUCKET + "\ncs show\n"
                + "cs put " + a + " oci/a.txt\ncs put " + b + " oci/b.txt\ncs peek oci/b.txt\n"
                + "cs get oci/a.txt " + WORK.resolve("got.txt") + "\ncs delete oci/a.txt\ncs peek oci/a.txt\n"
                + "cs credential nobody\ncs clear\ncs " + BUCKET + "\ncs get oci/b.txt\n", "jdbc:oracle:thin:@csoci", "admin", "pw");
        assertTrue(out.contains(msg("CSMISSING_URL")));
        // Setting the URL writes the URL, its OCI form and the active profile, in that order.
        assertTrue(out.contains(msg("CSURL_SPEC", BUCKET) + "\n" + msg("CSOCIURL", BUCKET) + "\n" + msg("CSPROFILE", "DEFAULT")));
        assertTrue(out.contains(msg("CS_PUT_OBJ", b, BUCKET + "oci/b.txt")));
        // peek writes the object's contents straight after the prompt.
        assertTrue(out.contains("SQL> beta\n"));
        assertEquals("alpha", Files.readString(WORK.resolve("got.txt")));
        assertTrue(out.contains(msg("CS_DELETE_OBJ", BUCKET + "oci/a.txt")));
        // A peek on the deleted object reports the OCI status.
        assertTrue(out.contains(msg("CS_PEEK_ERR", "404 Not Found")));
        assertTrue(out.contains(msg("CSNOTEXIST", "NOBODY")));
        assertTrue(out.contains(msg("CSCLEARED")));
        assertTrue(out.contains(msg("CS_PROFILE_OR_CRED_REQ")));
    }

    @Test
    void cloudStorageWithDbmsCloud() throws Exception {
        Path a = file("d.txt", "delta");
        // The URL and dbms_cloud transfer are set before any credential exists, so the first get
        // fails. The credential "store" is then created in the database and chosen with "cs
        // credential".
        String out = run("cs " + BUCKET + "\ncs transfer dbms_cloud\ncs get x.txt\ndbc_cred create store user u password p\n"
                + "cs clear\ncs credential store\ncs " + BUCKET + "\ncs put " + a + " db/d.txt\ncs peek db/d.txt\n"
                + "cs get db/d.txt " + WORK.resolve("got-db.txt") + "\ncs delete db/d.txt\ncs get db/d.txt\n", "jdbc:oracle:thin:@csdb", "admin", "pw");
        assertTrue(out.contains(msg("DBC_MISSING_CRED")));
        assertTrue(out.contains(msg("CSCREDSET", "STORE") + "\n" + msg("CSTRANSFERSET", "dbms_cloud")));
        assertTrue(out.contains(msg("CS_PUT_OBJ", a, BUCKET + "db/d.txt")));
        assertTrue(out.contains("SQL> delta\n"));
        assertEquals("delta", Files.readString(WORK.resolve("got-db.txt")));
        assertTrue(out.contains(msg("CS_DELETE_OBJ", BUCKET + "db/d.txt")));
        // After the delete, the get fails and the database's not-found error appears inside the
        // download message.
        assertTrue(out.contains("Download failed: ORA-20404: Object not found"));
    }

    @Test
    void ociObjectShorthandOnCloudStorageUrl() throws Exception {
        Path a = file("s.txt", "sigma");
        // With a cloud storage URL set, "oci put/get/delete" take object names relative to it. The
        // last "oci get" has no name, so the URL still names the bucket.
        String out = run("oci profile DEFAULT\ncs " + BUCKET + "\noci put " + a + " short/s.txt\noci get short/s.txt\n"
                + "oci delete short/s.txt\noci get short/s.txt\noci get\n");
        Path saved = Path.of("s.txt").toAbsolutePath();
        try {
            // put and get each print their status, and get also saves s.txt in the current folder.
            assertTrue(out.contains("Status:200 OK\nSQL> Status:200 OK\n" + msg("OCI_FILE_SAVED", saved)));
            assertEquals("sigma", Files.readString(saved));
            // delete gives 204, and a get of the deleted object gives 404.
            assertTrue(out.contains("Status:204 No Content\nSQL> Status:404 Not Found"));
            assertTrue(out.contains(msg("CSURL_NOT_OBJECT")));
        } finally {
            Files.deleteIfExists(saved);
        }
    }

    @Test
    void transferChoiceOfGetLocation() throws Exception {
        // Traces getLocation's choice. The URL alone throws CS_PROFILE_OR_CRED_REQ, and a profile
        // gives the OCI location. A profile plus a credential throws CS_PROFILE_AND_CRED unless
        // TRANSFER is dbms_cloud.
        Map<String, Object> props = new HashMap<>();
        props.put(CSCommon.CLOUD_URL, new CloudStorageUrl(BUCKET));
        assertEquals(msg("CS_PROFILE_OR_CRED_REQ"), assertThrows(IOException.class, () -> CSCommon.getLocation(props, null)).getMessage());
        props.put(CSCommon.OCI_PROFILE_NAME, "DEFAULT");
        assertTrue(CSCommon.getLocation(props, null, "x") instanceof OracleOciStorageLocation);
        props.put(CSCommon.DBMS_CLOUD_CREDENTIAL, "C1");
        assertEquals(msg("CS_PROFILE_AND_CRED"), assertThrows(IOException.class, () -> CSCommon.getLocation(props, null)).getMessage());
        props.put(CSCommon.TRANSFER, CSCommon.TRANSFER_DBMS_CLOUD);
        assertTrue(CSCommon.getLocation(props, null, "x") instanceof OracleDbmsCloudStorageLocation);
        props.remove(CSCommon.OCI_PROFILE_NAME);
        // With only the credential left and no transfer set, the DBMS_CLOUD location is chosen.
        props.remove(CSCommon.TRANSFER);
        assertTrue(CSCommon.getLocation(props, null, "x") instanceof OracleDbmsCloudStorageLocation);
    }

    @Test
    void cloudStorageUrlRules() throws Exception {
        // Swift-style URL of the same namespace and bucket as BUCKET.
        CloudStorageUrl url = new CloudStorageUrl("https://swiftobjectstorage.us-ashburn-1.oraclecloud.com/v1/standin/reports/");
        // The name's leading slash and the bucket's trailing slash leave exactly one "/" between
        // them.
        url.qualifiedUrl("/dir/file.txt");
        assertEquals("https://swiftobjectstorage.us-ashburn-1.oraclecloud.com/v1/standin/reports/dir/file.txt", url.getFinalUrl());
        // The OCI form turns /v1/<namespace>/<bucket>/ into /n/<namespace>/b/<bucket>/o/, which
        // equals BUCKET here.
        assertEquals(BUCKET + "dir/file.txt", url.getFinalUrlAsOCI().toString());
        url.validateUrlAsObject();
        url.qualifiedUrl("dir/");
        // A name ending in "/" fails the object check. After dropQualifiedUrl the URL is the
        // bucket again and fails the same way.
        assertThrows(IOException.class, url::validateUrlAsObject);
        url.dropQualifiedUrl();
        assertThrows(IOException.class, url::validateUrlAsObject);
        // An http URL on another host is rejected by the constructor itself.
        assertThrows(IOException.class, () -> new CloudStorageUrl("http://example.com/o/x"));
    }

    @Test
    void connectOci() throws Exception {
        // The first connect-oci comes before any profile is set, and FIRST is created in conn1's
        // database. "conn oci" is rewritten to connect-oci and reaches conn2, whose list is empty.
        // "-rest" writes its own success line, and the list after it is empty too.
        String out = run("connect-oci ocid1.databasetoolsconnection.oc1..conn1\noci profile DEFAULT\n"
                + "connect-oci ocid1.databasetoolsconnection.oc1..conn1\ndbc_cred create first user u password p\n"
                + "conn oci ocid1.databasetoolsconnection.oc1..conn2\ndbc_cred list\n"
                + "connect-oci -rest ocid1.databasetoolsconnection.oc1..conn1\ndbc_cred list\n");
        assertTrue(out.startsWith("SQL> OCI Profile not set."));
        assertTrue(out.contains("Connected.\n\nSQL> " + msg("DBC_CRED_CREATED", "FIRST")));
        assertTrue(out.contains("Connected.\n\nSQL> SQL> Connection to OCI Succeeded."), "conn2 is another database, with no credential");
        assertTrue(out.endsWith("Connection to OCI Succeeded.\n\nSQL> SQL> "));
    }
}
