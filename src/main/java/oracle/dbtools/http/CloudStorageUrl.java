package oracle.dbtools.http;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import oracle.dbtools.commands.CommandMessages;

/**
 * An https cloud storage URL, and the URL with a qualifier (an object name or a folder) applied.
 */
public class CloudStorageUrl {

    private static final String SWIFT_HOST = "swiftobjectstorage.";

    private final String baseUrl;
    private String finalUrl;

    public CloudStorageUrl(String url) throws MalformedURLException {
        if (!new URL(url).getProtocol().equalsIgnoreCase("https"))
            throw new MalformedURLException(url);
        baseUrl = finalUrl = url;
    }

    public String getFinalUrl() {
        return finalUrl;
    }

    public void qualifiedUrl(String qualifier) {
        finalUrl = baseUrl.replaceFirst("/+$", "") + "/" + qualifier.replaceFirst("^/+", "");
    }

    public void dropQualifiedUrl() {
        finalUrl = baseUrl;
    }

    /**
     * The native form https://objectstorage.<region>.oraclecloud.com/n/<namespace>/b/<bucket>/o/<object>;
     * the Swift form https://swiftobjectstorage.<region>.oraclecloud.com/v1/<namespace>/<bucket>/<object>
     * is turned into it.
     */
    public URL getFinalUrlAsOCI() throws MalformedURLException {
        URL url = new URL(finalUrl);
        if (!url.getHost().startsWith(SWIFT_HOST))
            return url;
        String[] path = url.getPath().split("/", 5);
        return new URL("https", url.getHost().substring("swift".length()), "/n/"
                + (path.length > 2 ? path[2] : "") + "/b/" + (path.length > 3 ? path[3] : "") + "/o/" + (path.length > 4 ? path[4] : ""));
    }

    /** An IOException unless the final URL names an object: a name after /o/ that does not end in "/". */
    public void validateUrlAsObject() throws IOException {
        String path = getFinalUrlAsOCI().getPath();
        int objects = path.indexOf("/o/");
        if (objects < 0 || path.length() == objects + 3 || path.endsWith("/"))
            throw new IOException(CommandMessages.getString(CommandMessages.CSURL_NOT_OBJECT));
    }
}
