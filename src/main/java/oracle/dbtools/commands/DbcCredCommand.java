/*
 * Handles the dbc_cred command and its aliases: after the action token it lists, creates, updates,
 * drops, enables or disables a DBMS_CLOUD credential in the connected database. Each database
 * action runs through run, which opens a fresh DbmsCloudAPI on the connection, applies one call,
 * writes a done or error message and always finishes the service. Creation has two forms: a user
 * and password, or an OCI profile whose key file is read from disk. A successful create makes the
 * new credential the current one through CSCommon.
 */
package oracle.dbtools.commands;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.oci.OCIProfiles;
import oracle.dbtools.raptor.deployment.DbmsCloudAPI;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The dbc_cred command: the database's DBMS_CLOUD credentials.
 */
public class DbcCredCommand extends CommandListener implements IHelp {

    private static final String NL = "\n";
    private static final String USER = "user";
    private static final String PASSWORD = "password";

    @Override
    public String getCommand() {
        return "DBCC";
    }

    @Override
    public String getHelp() {
        return CommandMessages.getString(CommandMessages.DBCC_CMD_HELP);
    }

    @Override
    public boolean isSqlPlus() {
        return false;
    }

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        String sql = cmd.getSql();
        // Four spellings of the command are accepted; any other line is left for other listeners.
        if (!matches(CSCommon.DBCC, sql) && !matches(CSCommon.DBC_CRED, sql) && !matches(CSCommon.DBCCRED, sql) && !matches(CSCommon.DBC, sql))
            return false;
        String[] parts = sql.trim().split("\\s+");
        // Called only for its side effect of putting an empty settings map into ctx when none is
        // there.
        CloudStorageCommand.getSettings(ctx);
        if (parts.length == 1) {
            ctx.write(getHelp() + NL);
            return true;
        }
        String action = parts[1].toLowerCase();
        // list takes no name, so it is handled before the name check.
        if (action.equals("list")) {
            list(conn, ctx);
            return true;
        }
        if (!action.matches("create|update|drop|enable|disable")) {
            CSCommon.writeFormatUnexpected(ctx, parts[1]);
            return true;
        }
        if (parts.length < 3) {
            CSCommon.writeFormatMissing(ctx, CSCommon.CREDENTIAL);
            return true;
        }
        String name = CSCommon.getCredential(parts[2]);
        switch (action) {
        case "create":
            create(conn, ctx, name, parts);
            break;
        case "update":
            // update needs both an attribute and a value: with three tokens the attribute is
            // missing, with four the value. "dbcc update c1 password x" has five tokens and goes
            // through.
            if (parts.length < 5)
                CSCommon.writeFormatMissing(ctx, parts.length < 4 ? "attribute" : "value");
            else
                CSCommon.updateCredential(ctx, conn, name, parts[3], CSCommon.unQuote(parts[4]));
            break;
        case "drop":
            run(conn, ctx, name, CommandMessages.DBC_CRED_DROPPED, CommandMessages.DBC_CRED_DROP_ERR, api -> api.dropCredential(name));
            break;
        case "enable":
            run(conn, ctx, name, CommandMessages.DBC_CRED_ENABLED, CommandMessages.DBC_CRED_ENABLE_ERR, api -> api.enableCredential(name));
            break;
        default:
            run(conn, ctx, name, CommandMessages.DBC_CRED_DISABLED, CommandMessages.DBC_CRED_DISABLE_ERR, api -> api.disableCredential(name));
        }
        return true;
    }

    /** create <name> user <user> password <password>, or create <name> profile [<profile>]. */
    private void create(Connection conn, ScriptRunnerContext ctx, String name, String[] parts) {
        // Token positions are fixed: "create c1 user scott password tiger" puts the user at index
        // 4 and the password at 6, seven tokens in all. The profile form falls back to the profile
        // name stored in ctx when none is given.
        if (parts.length > 3 && parts[3].equalsIgnoreCase(CSCommon.PROFILE)) {
            createFromProfile(conn, ctx, name, parts.length > 4 ? parts[4] : (String) ctx.getProperty(CSCommon.OCI_PROFILE_NAME));
        } else if (parts.length < 5 || !parts[3].equalsIgnoreCase(USER)) {
            ctx.write(CommandMessages.getString(CommandMessages.DBC_USER_EXP) + NL);
        } else if (parts.length < 7 || !parts[5].equalsIgnoreCase(PASSWORD)) {
            ctx.write(CommandMessages.getString(CommandMessages.DBC_PASS_EXP) + NL);
        } else if (CSCommon.existsCredential(ctx, conn, name)) {
            ctx.write(CommandMessages.format(CommandMessages.DBC_CRED_EXISTS, name) + NL);
        } else if (run(conn, ctx, name, CommandMessages.DBC_CRED_CREATED, CommandMessages.DBC_CRED_CR8_FAIL,
                api -> api.createCredential(name, CSCommon.unQuote(parts[4]), CSCommon.unQuote(parts[6])))) {
            // The credential becomes current only when the create call succeeded.
            CSCommon.setCredentialAndWarn(ctx, name);
        }
    }

    /** The OCI key form, from the profile's user, tenancy, fingerprint and key file. */
    private void createFromProfile(Connection conn, ScriptRunnerContext ctx, String name, String profile) {
        if (profile == null) {
            ctx.write(CommandMessages.getString(CommandMessages.DBC_NO_PROFILE) + NL);
            return;
        }
        // Each call reads the config file afresh, because getProfiles and getProperties both
        // reread it.
        OCIProfiles profiles = new OCIProfiles();
        Properties props;
        String key;
        // Starts null so the catch can always name it; it is still null when reading the config
        // fails first.
        Path keyFile = null;
        try {
            if (!profiles.getProfiles().contains(profile)) {
                ctx.write(CommandMessages.format(CommandMessages.DBC_CRED_PROFILE_INVALID, profile) + NL);
                return;
            }
            props = profiles.getProperties();
            keyFile = profiles.getKeyFile(profile);
            // Drops the PEM armour lines and all whitespace, leaving only the base64 body that is
            // passed as the private key.
            key = Files.readString(keyFile).replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
        } catch (IOException e) {
            ctx.write(CommandMessages.format(CommandMessages.DBC_PKEY_UNREADABLE, keyFile, e.getLocalizedMessage()) + NL);
            return;
        }
        if (CSCommon.existsCredential(ctx, conn, name))
            ctx.write(CommandMessages.format(CommandMessages.DBC_CRED_EXISTS, name) + NL);
        else if (run(conn, ctx, name, CommandMessages.DBC_CRED_CREATED, CommandMessages.DBC_CRED_CR8_FAIL,
                api -> api.createCredential(name, props.getProperty(profile + "/user"), props.getProperty(profile + "/tenancy"), key,
                        props.getProperty(profile + "/fingerprint"))))
            CSCommon.setCredentialAndWarn(ctx, name);
    }

    private void list(Connection conn, ScriptRunnerContext ctx) {
        DbmsCloudAPI api = new DbmsCloudAPI();
        try {
            api.startService(null, conn);
            // Writes one line per credential, with name, user name and enabled flag separated by
            // tabs, in name order.
            for (String[] credential : api.listCredentials())
                ctx.write(String.join("\t", credential) + NL);
        } catch (SQLException e) {
            ctx.write(CommandMessages.format(CommandMessages.DBC_CRED_LIST_ERR, e.getLocalizedMessage()) + NL);
        } finally {
            api.finishService();
        }
    }

    /**
     * A call that may throw SQLException, which the java.util.function interfaces do not allow.
     */
    private interface ApiCall {
        void apply(DbmsCloudAPI api) throws SQLException;
    }

    /** Runs the call, then writes the done message, or the error message with the cause; true when it ran. */
    private boolean run(Connection conn, ScriptRunnerContext ctx, String name, String done, String error, ApiCall call) {
        // Makes a fresh API for each call; finally clears its connection whether the call
        // succeeded or failed.
        DbmsCloudAPI api = new DbmsCloudAPI();
        try {
            api.startService(null, conn);
            call.apply(api);
            ctx.write(CommandMessages.format(done, name) + NL);
            return true;
        } catch (SQLException e) {
            ctx.write(CommandMessages.format(error, name, e.getLocalizedMessage()) + NL);
            return false;
        } finally {
            api.finishService();
        }
    }
}
