/*
 * Wraps an https URL whose host starts with "crs-" and ends with "amazonaws.com"; both factory
 * methods return null for anything else, including malformed strings, so callers must check for
 * null. The constructor parses the query into a map, getArtifactID derives an id from the path,
 * and equality compares the URLs' external text.
 */
package com.lanmeno.gcla.crs.plugin;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

final class CRSURL {

    private final Map<String, String> queryMap = new HashMap<>();

    private final URL url;

    private CRSURL(URL url) {
        this.url = url;
        final String query = url.getQuery();
        if (query != null) {
            for (String chunk : query.split("&")) {
                // Limit 2 keeps any later '=' in the value, a bare "flag" maps to an empty string,
                // and a repeated name keeps its last value.
                final String[] vals = chunk.split("=", 2);
                if (vals.length == 2) {
                    queryMap.put(vals[0], vals[1]);
                } else {
                    queryMap.put(vals[0], "");
                }
            }
        }

    }

    public static CRSURL from(String url) {
        try {
            return from(new URL(url));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static CRSURL from(URL url) {
        if (url == null || !"https".equals(url.getProtocol())) {
            return null;
        }

        final String host = url.getHost();
        if (host.startsWith("crs-") && host.endsWith("amazonaws.com")) {
            return new CRSURL(url);
        } else {
            return null;
        }
    }

    public String getArtifactID() {
        // Example: path "/abc-snapshot-7" becomes "abc-snapshot-7", then is cut at "-snapshot" to
        // "abc"; since idx must exceed 0, an id starting with "-snapshot" stays whole.
        String id = url.getPath().substring(1);
        final int idx = id.indexOf("-snapshot");
        if (idx > 0) {
            id = id.substring(0, idx);
        }
        return id;
    }

    public URI toURI() throws URISyntaxException {
        return url.toURI();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CRSURL)) {
            return false;
        }
        final CRSURL that = (CRSURL) obj;
        return this.url.toExternalForm().equals(that.url.toExternalForm());
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 17 * hash + Objects.hashCode(this.url);
        return hash;
    }

    public URL getURL() {
        return url;
    }
}
