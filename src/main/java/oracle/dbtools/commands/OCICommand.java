/*
 * Adds the "oci" and "connect-oci" commands to the script runner: handleEvent splits the command
 * text on whitespace and routes on the tokens. The connect-oci branch reads a database-tools
 * connection through the OCI REST API, fetches its vault password and a wallet, opens a JDBC
 * connection and installs it in the runner. The oci branch sets or clears the profile and region,
 * lists regions and compartments, and sends REST requests, either raw or against the stored cloud
 * storage URL. The profile and region live in context properties, while the region flag, region
 * list, home index and r1 flag are static and so shared by every instance in the JVM. "oci profile
 * <name>" has to run first, because it loads the home region and the subscribed-region list that
 * the other subcommands read.
 */
package oracle.dbtools.commands;

import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.stree.JacksonJrsTreeCodec;
import com.fasterxml.jackson.jr.stree.JrsArray;
import com.fasterxml.jackson.jr.stree.JrsBoolean;
import com.fasterxml.jackson.jr.stree.JrsValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.common.utils.WalletUtils;
import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.oci.OCIProfiles;
import oracle.dbtools.oci.OCIRESTClient;
import oracle.dbtools.oci.OCIRequest;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.jdbc.pool.OracleDataSource;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;

/**
 * Registers under the upper-case keyword OCI. Every subcommand is decided inside handleEvent, and
 * the begin and end hooks do nothing.
 */
public class OCICommand extends CommandListener implements IHelp {

	private static final String OCI_CMD = "oci";
	private static final String OCI_CMDU = "OCI";
	private static final String OCI_CONNECT = "connect-oci";
	private static final String  DELETE = "delete";
	private static final String GET = "get";
	private static final String PUT = "put";
	private static final String CLEAR = "clear";
	private static final String OCI_PROFILE_NAME = "oci.profile.name";
	private static final String OCI_REGION_NAME = "oci.region.name";
	private static final String OCI_SQLCL_CONFIG_FILE = "OCI_SQLCL_CONFIG_FILE";
	private static final String NL = "\n";
	/**
	 * Set to true by set_region_home or by "oci region <name>". "oci clear" removes the region
	 * property but leaves this flag as it is, so a later connect-oci reads the region from the
	 * context instead of from the profile file.
	 */
	private static boolean region_set = false;
	/**
	 * Filled by regionSubscriptions in the order the identity API returns the regions, with one
	 * extra leading entry when r1 is set. "oci region list" prints it, and "oci region <name>"
	 * accepts only names found in it.
	 */
	private static ArrayList<String> subsRegions = new ArrayList<String>();
	/**
	 * Position in subsRegions of the entry marked isHomeRegion. A value of -1 means no home region
	 * is known, and "oci clear" puts it back to -1.
	 */
	private static int homeRegionIndex = -1;
	private static boolean r1 = false;

	@Override
	public String getCommand() {
		return OCI_CMDU;
	}

	@Override
	public String getHelp() {
		return CommandMessages.getString("OCI_CMD_HELP");
	}

	@Override
	public boolean isSqlPlus() {
		return false;
	}

