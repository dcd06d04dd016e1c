/*
 * Holds one process-wide base URL for the server and builds endpoint URLs from it. A non-empty
 * mceServer system property, checked on every call, takes precedence over the value set with
 * setBaseUrl.
 */
package mce.sdk;

/**
 * Keeps the base URL of the SDK's server. The JVM system property {@code mceServer}, when set,
 * replaces it.
 */
public class EndpointManager {

    private static final EndpointManager instance = new EndpointManager();

    private String baseUrl;

    /** @return the one endpoint manager */
    public static EndpointManager getInstance() {
        return instance;
    }

    /** @param baseUrl the server's base URL */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** @return the server's base URL, the {@code mceServer} property when it is set */
    public String getBaseUrl() {
        String server = System.getProperty("mceServer");
        return server != null && !server.isEmpty() ? server : baseUrl;
    }

    /**
     * Gives the URL of one of the server's paths.
     *
     * @param path the path, starting with "/"
     * @return the full URL
     */
    public String getUrl(String path) {
        String base = getBaseUrl();
        // Drops one trailing slash, so base api/ with path /events gives api/events, not
        // api//events.
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + path;
    }
}
