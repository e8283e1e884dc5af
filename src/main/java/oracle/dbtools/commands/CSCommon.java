/*
 * Keeps cloud storage session state in a mutable map held under the CLOUD_STORAGE context
 * property, and turns that state into transfer locations. The set and reset methods record or
 * remove a DBMS_CLOUD credential or an OCI profile, and select or clear the matching transfer
 * method as they go. getLocation reads the map, settles the transfer method, and builds an OCI or
 * DBMS_CLOUD location from the stored URL, narrowed by an optional qualifier. The rest are helpers
 * for credential calls through DbmsCloudAPI, user messages, quote stripping and splitting
 * owner.name strings. Most methods expect the map to exist already, because they only read it from
 * the context and never create it.
 */
package oracle.dbtools.commands;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.util.Map;

import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.raptor.deployment.DbmsCloudAPI;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.transfer.location.Location;
import oracle.dbtools.transfer.location.OracleDbDirectoryLocation;
import oracle.dbtools.transfer.location.OracleDbmsCloudStorageLocation;
import oracle.dbtools.transfer.location.OracleOciStorageLocation;
import oracle.dbtools.util.Logger;

public class CSCommon {

    /**
     * Key of the context property that holds the shared settings map. Every method below that
     * takes a context reads the map from here, and none of them creates it.
     */
    public static final String CLOUD_STORAGE = "cloud.storage";
    /**
     * Map key for the chosen transfer method. The setters here store either TRANSFER_OCI or
     * TRANSFER_DBMS_CLOUD under it.
     */
    public static final String TRANSFER = "transfer";
    public static final String CLOUD_STORAGE_TRANSFER = "cloud.storage.transfer";
    /**
     * Both transfer values begin with the nine-character prefix "transfer.". setTransferAndWarn
     * cuts that prefix off for its message.
     */
    public static final String TRANSFER_OCI = "transfer.oci";
    public static final String TRANSFER_DBMS_CLOUD = "transfer.dbms_cloud";
    /**
     * Map key for the base CloudStorageUrl. Lookups that add a qualifier build a new URL from it,
     * so the stored object stays as it was.
     */
    public static final String CLOUD_URL = "cloud_url";
    public static final String DBMS_CLOUD_CREDENTIAL = "dbms.cloud.credential";
    /**
     * Used both as a context property name and as a map key. The profile setters and resetters
     * update both places together.
     */
    public static final String OCI_PROFILE_NAME = "oci.profile.name";
    public static final String DBMS_CLOUD = "dbms_cloud";
    public static final String DBCC = "dbcc";
    public static final String DBC_CRED = "dbc_cred";
    public static final String DBCCRED = "dbccred";
    public static final String DBC = "dbc";
    public static final String OCI = "oci";
    public static final String SWIFT = "swift";
    public static final String CREDENTIAL = "credential";
    public static final String CREDENTIALS = "credentials";
    public static final String CRED = "cred";
    public static final String PROFILE = "profile";
    public static final String SECTION = "section";
    public static final String QUALIFIER = "qualifier";
    public static final String Q = "q";
    public static final String CLEAR = "clear";
    public static final String HELP = "help";
    public static final String SHOW = "show";
    private static final String DELETE = "delete";
    private static final String GET = "get";
    private static final String PUT = "put";

    private static final String DQUOTE = "\"";
    private static final String SQUOTE = "'";
    private static final String NL = "\n";
    private static final String SPACE = " ";
    /**
     * Class reported to Logger when a credential lookup fails.
     */
    private static final Class<?> clazz = CSCommon.class;

    /**
     * Uppercases a credential name unless it starts or ends with a double quote. For example,
     * myCred becomes MYCRED, while "myCred" is returned exactly as given. Null passes through as
     * null.
     */
    public static String getCredential(String cred) {
        // If no quotes, convert the credential to uppercase
        if (cred != null && !cred.startsWith(DQUOTE) && !cred.endsWith(DQUOTE))
            return cred.toUpperCase();
        else
            return cred;
    }

