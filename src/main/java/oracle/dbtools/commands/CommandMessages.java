/*
 * Supplies localized strings, formatted messages, images, icons and integers from the
 * CommandMessages resource bundle. It does this through one shared instance whose static methods
 * pass each key to the matching MessagesBase method. Callers name a message by key, either through
 * one of the constants here or as a string literal. Because each constant's value equals its own
 * name, the two forms refer to the same entry.
 */
package oracle.dbtools.commands;

import java.awt.Image;
import java.util.ResourceBundle;

import javax.swing.Icon;

import oracle.dbtools.raptor.utils.MessagesBase;

/**
 * Gets messages and images for localization.
 */
public class CommandMessages extends MessagesBase {

    /**
     * Every key constant holds its own name as its value. That is why CSCommon can pass
     * CommandMessages.DBC_MISSING_CRED in one place and the literal "CSCREDSET" in another.
     */
    public static final String DBC_CRED_DISABLED             = "DBC_CRED_DISABLED";
    public static final String DBC_CRED_LIST_ERR             = "DBC_CRED_LIST_ERR";
    public static final String DBC_USER_EXP                  = "DBC_USER_EXP";
    public static final String CSTRANSFERSET                 = "CSTRANSFERSET";
    public static final String CS_DBDIR_ERR                  = "CS_DBDIR_ERR";
    public static final String CS_CMD_HELP                   = "CS_CMD_HELP";
    public static final String CSMISSING_URL                 = "CSMISSING_URL";
    public static final String OCI_RETRIEVING_WALLET         = "OCI_RETRIEVING_WALLET";
    public static final String CS_PEEK_ERR                   = "CS_PEEK_ERR";
    public static final String OCI_PROFILE_INVALID           = "OCI_PROFILE_INVALID";
    public static final String OCI_ESTABLISHING_CONNECTION   = "OCI_ESTABLISHING_CONNECTION";
    public static final String CS_DELETE_ERR                 = "CS_DELETE_ERR";
    public static final String DBC_CRED_CREATED              = "DBC_CRED_CREATED";
    public static final String OCI_RETRIEVING_CONNECTION_DETAILS  = "OCI_RETRIEVING_CONNECTION_DETAILS";
    public static final String OCI_PROFILES                  = "OCI_PROFILES";
    public static final String DBC_CRED_ENABLE_ERR           = "DBC_CRED_ENABLE_ERR";
    public static final String DBC_PUT_ERR                   = "DBC_PUT_ERR";
    public static final String CSPROFSET                     = "CSPROFSET";
    public static final String CS_PROFILE_AND_CRED           = "CS_PROFILE_AND_CRED";
    public static final String DBC_PASSWORD_PROMPT           = "DBC_PASSWORD_PROMPT";
    public static final String CSFORMATBAD                   = "CSFORMATBAD";
    public static final String DBC_CRED_ENABLED              = "DBC_CRED_ENABLED";
    public static final String DBC_PKEY_DUP                  = "DBC_PKEY_DUP";
    public static final String CS_PUT_ERR                    = "CS_PUT_ERR";
    public static final String DBC_CRED_DISABLE_ERR          = "DBC_CRED_DISABLE_ERR";
    public static final String CSTRANSFERCLR                 = "CSTRANSFERCLR";
    public static final String DBC_TRANSFER_METHOD           = "DBC_TRANSFER_METHOD";
    public static final String DBC_CRED_INCOMPLETE           = "DBC_CRED_INCOMPLETE";
    public static final String CSMISSING_PROFILE             = "CSMISSING_PROFILE";
    public static final String CS_SET_HELP                   = "CS_SET_HELP";
    public static final String DBC_CRED_DISABLE              = "DBC_CRED_DISABLE";
    public static final String CSURL_SPEC                    = "CSURL_SPEC";
    public static final String DBC_CRED_UPDATE_ERR           = "DBC_CRED_UPDATE_ERR";
    public static final String CS_GET_ERR                    = "CS_GET_ERR";
    public static final String OCI_PROFILE_CLEARED           = "OCI_PROFILE_CLEARED";
    public static final String CS_DELETE_OBJ                 = "CS_DELETE_OBJ";
    public static final String CSCREDSET                     = "CSCREDSET";
    public static final String DBCC_CMD_HELP                 = "DBCC_CMD_HELP";
    public static final String OCI_PEMFILE_INVALID           = "OCI_PEMFILE_INVALID";
    public static final String CSPROFILE                     = "CSPROFILE";
    public static final String DBC_CRED_KWD                  = "DBC_CRED_KWD";
    public static final String DBC_PUT_OBJ                   = "DBC_PUT_OBJ";
    public static final String CSURL_NOT_OBJECT              = "CSURL_NOT_OBJECT";
    public static final String CSMISSING_CREDENTIAL          = "CSMISSING_CREDENTIAL";
    public static final String CSCLEARED                     = "CSCLEARED";
    public static final String OCI_CMD_HELP                  = "OCI_CMD_HELP";
    public static final String DBC_PROFILE_KWD               = "DBC_PROFILE_KWD";
    public static final String CSMISSINGVALUE                = "CSMISSINGVALUE";
    public static final String CSPROFCLR                     = "CSPROFCLR";
    public static final String CS_PUT_OBJ                    = "CS_PUT_OBJ";
    public static final String CSOCIURL                      = "CSOCIURL";
    public static final String OCI_FILE_SAVED                = "OCI_FILE_SAVED";
    public static final String DBC_CRED_DROPPED              = "DBC_CRED_DROPPED";
    public static final String DBC_CRED_PROFILE_INVALID      = "DBC_CRED_PROFILE_INVALID";
    public static final String CSCREDENTIAL                  = "CSCREDENTIAL";
    public static final String CSNOTEXIST                    = "CSNOTEXIST";
    public static final String DBC_CRED_DROP_ERR             = "DBC_CRED_DROP_ERR";
    public static final String DBC_NO_PROFILE                = "DBC_NO_PROFILE";
    public static final String CS_GET_OBJ                    = "CS_GET_OBJ";
    public static final String DBC_UNEXPECTED                = "DBC_UNEXPECTED";
    public static final String DBC_CRED_EXISTS               = "DBC_CRED_EXISTS";
    public static final String CS_PROFILE_OR_CRED_REQ        = "CS_PROFILE_OR_CRED_REQ";
    public static final String DBC_MISSING_CRED              = "DBC_MISSING_CRED";
    public static final String CSPROFILE_ERROR               = "CSPROFILE_ERROR";
    public static final String DBC_CRED_CR8_FAIL             = "DBC_CRED_CR8_FAIL";
    public static final String CSCREDCLR                     = "CSCREDCLR";
    public static final String DBC_PKEY_UNREADABLE           = "DBC_PKEY_UNREADABLE";
    public static final String DBC_CRED_CR8_OCI              = "DBC_CRED_CR8_OCI";
    public static final String OCI_HOST                      = "OCI_HOST";
    public static final String DBC_CRED_UPDATED              = "DBC_CRED_UPDATED";
    public static final String DBC_PASS_EXP                  = "DBC_PASS_EXP";
    public static final String DBC_TRANSFER_MISSING          = "DBC_TRANSFER_MISSING";
    public static final String DBC_CRED_INVALID              = "DBC_CRED_INVALID";


