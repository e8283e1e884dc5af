/*
 * Prepares an Oracle JDBC data source for a zipped wallet. setWallet unzips the wallet into a
 * folder and records that folder and an optional HTTPS proxy in the script context.
 * configureDataSource later reads both back into the driver's connection properties, so setWallet
 * must run first.
 */
package oracle.dbtools.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.jdbc.pool.OracleDataSource;

/**
 * A database wallet: unzipped into a folder that the data source then uses as its tns_admin.
 */
public class WalletUtils {

    private static final String WALLET_FOLDER = "oci.wallet.folder";
    private static final String WALLET_PROXY = "oci.wallet.proxy";

    /** The proxy "<host>:<port>" as a URI. */
    public static URI httpsProxy(ScriptRunnerContext ctx, String hostAndPort) {
        // The https scheme only lets URI parse the host and port: "proxyhost:8080" gives host
        // "proxyhost" and port 8080.
        return URI.create("https://" + hostAndPort);
    }

    /** Unzips the wallet into a folder beside it, named after it, and keeps that folder and the proxy in ctx. */
    public static void setWallet(ScriptRunnerContext ctx, String walletZip, URI httpsProxy) throws IOException {
        Path zip = FileUtils.getNewOrExistingPath(ctx, walletZip);
        // For "wallet.zip" the folder is "wallet" in the same folder; createDirectories also
        // accepts a folder that already exists.
        Path folder = Files.createDirectories(zip.resolveSibling(zip.getFileName().toString().replaceFirst("\\.zip$", "")));
        try (InputStream in = Files.newInputStream(zip); ZipInputStream entries = new ZipInputStream(in)) {
            // Entries are flattened to their file names, folder entries are skipped, and existing
            // files are replaced.
            for (ZipEntry entry; (entry = entries.getNextEntry()) != null;)
                if (!entry.isDirectory())
                    Files.copy(entries, folder.resolve(Path.of(entry.getName()).getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        ctx.putProperty(WALLET_FOLDER, folder.toString());
        ctx.putProperty(WALLET_PROXY, httpsProxy);
    }

    public static OracleDataSource configureDataSource(String url, Properties props, ScriptRunnerContext ctx) throws SQLException {
        Properties connectionProperties = new Properties();
        // Works on a copy, so the caller's properties are not changed by the wallet settings.
        connectionProperties.putAll(props);
        connectionProperties.setProperty("oracle.net.tns_admin", (String) ctx.getProperty(WALLET_FOLDER));
        URI proxy = (URI) ctx.getProperty(WALLET_PROXY);
        if (proxy != null) {
            connectionProperties.setProperty("oracle.net.httpsProxyHost", proxy.getHost());
            connectionProperties.setProperty("oracle.net.httpsProxyPort", String.valueOf(proxy.getPort()));
        }
        OracleDataSource datasource = new OracleDataSource();
        datasource.setURL(url);
        datasource.setConnectionProperties(connectionProperties);
        return datasource;
    }
}
