// Stand-in for the maker's data source: connects through the thin driver's stand-in. When the
// connection properties name a folder as oracle.net.tns_admin, the alias must be defined in that
// folder's tnsnames.ora.
package oracle.jdbc.pool;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Pattern;

import oracle.jdbc.OracleDriver;

public class OracleDataSource {

    private String url;
    private Properties properties = new Properties();

    public void setURL(String url) {
        this.url = url;
    }

    public void setConnectionProperties(Properties properties) {
        this.properties = properties;
    }

    public Connection getConnection() throws SQLException {
        String tnsAdmin = properties.getProperty("oracle.net.tns_admin");
        String alias = url.substring(url.indexOf('@') + 1);
        if (tnsAdmin != null) {
            try {
                String tnsnames = Files.readString(Path.of(tnsAdmin, "tnsnames.ora"));
                if (!Pattern.compile("(?im)^\\s*" + Pattern.quote(alias) + "\\s*=").matcher(tnsnames).find())
                    throw new SQLException("ORA-12154: Cannot connect to database. Could not find alias " + alias + " in " + tnsAdmin);
            } catch (IOException e) {
                throw new SQLException("ORA-12154: Cannot read tnsnames.ora in " + tnsAdmin, e);
            }
        }
        return new OracleDriver().connect(url, properties);
    }
}