	/**
	 * Returns true whenever the command was consumed, error messages included. It returns false
	 * for unrelated commands and for the connect-oci usage text.
	 */
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		// Line breaks are deleted, not turned into spaces, so "oci\nprofile" becomes the single
		// token "ociprofile". "connect-oci ocid1.x\n" splits into ["connect-oci", "ocid1.x"].
		String[] parts = cmd.getSql().replace(NL, "").split("\\s+");
		if ((parts.length >= 2) && matches(OCI_CONNECT, cmd.getSql()) && (validateOCID(parts[1]) || parts[1].equalsIgnoreCase("-rest"))) {
				
				ScriptExecutor sqlcl = (ScriptExecutor) ctx.getProperty("runner");
				// Any current runner connection is closed before the profile and region checks, so
				// even a connect-oci that stops with "Profile not set" leaves the session
				// disconnected.
				if (sqlcl.getConn() != null) {
					OCIConnClear(ctx);
				}
				
				boolean connect = false;
				List<String> partsList = Arrays.asList(parts);
				partsList.stream().map((cmdParts) -> {
					return cmdParts.toLowerCase();
				});

				String profile = (String) ctx.getProperty(OCI_PROFILE_NAME);
				String region = null;
				if (profile == null) {
					ctx.write("OCI Profile not set. \n \nPlease run: oci profile <profile_name> to set your profile \n \n");
					return true;
				}

				else if (region_set == false) {
					region = set_region_home(profile,ctx);
				} else {
					region = (String) ctx.getProperty(OCI_REGION_NAME);
				}
				if (region == null) {
					ctx.write("OCI Region not set for profile " + profile + NL + NL);
					return true;
				}
				
				// Thin-driver path: the OCID is the second token, and an optional third token may
				// carry a proxy setting.
				if (!connect && (parts.length == 2 || parts.length == 3  )&& (validateOCID(parts[1]))) {
					String ocid = parts[1];
					
					try {
						
						// get connection Info
						OCIProfiles p = new OCIProfiles();
						OCIRESTClient client = p.getOciClient(profile);
						String oci_url = generateOCIurl(region,ocid);
						
						// Only the host of the generated URL is used. For region us-ashburn-1 that
						// host is dbtools.us-ashburn-1.oci.oraclecloud.com, and the request target
						// is built separately from the OCID.
						URI root = URI.create(oci_url);
						OCIRequest req = new OCIRequest.Builder()
		                .host(root.getHost())
		                .method("get")
		                .target("/20201005/databaseToolsConnections" + "/" + ocid)
		                .build();
						String baseInfo = client.getString(req);
						Map<String, Object> map;
						
						
						// With duplicate-key checking on, a response that repeats a key fails to
						// parse with a Jackson exception, which is an IOException and is caught
						// below.
						JSON j = JSON.builder()
								.enable(JSON.Feature.FAIL_ON_DUPLICATE_MAP_KEYS)
								.build();
						map = j.mapFrom(baseInfo);
						String username = (String) map.get("userName");
						String connString = (String) map.get("connectionString");

						// A response with no userPassword object gives a NullPointerException
						// here. That exception is not in the catch list, so it propagates out of
						// handleEvent.
						String secretOCID = (String) ((Map) map.get("userPassword")).get("secretId");
						// Vault secrets are read from the regional secrets host, using the
						// secretId of the connection's password.
						String secret_host = "secrets.vaults." + region + ".oci.oraclecloud.com";

						req = new OCIRequest.Builder()
				                .host(secret_host)
				                .method("get")
			                	.target("/20190301/secretbundles/" + secretOCID + "?stage=CURRENT")
				                .build();
						
						String secretJson = client.getString(req);
						Map secretMap = j.mapFrom(secretJson);
						String passwdEncoded = (String) ((Map) secretMap.get("secretBundleContent")).get("content");
						// The secret bundle content is Base64. It is decoded to bytes and turned
						// into a String with the platform default charset.
						String password = new String(Base64.getDecoder().decode(passwdEncoded.getBytes()));
						
						// get wallet JDBC Context
						Properties props = new Properties();
						props.put("user", username);
						props.put("password", password);
						
						// The related resource identifier is used as the autonomous database OCID
						// in the wallet calls that follow.
						String autonomousDatabaseID  = (String) ((Map) map.get("relatedResource")).get("identifier");
						String walletSecret = "{\"generateType\": \"SINGLE\", \"password\": \"<wallet-password>\"}";
						
						// THIS WILL BE A PROBLEM... THE CALL WILL GENERATE A NEW WALLET EVERY TIME?
						String wallet_host = "database." + region + ".oraclecloud.com";
							
						req = new OCIRequest.Builder()
				                .host(wallet_host)
				                .contentType("application/json")
				                .body(walletSecret)
				                .method("post")
				                .target("/20160918/autonomousDatabases/" + autonomousDatabaseID + "/actions/generateWallet/")
				                .build();
					
						// The wallet response stays open. Its body is read only in the 200 branch,
						// and the response is closed in both branches.
						CloseableHttpResponse response = client.getResponse(req);
						HttpEntity ent = response.getEntity();
						
						req = new OCIRequest.Builder()
				                .host(wallet_host)
				                .method("get")
				                .target("/20160918/autonomousDatabases/" + autonomousDatabaseID)
				                .build();
						
						// A second call to the same database resource supplies the connect
						// descriptor for the wallet-based URL.
						String walletInfo = client.getString(req);
						Map walletMap; 
						
						
						JSON jWallet = JSON.builder()
								.enable(JSON.Feature.FAIL_ON_DUPLICATE_MAP_KEYS)
								.build();
						walletMap = jWallet.mapFrom(walletInfo);
						// Takes the displayName of the first entry in connectionStrings.profiles.
						// An empty profiles list throws IndexOutOfBoundsException here.
						String dburl =  (String) ((Map)((ArrayList)((Map)walletMap.get("connectionStrings")).get("profiles")).get(0)).get("displayName");
						
						// connect up
						if (response.getCode() == 200) {
							
							// The wallet is always written under the same fixed name, at a path
							// resolved by FileUtils, so each connect overwrites the previous
							// wallet file.
							String walletZip = "wallet1234.zip";
							Path responsePath = FileUtils.getNewOrExistingPath(ctx, walletZip);

							try (InputStream inputStream = ent.getContent()) {
								Files.copy(inputStream, responsePath, StandardCopyOption.REPLACE_EXISTING);
							}
							response.close();

							URI httpsProxy = null;
							// The proxy value is whatever follows the first '=' in the third
							// token, for example "-proxy=host:8080" gives "host:8080". If there is
							// no '=', indexOf returns -1 and the whole token is used.
							if (parts.length == 3 && parts[2].startsWith("-proxy")) {
								String proxyValue = null;
								proxyValue = parts[2].substring(parts[2].indexOf("=") + 1);
								httpsProxy = WalletUtils.httpsProxy(ctx, proxyValue);
							}

							// setWallet is given the bare file name, not responsePath.
							WalletUtils.setWallet(ctx, walletZip, httpsProxy);
							String url = "jdbc:oracle:thin:@" + dburl;
							OracleDataSource datasource = WalletUtils.configureDataSource(url, props, ctx);

							// These are the same steps setConnection performs, but they print
							// "Connected." instead of its success message.
							conn = datasource.getConnection();
							sqlcl.setConn(conn);
							sqlcl.getScriptRunnerContext().setCurrentConnection(conn);
							sqlcl.getScriptRunnerContext().setBaseConnection(conn);
							sqlcl.getScriptRunnerContext().putProperty("script.runner.sqlplus.nolog", false);
							ctx.putProperty("cli.conn.props", props);
							ctx.write("Connected."+NL+NL);
							return true;
						} else {
							// no wallet: connect with the plain connection string
							response.close();
							// Any wallet status other than 200 falls back to the plain
							// connectionString from the connection record, with the same user and
							// password.
							String url = "jdbc:oracle:thin:@" + connString;
							Class.forName("oracle.jdbc.OracleDriver");
							
							conn = DriverManager.getConnection(url, props);	
							return setConnection(ctx, props, conn); 
						}
						
					} catch (ParseException | IOException | GeneralSecurityException | ClassNotFoundException | SQLException e) {
						// A failure here is written as its message, and the command counts as handled.
						ctx.write(e.getLocalizedMessage() + NL);
						return true;
					}	
				}
												
				else if (!connect && (parts.length == 3 && partsList.get(1).equalsIgnoreCase("-rest"))) {
					
					// REST-driver path: the OCID is the third token. An invalid OCID returns true
					// without printing anything.
					String ocid = parts[2];
					if (!validateOCID(ocid)) {
						return true;
					}
					
					String config_filepath = null;
					if (ctx.getProperty(OCI_SQLCL_CONFIG_FILE) != null) {
						config_filepath = (String) ctx.getProperty(OCI_SQLCL_CONFIG_FILE);
					} else {
						config_filepath = "~/.oci/config";
					}

					Properties props = new Properties();
					props.put("oci_config_filepath", config_filepath);
					props.put("oci_profile", profile);
					props.put("region", region);
					try {
						// The REST JDBC driver is loaded by name, and the OCID itself serves as
						// the connection URL.
						Class.forName("oracle.dbtools.jdbc.Driver");
						conn = DriverManager.getConnection(ocid, props);					
						return setConnection(ctx, props, conn);
					} catch (SQLException | ClassNotFoundException e) {
						ctx.write(e.getMessage() + NL);
						return true;
					}
				} 
				else if (parts.length < 2 || connect == false) {
					ctx.write("Connecting with OCI authentication " + NL + " " + NL);
					ctx.write("Usage: "+NL+"SQL> conn oci"+NL+"\nConnect to OCI with the Thin Driver: conn oci <ocid>    \n" + NL +"Connect to OCI with the REST JDBC Driver: conn oci -rest <ocid> \n" +NL );
					connect = false;
				}				

				return connect;
		} else if (matches(OCI_CMD,cmd.getSql())) {
            // "oci clear" removes the profile, the region, the region list and the runner
            // connection, in that order. The region_set flag is left unchanged.
            if ( (parts.length == 2) && (parts[1].equalsIgnoreCase(CLEAR))) {
                ctx.write(CommandMessages.getString("OCI_PROFILE_CLEARED") + NL);
                ctx.write("Region Cleared"+ NL +NL);

                ctx.removeProperty(OCI_PROFILE_NAME);
                ctx.removeProperty(OCI_REGION_NAME);
                // forget about subscribed regions
                subsRegions.clear();
                
                OCIConnClear(ctx);
                ctx.write("Connection cleared"+ NL +NL);
                
                                
                // The profile name is also removed from the cloud.storage map, so cloud storage
                // commands stop using it.
                @SuppressWarnings("unchecked")
				Map<String,Object> csProps = (Map<String,Object>) ctx.getProperty("cloud.storage");
                // Clear the profile name from cloud.storage
                if (csProps != null) {
                	csProps.remove("oci.profile.name");
                }
                
                homeRegionIndex = -1;
                
                return true;
            }
			
			// With no region set, this only loads the home region and lists nothing, so the
			// command has to be run again. With a region set, only a third token of "list" writes
			// anything.
			if ( (parts.length > 1) && (parts[1].equalsIgnoreCase("compartments")) ) {
				String profile = (String) ctx.getProperty(OCI_PROFILE_NAME);
				String region = (String) ctx.getProperty(OCI_REGION_NAME);

				if (profile == null) {
					ctx.write("OCI Profile not set. \n \nPlease run: oci profile <profile_name> to set your profile \n \n");
				}
				else if (region == null) {
					set_region_home(profile,ctx);
				}
				else if ((parts.length == 3) && ( parts[2].equalsIgnoreCase("list")) ){
					try {
						compartments( profile, ctx);
					} catch (ParseException | GeneralSecurityException | IOException e) {
						ctx.write(e.getLocalizedMessage() + NL);
						return true;
					}
				}		
				return true;
			}
			
			// No profile prints a hint. Two tokens before any region is set load the home region.
			// Three tokens list or select a region. Any other form prints the current region.
			if ( (parts.length > 1) && (parts[1].equalsIgnoreCase("region")) ) {
				String profile = (String) ctx.getProperty(OCI_PROFILE_NAME);
				if (profile == null) {
					ctx.write("OCI Profile not set. \n \nPlease run: oci profile <profile_name> to set your profile \n \n");
				}
				else if ( (parts.length != 3) && (region_set == false)) {
					set_region_home(profile,ctx);
					return true;
				}
				else if (parts.length == 3) {
					if (parts[2].equalsIgnoreCase("list")) {
						// The list is empty until "oci profile <name>" has succeeded in this JVM.
						for (int i =0 ; i< subsRegions.size(); i++) {
							if (i == homeRegionIndex) {
								ctx.write(subsRegions.get(i)+"\t(HOME REGION)\n");
							}
							else {
								ctx.write(subsRegions.get(i)+"\n");
							}
						}
					}
					else if (subsRegions.contains(parts[2])) {
						// The name must match an entry in subsRegions exactly, with case counted,
						// since contains uses equals.
						ctx.putProperty(OCI_REGION_NAME, parts[2]);
						region_set = true;
						ctx.write("Set OCI Region: " + parts[2] + "\n"+ NL);
					}
					else {
						ctx.write(parts[2]+" is not in the list of subscribed regions for this tenancy" +NL+NL);
					}
					return true;
				}
				else {
					ctx.write("Region is set to: " + ctx.getProperty(OCI_REGION_NAME)+"\n" );
					return true;
				}
			}

			// "oci profile" with two tokens, or with five or more, lists the profile names from
			// the config file.
			if ( (parts.length > 1) && (parts[1].equalsIgnoreCase("profile")) && (parts.length != 3) && (parts.length != 4)) {
				// list profiles
				try {
					OCIProfiles p = new OCIProfiles();
					ctx.write(CommandMessages.getString("OCI_PROFILES"));
					for (String profile : p.getProfiles()) {
						ctx.write("\t" + profile + "\n");
					}
				} catch (IOException e) {
					ctx.write(e.getLocalizedMessage() + NL);
				}
				return true;
			}
			
			if ( ((parts.length == 3) || (parts.length == 4)) && (parts[1].equalsIgnoreCase("profile")) ) {
				
				// Any profile name containing "r1" sets the flag, and any other name clears it. It
				// is static, so it affects every later identity call and region list in this JVM.
				r1 = parts[2].contains("r1");
				
				// The fourth token is a config file path. It is stored both in the context and as
				// a JVM-wide system property, so it also applies outside this context.
				if (parts.length == 4) {
					ctx.removeProperty(OCI_PROFILE_NAME);
					ctx.removeProperty(OCI_REGION_NAME);
					
					ctx.putProperty(OCI_SQLCL_CONFIG_FILE, parts[3]);
					System.setProperty(OCI_SQLCL_CONFIG_FILE, parts[3]);
				}
				
				try {
					OCIProfiles p = new OCIProfiles();
					// An unknown profile name prints a message and leaves the profile, the region
					// and cloud.storage unchanged.
					if (p.getProfiles().contains(parts[2])) {
						ctx.removeProperty(OCI_REGION_NAME);
						
						ctx.putProperty(OCI_PROFILE_NAME, parts[2]);
						
						// only at start cloud.storage must be non-existent
						@SuppressWarnings("unchecked")
						Map<String,Object> csProps = (Map<String,Object>) ctx.getProperty("cloud.storage");
						// The cloud.storage map is created on first use only, and later profiles
						// reuse it.
						if (csProps == null) {
							csProps = new HashMap<>();
							ctx.putProperty("cloud.storage", csProps);
						}
						// set_region_home must run first. callOCIEndpoint, used by
						// regionSubscriptions, builds the identity host from the region property
						// unless r1 is set.
						set_region_home(parts[2], ctx);
						regionSubscriptions(parts[2], ctx);
						
						// add profile name to cloud.storage map
						CSCommon.setProfileAndWarn(ctx, parts[2], true);
					} else {
						ctx.write(CommandMessages.getString("OCI_PROFILE_INVALID"));
					}
					return true;
				} catch (GeneralSecurityException | IOException | ParseException | IllegalArgumentException e) {
					// Any of these errors, whatever its cause, is reported with the same
					// invalid-PEM-file message.
					ctx.write(CommandMessages.getString("OCI_PEMFILE_INVALID"));
					return true;
				} 
			} else if ((ctx.getProperty(OCI_PROFILE_NAME) != null) && (parts.length > 1 && parts.length < 6 )) {
				
				String host = null;
				String method = null;
				String bodyFile = null;
				String qualifier = null;
				String target = null;
				
				try {
					if (parts[1].equalsIgnoreCase(DELETE) || parts[1].equalsIgnoreCase(GET) || parts[1].equalsIgnoreCase(PUT)) {
						 method = parts[1].toLowerCase();
						
						@SuppressWarnings("unchecked")
						Map<String,Object> props = (Map<String, Object>) ctx.getProperty("cloud.storage");
						// With no cloud_url stored, get, put and delete return silently without
						// sending a request.
						if (props == null || props.get("cloud_url") == null) {
							return true;
						}
						
						if (!method.equals(PUT) && parts.length == 3) {
							qualifier = parts[2];
						} else if (method.equals(PUT) && parts.length == 3) {
							bodyFile = parts[2];
						} else if (method.equals(PUT) && parts.length == 4) {
							bodyFile = parts[2];
							qualifier = parts[3];
						}
						// A new CloudStorageUrl is built from the stored URL's final form, so the
						// qualifier and its later removal apply only to this new object.
						CloudStorageUrl csUrl = new CloudStorageUrl( ((CloudStorageUrl)props.get("cloud_url")).getFinalUrl() );
						if (qualifier != null) {
							csUrl.qualifiedUrl(qualifier);
						}
						// get the url object
						URL url = csUrl.getFinalUrlAsOCI();
						
						// if delete or get must be an object not folder
						if (method.equalsIgnoreCase(DELETE) || method.equalsIgnoreCase(GET) || method.equalsIgnoreCase(PUT)) {
							// while a folder can be created via put, it can't be viewed or deleted with oci rest
							csUrl.validateUrlAsObject();
						}
						 host = url.getHost();
						 target = url.getPath();
						// done with the qualifier no need to keep around
						 csUrl.dropQualifiedUrl();
					} else {
						// Raw form is "oci <host> <method> <target>", or "oci <host> <method>
						// <bodyfile> <target>". Three tokens print the help text instead.
						if (parts.length == 4) {
						 host = parts[1];
						 method = parts[2];
						 target = parts[3];
						} else if (parts.length == 5) {
						 host = parts[1];
						 method = parts[2];
						 bodyFile = parts[3];
						 target  = parts[4];					
						} else {
							ctx.write(CommandMessages.getString("OCI_CMD_HELP") + NL);
							return true;
						}												
					}
					OCIProfiles p = new OCIProfiles();
					OCIRESTClient client = p.getOciClient((String) ctx.getProperty(OCI_PROFILE_NAME));
					OCIRequest req = null;
					if (bodyFile == null) {
						req = new OCIRequest.Builder()
						.host(host)
						.method(method)
						.target(target)
						.build();
					} else if (bodyFile != null && !bodyFile.isEmpty()){
						// A relative body file path is resolved against the context's current
						// directory before the file check.
						bodyFile = ctx.prependCD(bodyFile);
						File srcFile = new File(bodyFile);
						if (!srcFile.isFile()) {
							throw new IOException(bodyFile + " is not a file");
						}
						req = new OCIRequest.Builder().host(host).method(method).bodyFile(new File(bodyFile))
								.target(target).build();
					}
					CloseableHttpResponse response = client.getResponse(req);
					ctx.write("Status:" + response.getCode() + " " + response.getReasonPhrase()+ NL);
					HttpEntity ent = response.getEntity();
					// The type must equal "application/json" exactly. For example,
					// "application/json; charset=utf-8" is saved to a file instead of being
					// printed.
					String ct = (ent != null) && (ent.getContentType() != null)?ent.getContentType():"application/octect";
					if (ct.equals("application/json")) {
						String ret = response!=null && response.getEntity()!=null?EntityUtils.toString(response.getEntity(),"UTF-8"):"";
						ctx.write(ret + NL);
					} else {
						// The body is saved when its length is not zero, so an unknown length of
						// -1 is saved too. The file name is the request's final path, or
						// "response.oci" when that is blank.
						if (ent != null && ent.getContentLength() !=0) {
							String responseFileName = req.getFinalPath()!=null && !req.getFinalPath().trim().equals("")?req.getFinalPath():"response.oci";
							Path responsePath = FileUtils.getNewOrExistingPath(ctx, responseFileName);
							ctx.write(CommandMessages.format("OCI_FILE_SAVED", responsePath.toAbsolutePath()));
							try (InputStream inputStream = ent.getContent()) {
								Files.copy(inputStream, responsePath, StandardCopyOption.REPLACE_EXISTING);
							}
						}
					}
					response.close();
				} catch (IOException | ParseException | GeneralSecurityException e) {
					ctx.write( NL + e.getLocalizedMessage() + NL);
				}
				return true;
			} else {
				ctx.write(CommandMessages.getString("OCI_CMD_HELP") + NL);
				return true;
			}
		}
		
