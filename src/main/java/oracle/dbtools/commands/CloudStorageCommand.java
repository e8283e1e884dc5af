/*
 * Handles the cloudstorage command line by splitting it into whitespace tokens, taking the second
 * token as the option and the third as its value. Depending on the option it changes a setting,
 * shows or clears the settings, moves an object, or takes the token as a new base URL. Settings
 * live in one map stored in the script context; getSettings makes it on first use, and
 * DbcCredCommand also calls it. Object transfers resolve a Location and the final URL through
 * CSCommon, then read, write or delete through that Location and report the outcome.
 */
package oracle.dbtools.commands;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.transfer.location.Location;

/**
 * The cloudstorage command: its settings (URL, profile, credential, transfer method) and the
 * objects at the URL. CSCommand answers to "cs" the same way.
 */
public class CloudStorageCommand extends CommandListener implements IHelp {

    private static final String NL = "\n";

    @Override
    public String getCommand() {
        return "CLOUDSTORAGE";
    }

    @Override
    public String getHelp() {
        return CommandMessages.getString(CommandMessages.CS_CMD_HELP);
    }

    @Override
    public boolean isSqlPlus() {
        return false;
    }

    /** The settings map under CSCommon.CLOUD_STORAGE, made when absent. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> getSettings(ScriptRunnerContext ctx) {
        // The map is stored in ctx by reference, so later puts on the returned map are seen by
        // every command that shares this context.
        Map<String, Object> props = (Map<String, Object>) ctx.getProperty(CSCommon.CLOUD_STORAGE);
        if (props == null) {
            props = new HashMap<>();
            ctx.putProperty(CSCommon.CLOUD_STORAGE, props);
        }
        return props;
    }

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        if (!matches(getCommand(), cmd.getSql()))
            return false;
        // Tokens are split on runs of whitespace, so each argument is a single token. For example,
        // "cloudstorage put a.txt dir/a.txt" gives four parts, with option "put" and value
        // "a.txt".
        String[] parts = cmd.getSql().trim().split("\\s+");
        Map<String, Object> props = getSettings(ctx);
        // With no option the command falls back to help, so the default branch below always has a
        // parts[1]; options are lowercased, so their case does not matter.
        String option = parts.length > 1 ? parts[1].toLowerCase() : CSCommon.HELP;
        String value = parts.length > 2 ? parts[2] : null;
        // Options that need a value stop here with a missing-value message when there is no third
        // token; show, clear and a bare URL need none.
        if (value == null && option.matches("profile|credentials?|cred|transfer|put|get|peek|delete")) {
            CSCommon.writeFormatMissing(ctx, option);
            return true;
        }
        switch (option) {
        case CSCommon.HELP:
            ctx.write(getHelp() + NL);
            break;
        case CSCommon.PROFILE:
            CSCommon.setProfileAndWarn(ctx, value);
            break;
        case CSCommon.CREDENTIAL:
        case CSCommon.CREDENTIALS:
        case CSCommon.CRED:
            String credential = CSCommon.getCredential(value);
            if (CSCommon.existsCredential(ctx, conn, credential))
                CSCommon.setCredentialAndWarn(ctx, credential);
            else
                ctx.write(CommandMessages.format(CommandMessages.CSNOTEXIST, credential) + NL);
            break;
        case CSCommon.TRANSFER:
            if (value.equalsIgnoreCase(CSCommon.OCI))
                CSCommon.setTransferAndWarn(ctx, CSCommon.TRANSFER_OCI);
            else if (value.equalsIgnoreCase(CSCommon.DBMS_CLOUD))
                CSCommon.setTransferAndWarn(ctx, CSCommon.TRANSFER_DBMS_CLOUD);
            else
                CSCommon.writeFormatBad(ctx, value);
            break;
        case CSCommon.SHOW:
            show(ctx, props);
            break;
        case CSCommon.CLEAR:
            // Empties the shared map in place, dropping the URL, profile, credential and transfer
            // that show reads from it.
            props.clear();
            ctx.write(CommandMessages.getString(CommandMessages.CSCLEARED) + NL);
            break;
        case "put":
        case "get":
        case "peek":
        case "delete":
            transfer(conn, ctx, option, parts);
            break;
        default:
            // A URL is a single token, so extra tokens after it are rejected before any parsing.
            if (parts.length > 2) {
                CSCommon.writeFormatUnexpected(ctx, parts[1]);
                break;
            }
            try {
                // Uses parts[1] rather than the lowercased option, so the URL keeps its case.
                // CloudStorageUrl rejects a non-https URL with MalformedURLException, which leads
                // to the bad-format message and leaves the old URL in place.
                props.put(CSCommon.CLOUD_URL, new CloudStorageUrl(parts[1]));
                ctx.write(CommandMessages.format(CommandMessages.CSURL_SPEC, parts[1]) + NL);
            } catch (MalformedURLException e) {
                CSCommon.writeFormatBad(ctx, parts[1]);
            }
        }
        return true;
    }

    private void show(ScriptRunnerContext ctx, Map<String, Object> props) {
        CloudStorageUrl url = (CloudStorageUrl) props.get(CSCommon.CLOUD_URL);
        if (url != null) {
            ctx.write(CommandMessages.format(CommandMessages.CSURL_SPEC, url.getFinalUrl()) + NL);
            try {
                // The OCI form may fail to parse; its message is written and the remaining
                // settings are still shown.
                ctx.write(CommandMessages.format(CommandMessages.CSOCIURL, url.getFinalUrlAsOCI()) + NL);
            } catch (MalformedURLException e) {
                ctx.write(e.getLocalizedMessage() + NL);
            }
        }
        if (props.get(CSCommon.OCI_PROFILE_NAME) != null)
            ctx.write(CommandMessages.format(CommandMessages.CSPROFILE, props.get(CSCommon.OCI_PROFILE_NAME)) + NL);
        if (props.get(CSCommon.DBMS_CLOUD_CREDENTIAL) != null)
            ctx.write(CommandMessages.format(CommandMessages.CSCREDENTIAL, props.get(CSCommon.DBMS_CLOUD_CREDENTIAL)) + NL);
        if (props.get(CSCommon.TRANSFER) != null)
            ctx.write(CommandMessages.format(CommandMessages.DBC_TRANSFER_METHOD, ((String) props.get(CSCommon.TRANSFER)).substring(9)) + NL);
    }

    /** put <file> [<qualifier>], get <qualifier> [<file>], peek <qualifier>, delete <qualifier>. */
    private void transfer(Connection conn, ScriptRunnerContext ctx, String option, String[] parts) {
        // For put the qualifier is the optional fourth token, since the third is the local file.
        // The other options take the third token, which the value check in handleEvent guarantees
        // is present.
        String qualifier = option.equals("put") ? (parts.length > 3 ? parts[3] : null) : parts[2];
        Location location;
        String url;
        try {
            // Both lookups share one try, so a failure in either writes its message and nothing is
            // transferred.
            location = CSCommon.getLocation(ctx, conn, qualifier);
            url = CSCommon.getCloudStorageUrl(ctx, qualifier).getFinalUrl();
        } catch (IOException e) {
            ctx.write(e.getLocalizedMessage() + NL);
            return;
        }
        try {
            switch (option) {
            case "put":
                location.write(Path.of(ctx.prependCD(parts[2])));
                ctx.write(CommandMessages.format(CommandMessages.CS_PUT_OBJ, parts[2], url) + NL);
                break;
            case "get":
                // Without a target file, get saves under the object's last path segment: qualifier
                // "data/2/out.csv" gives "out.csv". A qualifier with no slash is used whole,
                // because lastIndexOf returns -1.
                String file = parts.length > 3 ? parts[3] : qualifier.substring(qualifier.lastIndexOf('/') + 1);
                Path path = FileUtils.getNewOrExistingPath(ctx, file);
                Files.write(path, location.read());
                ctx.write(CommandMessages.format(CommandMessages.CS_GET_OBJ, url, path) + NL);
                break;
            case "peek":
                ctx.write(new String(location.read(), StandardCharsets.UTF_8) + NL);
                break;
            default:
                location.delete();
                ctx.write(CommandMessages.format(CommandMessages.CS_DELETE_OBJ, url) + NL);
            }
        } catch (IOException e) {
            // The error message is picked by option so the user sees which action failed, with the
            // exception's message as its argument.
            String key = option.equals("put") ? CommandMessages.CS_PUT_ERR : option.equals("get") ? CommandMessages.CS_GET_ERR
                    : option.equals("peek") ? CommandMessages.CS_PEEK_ERR : CommandMessages.CS_DELETE_ERR;
            ctx.write(CommandMessages.format(key, e.getLocalizedMessage()) + NL);
        }
    }
}