    /**
     * Base name of the resource bundle. It sits in this class's package and shares its simple
     * name.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.commands.CommandMessages";

    /**
     * The single instance that every static accessor delegates to. It is created when the class is
     * initialized, using this class's loader.
     */
    private static final CommandMessages INSTANCE = new CommandMessages();

    /**
     * The constructor is private, so INSTANCE is the only object. The class loader passed to
     * MessagesBase is the one that loaded this class.
     */
    private CommandMessages() {
        super(BUNDLE_NAME, CommandMessages.class.getClassLoader());
    }

    /**
     * Exposes the bundle held by the shared instance, for callers that need direct ResourceBundle
     * access.
     */
    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    /** Returns the string. */
    public static String getString(String key) {
        // Passes the key to the shared instance's getStringImpl.
        return INSTANCE.getStringImpl(key);
    }

    /** Returns the string. */
    public static String get(String key) {
        // Short alias that forwards to getString with the same key.
        return getString(key);
    }

    /**
     * Looks up an image through the shared instance, using the same key scheme as the strings.
     */
    public static Image getImage(String key) {
        return INSTANCE.getImageImpl(key);
    }

    /**
     * Passes the key and arguments to formatImpl. CSCommon calls it with one argument, such as a
     * credential name, a profile name or an option word.
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * Icon lookup through the shared instance.
     */
    public static Icon getIcon(String key) {
        return INSTANCE.getIconImpl(key);
    }

    /**
     * Integer lookup through the shared instance, by key.
     */
    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }

}