		return false;
	}
	

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}
	
	/**
	 * Installs a connection in the runner and turns off nolog. A null connection prints a failure
	 * message, and both outcomes return true.
	 */
	private boolean setConnection(ScriptRunnerContext ctx, Properties props, Connection conn) throws SQLException {
		
		ScriptExecutor sqlcl = (ScriptExecutor) ctx.getProperty("runner");

		if (conn != null) { // It is a established connection
			sqlcl.setConn(conn);
			sqlcl.getScriptRunnerContext().setCurrentConnection(conn);
			sqlcl.getScriptRunnerContext().setBaseConnection(conn);
			sqlcl.getScriptRunnerContext().putProperty("script.runner.sqlplus.nolog", false);
			ctx.putProperty("cli.conn.props", props);
			ctx.write("Connection to OCI Succeeded."+NL+NL);
			return true;
		}else {				
			ctx.write("Connection to OCI Failed. "+NL+NL);
			return true;
		}
	}
	
	
	/**
	 * Reads the profile's region key from the config file. If the key is missing, null is still
	 * stored, "Region set to: null" is printed and region_set becomes true. On an IOException the
	 * flag is left unchanged and null is returned.
	 */
	private String set_region_home(String profile, ScriptRunnerContext ctx) {
		OCIProfiles profiles = new OCIProfiles();
		String region = null;
		
		try {
			Properties pProps = profiles.getProperties();
			region = pProps.getProperty(profile + "/region");

				ctx.putProperty(OCI_REGION_NAME, region);
				ctx.write("Region set to: " + region + "\n");
				region_set = true;			

		} catch (IOException e) {
			ctx.write(e.getLocalizedMessage() + NL);
		}
		
		return region;
	}
	
	/**
	 * Checks only the first two dot-separated fields, ignoring case.
	 * "ocid1.databasetoolsconnection.oc1..abc" passes, while "ocid1" alone or "ocid1.database.x"
	 * fails.
	 */
	private boolean validateOCID(String ocid) {
		String[] parts = ocid.replace(NL, "").split("\\.");
		if (parts.length > 1 && parts[0].equalsIgnoreCase("ocid1") && parts[1].equalsIgnoreCase("databasetoolsconnection")) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * The response body must be a top-level JSON array. Any other JSON shape, such as an error
	 * object, is thrown as an IOException holding the body.
	 */
	private Iterator<JrsValue> callOCIEndpoint (String profile, String path, ScriptRunnerContext ctx) throws IOException,
			GeneralSecurityException, ParseException, IllegalArgumentException {
		
		OCIProfiles p = new OCIProfiles();
		OCIRESTClient client;
		Iterator<JrsValue> elements = null;

		try {
			client = p.getOciClient(profile);
			String host = null;
			
			// When the r1 flag is set, the identity host does not depend on the region property.
			// Otherwise it is identity.<region>.oraclecloud.com.
			if (r1) {
				host = "identity.r1.oracleiaas.com";
			}
			else {
				host = "identity." + ctx.getProperty(OCI_REGION_NAME) + ".oraclecloud.com";
			}
			
			OCIRequest request = new OCIRequest.Builder()
					.host(host)
					.method("get")
					.target(path)
					.contentType("application/json")
					.build();
			
			 CloseableHttpResponse response = client.getResponse(request);
			 HttpEntity entity = response.getEntity();	
			 // The body is read into a string before the response is closed, because the entity
			 // stream cannot be read after close.
			 String entityStr = EntityUtils.toString(entity);
			 response.close();
			 // The tree codec lets the body be parsed into JrsValue nodes, so each element can be
			 // read with get and asText.
			 JSON json = JSON.std.with(new JacksonJrsTreeCodec());
			 JrsValue tree = json.treeFrom(entityStr);
			 if (!tree.isArray())
				 throw new IOException(entityStr);
			 JrsArray array = (JrsArray) tree;
			 elements = array.elements();
			 
		} catch (IOException | GeneralSecurityException | ParseException | IllegalArgumentException e) {
			throw e;
		}
		return elements;
		
	}

	
	/**
	 * Prints the name of each compartment returned for the profile's tenancy. A profile without a
	 * tenancy key puts the text "null" into the query.
	 */
	private void compartments (String profile, ScriptRunnerContext ctx) throws ParseException, GeneralSecurityException, IOException {
		
		 String tenancyID = null;
		 
		 OCIProfiles p = new OCIProfiles();

		try {
			Properties profiles = p.getProperties();
			tenancyID = profiles.getProperty(profile + "/tenancy");	
			
			String path = "/20160918/compartments/?compartmentId=" +  tenancyID;
			
			Iterator<JrsValue>  elements = callOCIEndpoint(profile, path, ctx);
			
			 while (elements.hasNext()) {
				 JrsValue element = elements.next();
				 String compartmentName = element.get("name").asText();
				 ctx.write(compartmentName + "\n");
			 }
			
		 } catch (Exception e) {
				throw e;
		 }
	}
	
	/**
	 * Rebuilds subsRegions from the tenancy's region subscriptions and records which entry is the
	 * home region.
	 */
	private void regionSubscriptions (String profile, ScriptRunnerContext ctx) throws ParseException, GeneralSecurityException, IOException {
		
		 OCIProfiles p = new OCIProfiles();
		 String tenancyID = null;
		 // The list is emptied before the call, so a failed call leaves it empty and "oci region
		 // <name>" then rejects every name.
		 subsRegions.clear();
		 
			try {
				
				Properties profiles = p.getProperties();
				tenancyID = profiles.getProperty(profile + "/tenancy");	
				
				String path = "/20160918/tenancies/" +  tenancyID + "/regionSubscriptions";
				int i =0;
				 Iterator<JrsValue>  elements = callOCIEndpoint(profile, path, ctx);
				 // With r1 set, an extra entry takes position 0 and the API regions start at 1, so
				 // i keeps homeRegionIndex aligned with the list.
				 if (r1) {
					 subsRegions.add("r1.oci.oracleiaas.com");
					 i++;
				 }
				 
				 while (elements.hasNext()) {
					 JrsValue element = elements.next();
					 String region = element.get("regionName").asText();
					 
					 // Throws when isHomeRegion is missing or not a boolean. If no element is
					 // marked as home, homeRegionIndex keeps its earlier value.
					 if (((JrsBoolean) element.get("isHomeRegion")).booleanValue()) {
							homeRegionIndex = i;
						}
						
					 subsRegions.add(region);
					 i++;
				 }


				} catch (Exception e) {
					throw e;
				}

	}
	
	
	/**
	 * Closes the runner connection if there is one and reports a close error without stopping. It
	 * then clears the connection references, switches to nolog and removes the saved connection
	 * properties.
	 */
	private void OCIConnClear (ScriptRunnerContext ctx) {
		ScriptExecutor sqlcl = (ScriptExecutor) ctx.getProperty("runner");
		try {
			if (sqlcl.getConn() != null)
				sqlcl.getConn().close();
		} catch (SQLException e) {
			ctx.write(e.getLocalizedMessage() + NL);
		}
		sqlcl.setConn(null);
		ctx.setCurrentConnection(null);
		ctx.setBaseConnection(null);
		ctx.putProperty("script.runner.sqlplus.nolog", Boolean.TRUE);
		ctx.putProperty("cli.conn.props", null);
	}
	
	private static String generateOCIurl(String region, String ocid) {
		
		// r1 regions use the test-04 endpoint, all others the dbtools endpoint
		String url;
		
		// The caller only takes the host from this URL.
		if (!ocid.endsWith("/")) {
			// A trailing slash is added once, so "x" and "x/" produce the same URL.
			ocid += "/";			
		}
		
		url = "https://";
		
		if (region.contains("r1")) {
			url+="test-04.";
		}
		
		if (!region.contains("r1")) {
			url+="dbtools.";
		}
		
		// A region containing a dot is treated as a full domain and used as it stands.
		if (region.contains(".")) {
			url+=region + "/20201005/ords/" + ocid;
		}
		else {
			url+=region + ".oci.oraclecloud.com/20201005/ords/" + ocid;
		}

		return url;
		
		
	}


}