    /**
     * Returns the stored credential, which may be null. When it is null, the missing-credential
     * message is also written, so callers only have to test the result.
     */
    public static String checkCredential(ScriptRunnerContext ctx) {
        Map<String, Object> props = (Map<String, Object>) ctx.getProperty(CLOUD_STORAGE);
        String cred = (String) props.get(DBMS_CLOUD_CREDENTIAL);
        if (cred == null)
            ctx.write(CommandMessages.getString(CommandMessages.DBC_MISSING_CRED));
        return cred;
    }

    public static void setCredential(String cred) {
        setCredentialAndWarn(null, cred, false);
    }

    public static void setCredentialAndWarn(ScriptRunnerContext ctx, String cred) {
        setCredentialAndWarn(ctx, cred, true);
    }

    /**
     * Stores the credential, then makes DBMS_CLOUD the transfer method. As a result, whichever of
     * credential or profile was set last decides how transfers run.
     */
    public static void setCredentialAndWarn(ScriptRunnerContext ctx, String cred, boolean warn) {
        // Without a context there is no map to update, so nothing is stored and nothing is
        // written.
        if (ctx == null)
            return;
        Map<String, Object> props = (Map<String, Object>) ctx.getProperty(CLOUD_STORAGE);
        props.put(DBMS_CLOUD_CREDENTIAL, cred);
        if (warn)
            ctx.write(CommandMessages.format("CSCREDSET", cred) + NL);
        // warn is passed along, so the transfer message appears only when the credential message
        // does.
        setTransferAndWarn(ctx, TRANSFER_DBMS_CLOUD, warn);
    }

    public static void resetCredential(String cred) {
        resetCredentialAndWarn(null, cred, false);
    }

    public static void resetCredentialAndWarn(ScriptRunnerContext ctx, String cred) {
        resetCredentialAndWarn(ctx, cred, true);
    }

    /**
     * Removes the credential, then clears the transfer only if it is still DBMS_CLOUD. An OCI
     * transfer chosen after the credential was set is left in place.
     */
    public static void resetCredentialAndWarn(ScriptRunnerContext ctx, String cred, boolean warn) {
        if (ctx == null)
            return;
        Map<String, Object> props = (Map<String, Object>) ctx.getProperty(CLOUD_STORAGE);
        props.remove(DBMS_CLOUD_CREDENTIAL);
        if (warn)
            ctx.write(CommandMessages.format("CSCREDCLR", cred) + NL);
        resetTransferAndWarn(ctx, TRANSFER_DBMS_CLOUD, warn);
    }

    public static void setProfile(String profile) {
        setProfileAndWarn(null, profile, false);
    }

    public static void setProfileAndWarn(ScriptRunnerContext ctx, String profile) {
        setProfileAndWarn(ctx, profile, true);
    }

    /**
     * Counterpart of setCredentialAndWarn for an OCI profile, except that it selects the OCI
     * transfer method instead.
     */
    public static void setProfileAndWarn(ScriptRunnerContext ctx, String profile, boolean warn) {
        if (ctx == null)
            return;
        Map<String, Object> props = (Map<String, Object>) ctx.getProperty(CLOUD_STORAGE);
        // The profile goes into the context as well as the map, and resetProfileAndWarn removes it
        // from both.
        ctx.putProperty(OCI_PROFILE_NAME, profile);
        props.put(OCI_PROFILE_NAME, profile);
        if (warn)
            ctx.write(CommandMessages.format("CSPROFSET", profile) + NL);
        setTransferAndWarn(ctx, TRANSFER_OCI, warn);
    }

    public static void resetProfile(String profile) {
        resetProfileAndWarn(null, profile, false);
    }

    public static void resetProfileAndWarn(ScriptRunnerContext ctx, String profile) {
        resetProfileAndWarn(ctx, profile, true);
    }

    public static void resetProfileAndWarn(ScriptRunnerContext ctx, String profile, boolean warn) {
        if (ctx == null)
            return;
        Map<String, Object> props = (Map<String, Object>) ctx.getProperty(CLOUD_STORAGE);
        ctx.removeProperty(OCI_PROFILE_NAME);
        props.remove(OCI_PROFILE_NAME);
        if (warn)
            ctx.write(CommandMessages.format("CSPROFCLR", profile) + NL);
        resetTransferAndWarn(ctx, TRANSFER_OCI, warn);
    }

