/*
 * Holds one immutable OCI REST request, built through Builder and read by OCIRESTClient through
 * its package-private fields.
 */
package oracle.dbtools.oci;

import java.io.File;

/**
 * One OCI REST request: https://host + target, with an optional body (text or file).
 */
public class OCIRequest {

    /**
     * Package-private so OCIRESTClient can read them; they never change after construction.
     */
    final String host;
    final String method;
    final String target;
    final String contentType;
    final String body;
    final File bodyFile;

    private OCIRequest(Builder builder) {
        host = builder.host;
        method = builder.method;
        target = builder.target;
        contentType = builder.contentType;
        body = builder.body;
        bodyFile = builder.bodyFile;
    }

    /** The last segment of the target's path, before any "?"; empty when the path ends in "/". */
    public String getFinalPath() {
        // Splits off the query first: "/n/ns/b/bk/o/a.csv?x=1" gives "a.csv", and "/n/ns/b/bk/o/"
        // gives an empty string.
        String path = target.split("\\?", 2)[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Every setter returns the builder for chaining; build checks nothing, so any unset field
     * stays null.
     */
    public static class Builder {
        private String host;
        private String method;
        private String target;
        private String contentType;
        private String body;
        private File bodyFile;

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder target(String target) {
            this.target = target;
            return this;
        }

        public Builder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Builder bodyFile(File bodyFile) {
            this.bodyFile = bodyFile;
            return this;
        }

        /**
         * Copies the builder's current values, so later setter calls do not change a request that
         * is already built.
         */
        public OCIRequest build() {
            return new OCIRequest(this);
        }
    }
}