    public static void setTransfer(String transfer) {
        setTransferAndWarn(null, transfer, false);
    }

    public static void setTransferAndWarn(ScriptRunnerContext ctx, String transfer) {
        setTransferAndWarn(ctx, transfer, true);
    }

    public static void setTransferAndWarn(ScriptRunnerContext ctx, String transfer, boolean warn) {
        if (ctx == null)
            return;
        Map<String, Object> props = (Map<String, Object>) ctx.getProperty(CLOUD_STORAGE);
        props.put(TRANSFER, transfer);
        if (warn)
            ctx.write(CommandMessages.format("CSTRANSFERSET", transfer.substring(9)) + NL);
    }

    public static void resetTransfer(String transfer) {
        resetTransferAndWarn(null, transfer, false);
    }

    public static void resetTransferAndWarn(ScriptRunnerContext ctx, String transfer) {
        resetTransferAndWarn(ctx, transfer, true);
    }

    /**
     * Removes TRANSFER only when it equals the given value, so resetting one method never clears
     * the other. The message shows the full value, such as transfer.oci.
     */
    public static void resetTransferAndWarn(ScriptRunnerContext ctx, String transfer, boolean warn) {
        if (ctx == null)
            return;
        Map<String, Object> props = (Map<String, Object>) ctx.getProperty(CLOUD_STORAGE);
        if (props.get(TRANSFER) != null)
            if (props.get(TRANSFER).equals(transfer)) {
                props.remove(TRANSFER);
                if (warn)
                    ctx.write(CommandMessages.format("CSTRANSFERCLR", transfer) + NL);
            }
    }

    /**
     * Four cases. No stored URL and no qualifier gives null. No stored URL gives a new URL built
     * from the qualifier. A stored URL plus a qualifier gives a qualified copy. A stored URL alone
     * is returned as the same stored object.
     */
    public static CloudStorageUrl getCloudStorageUrl(ScriptRunnerContext ctx, String qualifier) throws MalformedURLException {
        Map<String, Object> props = (Map<String, Object>) ctx.getProperty(CLOUD_STORAGE);
        CloudStorageUrl csUrl = (CloudStorageUrl) props.get(CLOUD_URL);
        if (csUrl == null) {
            if (qualifier == null)
                return null;
            csUrl = new CloudStorageUrl(qualifier);
        } else {
            if (qualifier != null) {
                // A fresh copy is built from the final URL before qualifying it, so the URL kept
                // in the map is not changed.
                csUrl = new CloudStorageUrl(csUrl.getFinalUrl());
                csUrl.qualifiedUrl(qualifier);
            }
        }
        return csUrl;
    }

    /**
     * Opens a DbmsCloudAPI service on the connection and asks whether the credential exists. Any
     * exception is logged, written to the user and reported as false.
     */
    public static boolean existsCredential(ScriptRunnerContext ctx, Connection conn, String credential) {
        DbmsCloudAPI dcApi = new DbmsCloudAPI();
        boolean exists = false;
        try {
            dcApi.startService(null, conn);
            exists = dcApi.existsCredential(credential);
        } catch (Exception e) {
            Logger.info(clazz, e.getLocalizedMessage());
            ctx.write(e.getLocalizedMessage() + NL);
            return false;
        } finally {
            // finishService runs on success and on failure, including after the early return in
            // the catch block.
            dcApi.finishService();
        }
        return exists;
    }

    /**
     * Changes one attribute of the credential through DbmsCloudAPI. On success it makes that
     * credential the current one. On failure it writes the error together with the credential name
     * and value.
     */
    public static void updateCredential(ScriptRunnerContext ctx, Connection conn, final String cred, final String attribute, final String value) {
        DbmsCloudAPI dcApi = new DbmsCloudAPI();
        try {
            dcApi.startService(null, conn);
            dcApi.updateCredential(cred, attribute, value);
            ctx.write(CommandMessages.format("DBC_CRED_UPDATED", cred) + NL);
            // Setting the credential also selects DBMS_CLOUD as the transfer method, through
            // setCredentialAndWarn.
            CSCommon.setCredentialAndWarn(ctx, cred);
        } catch (Exception e) {
            ctx.write(CommandMessages.getString("DBC_CRED_CR8_OCI") + SPACE + cred + SPACE + value + SPACE + e.getLocalizedMessage() + NL);
        } finally {
            dcApi.finishService();
        }
    }

    public static Location getLocation(ScriptRunnerContext ctx, Connection conn) throws IOException {
        return getLocation(ctx, conn, null);
    }

    /**
     * A null qualifier is passed on unchanged here. Only the two-argument map overload falls back
     * to the QUALIFIER entry stored in the map.
     */
    public static Location getLocation(ScriptRunnerContext ctx, Connection conn, String qualifier) throws IOException {
        Map<String, Object> props = (Map<String, Object>) ctx.getProperty(CLOUD_STORAGE);
        return getLocation(props, conn, qualifier);
    }

    public static Location getLocation(Map<String, Object> props, Connection conn) throws IOException {
        return getLocation(props, conn, (String) props.get(QUALIFIER));
    }

    /**
     * Settles the transfer method first, then sends the request to the OCI or DBMS_CLOUD builder.
     * Both builders throw IOException when the URL or the profile/credential is missing.
     */
    public static Location getLocation(Map<String, Object> props, Connection conn, String qualifier) throws IOException {
        String transfer = getTransfer(props);
        if (transfer == null) {
            throw new IOException(CommandMessages.getString(CommandMessages.CS_PROFILE_OR_CRED_REQ) + NL);
        }
        switch (transfer) {
        case TRANSFER_OCI:
            return getOciLocation(props, qualifier);
        case TRANSFER_DBMS_CLOUD:
            return getDbmsCloudLocation(props, conn, qualifier);
        // A stored TRANSFER value other than the two known ones yields null rather than an
        // exception.
        default:
            return null;
        }
    }

    public static Location getOciLocation(Map<String, Object> props) throws IOException {
        return getOciLocation(props, null);
    }

    /**
     * Requires both a base URL and a non-empty profile name. When a qualifier is given, it is
     * applied to a copy of the stored URL.
     */
    public static Location getOciLocation(Map<String, Object> props, String qualifier) throws IOException {
        CloudStorageUrl csUrl = (CloudStorageUrl) props.get(CLOUD_URL);
        if (qualifier != null && csUrl != null) {
            csUrl = new CloudStorageUrl(csUrl.getFinalUrl());
            csUrl.qualifiedUrl(qualifier);
        }
        if (csUrl == null)
            throw new IOException(CommandMessages.getString(CommandMessages.CSMISSING_URL) + NL + NL);
        String profile = (String) props.get(OCI_PROFILE_NAME);
        if (profile == null || profile.isEmpty())
            throw new IOException(CommandMessages.getString("CSMISSING_PROFILE") + NL + NL);
        return new OracleOciStorageLocation(csUrl, profile);
    }

    private static OracleDbmsCloudStorageLocation getDbmsCloudLocation(Map<String, Object> props, Connection conn) throws IOException {
        return getDbmsCloudLocation(props, conn, null);
    }

    /**
     * Same checks as getOciLocation, but needs the DBMS_CLOUD credential instead of a profile, and
     * passes the connection into the location.
     */
    public static OracleDbmsCloudStorageLocation getDbmsCloudLocation(Map<String, Object> props, Connection conn, String qualifier) throws IOException {
        CloudStorageUrl csUrl = (CloudStorageUrl) props.get(CLOUD_URL);
        if (qualifier != null && csUrl != null) {
            csUrl = new CloudStorageUrl(csUrl.getFinalUrl());
            csUrl.qualifiedUrl(qualifier);
        }
        if (csUrl == null)
                throw new IOException(CommandMessages.getString(CommandMessages.CSMISSING_URL) + NL + NL);
        String credential = (String) props.get(DBMS_CLOUD_CREDENTIAL);
        if (credential == null || credential.isEmpty())
            throw new IOException(CommandMessages.getString(CommandMessages.DBC_MISSING_CRED) + NL + NL);
        return new OracleDbmsCloudStorageLocation(csUrl, credential, conn);
    }

    public static OracleDbDirectoryLocation getDbDirectoryLocation(Connection conn) throws IOException {
        return new OracleDbDirectoryLocation(conn);
    }

    private static String getTransfer(ScriptRunnerContext ctx) throws IOException {
        Map<String, Object> props = (Map<String, Object>) ctx.getProperty(CLOUD_STORAGE);
        return getTransfer(props);
    }

    /**
     * An explicit TRANSFER entry wins even when both profile and credential are set. Otherwise the
     * method is derived from the settings: a profile alone gives OCI, a credential alone gives
     * DBMS_CLOUD, and having both or neither throws.
     */
    private static String getTransfer(Map<String, Object> props) throws IOException {
        String transfer = (String) props.get(TRANSFER);
        String profile = (String) props.get(OCI_PROFILE_NAME);
        String cred = (String) props.get(DBMS_CLOUD_CREDENTIAL);
        // if null, set transfer based on credential/profile
        if (transfer == null) {
            if (profile != null && cred != null)
                throw new IOException(CommandMessages.getString("CS_PROFILE_AND_CRED"));
            else {
                if (profile != null)
                    transfer = TRANSFER_OCI;
                else {
                    if (cred != null)
                        transfer = TRANSFER_DBMS_CLOUD;
                    else
                        throw new IOException(CommandMessages.getString(CommandMessages.CS_PROFILE_OR_CRED_REQ));
                }
            }
        }
        return transfer;
    }

    /**
     * The three writers differ only in the message key. Each inserts the offending option into
     * that message and ends it with a newline.
     */
    public static void writeFormatMissing(ScriptRunnerContext ctx, String option) {
        ctx.write(CommandMessages.format("CSMISSINGVALUE", option) + NL);
    }

    public static void writeFormatBad(ScriptRunnerContext ctx, String option) {
        ctx.write(CommandMessages.format("CSFORMATBAD", option) + NL);
    }

    public static void writeFormatUnexpected(ScriptRunnerContext ctx, String option) {
        ctx.write(CommandMessages.format(CommandMessages.DBC_UNEXPECTED, option) + NL);
    }

    /**
     * Strips one pair of matching outer quotes, single or double. For example, 'abc' becomes abc,
     * while 'abc" is returned unchanged.
     */
    public static String unQuote(String word) {
        if (word.startsWith(SQUOTE) && word.endsWith(SQUOTE))
            return word.substring(1, word.length() - 1);
        else
            if (word.startsWith(DQUOTE) && word.endsWith(DQUOTE))
                return word.substring(1, word.length() - 1);
        return word;
    }

    /**
     * Splits owner.name into [owner, name] and uppercases each part unless it starts or ends with
     * a double quote. For example, scott.emp gives [SCOTT, EMP] and emp gives [null, EMP].
     */
    public String[] splitObjectName(String object) {
        String[] parts = new String[2];
        parts[0] = getObjectOwner(object);
        if (parts[0] != null && !parts[0].startsWith(DQUOTE) && !parts[0].endsWith(DQUOTE))
            parts[0] = parts[0].toUpperCase();
        parts[1] = getObjectName(object);
        if (parts[1] != null && !parts[1].startsWith(DQUOTE) && !parts[1].endsWith(DQUOTE))
            parts[1] = parts[1].toUpperCase();
        return parts;
    }

    /**
     * With no dot the whole string is the name, and with one dot the name is the part after it.
     * With two or more dots the whole input is returned as the name.
     */
    private String getObjectName(String object) {
        if (object == null)
            return null;
        String[] names = object.split("\\.");
        if (names.length == 1)
            return names[0];
        else
            if (names.length == 2)
                return names[1];
        return object;
    }

    /**
     * Returns an owner only when the input has exactly one dot. With no dot or with several dots
     * it returns null.
     */
    private String getObjectOwner(String object) {
        if (object == null)
            return null;
        String[] names = object.split("\\.");
        if (names.length == 1)
            return null;
        else
            if (names.length == 2)
                return names[0];
        return null;
    }

    /**
     * Unwraps at most one level. The method returns t itself if it is an IOException, otherwise
     * its direct cause if that is one, and otherwise a new IOException wrapping t.
     */
    protected static IOException asIOException(Throwable t) {
        if (t instanceof IOException)
            return (IOException)t;
        Throwable c = t.getCause();
        if (c instanceof IOException)
            return (IOException)c;
        else
            return new IOException(t);
    }

}
