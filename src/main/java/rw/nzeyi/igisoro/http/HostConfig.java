/*
 * Holds one set of HTTP client settings: the hic interval, the pool-request, connect, socket and
 * keep-alive timeouts, a per-type socket timeout map, a connection limit per route and the
 * user-agent string. Instances come from the protected constructor through the two copyDefault
 * factories. One uses fixed values and the other reads "app."-prefixed keys from Properties with
 * the same fallbacks. Every setter returns this, so changes can be chained.
 */
package rw.nzeyi.igisoro.http;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class HostConfig {

    private long hicInterval;
    private int connectionPoolTimeout;
    private int connectTimeout;
    private int socketTimeout;
    /**
     * Both factories start it as a new empty HashMap, so no per-type value is set until a caller
     * adds one.
     */
    private Map<Integer, Integer> socketTimeoutPerType;
    private int keepAliveTimeout;
    private int maxConnectionsPerRoute;
    private String userAgent;

    protected HostConfig(final long hicInterval, final int connectionPoolTimeout, final int connectTimeout,
                      final int socketTimeout, final Map<Integer, Integer> socketTimeoutPerType,
                      final int keepAliveTimeout, final int maxConnectionsPerRoute, final String userAgent) {
        this.hicInterval = hicInterval;
        // Raises any value under 300000 to 300000: for example, 60000 becomes 300000 while 600000
        // stays.
        if (this.hicInterval < 5 * 60000) this.hicInterval = 5 * 60000;
        this.connectionPoolTimeout = connectionPoolTimeout;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        this.socketTimeoutPerType = socketTimeoutPerType;
        this.keepAliveTimeout = keepAliveTimeout;
        this.maxConnectionsPerRoute = maxConnectionsPerRoute;
        this.userAgent = userAgent;
    }

    /**
     * Each call builds a new instance with its own map, so changing one copy leaves the others
     * alone.
     */
    public static HostConfig copyDefault(){
        return new HostConfig(5 * 60000, 10000,
                10000, 120000,
                new HashMap<Integer, Integer>(),
                10 * 60000, 1000,
                "App/User_Agent");
    }

    public static HostConfig copyDefault(final Properties properties){
        // A missing key takes the default. A present value that is not a number makes parseLong or
        // parseInt throw NumberFormatException out of this method. An hicInterval of 1000 here
        // still ends up as 300000 through the constructor.
        long hicInterval = properties.getProperty("app.hicInterval") == null ? 5 * 60000 : Long.parseLong(properties.getProperty("app.hicInterval"));
        int connectionPoolTimeout = properties.getProperty("app.connectionPoolTimeout") == null ? 10000 : Integer.parseInt(properties.getProperty("app.connectionPoolTimeout"));
        int connectTimeout = properties.getProperty("app.connectTimeout") == null ? 10000 : Integer.parseInt(properties.getProperty("app.connectTimeout"));
        int socketTimeout = properties.getProperty("app.socketTimeout") == null ? 120000 : Integer.parseInt(properties.getProperty("app.socketTimeout"));
        int keepAliveTimeout = properties.getProperty("app.keepAliveTimeout") == null ? 600000 : Integer.parseInt(properties.getProperty("app.keepAliveTimeout"));
        int maxConnectionsPerRoute = properties.getProperty("app.maxConnectionsPerRoute") == null ? 1000 : Integer.parseInt(properties.getProperty("app.maxConnectionsPerRoute"));
        // Only a missing key falls back; any present text is used as the user agent unchanged.
        String userAgent = properties.getProperty("app.userAgent") == null ? "App/User_Agent" : properties.getProperty("app.userAgent");

        return new HostConfig(hicInterval, connectionPoolTimeout,
                connectTimeout, socketTimeout,
                new HashMap<Integer, Integer>(),
                keepAliveTimeout, maxConnectionsPerRoute,
                userAgent);
    }

    public long getHicInterval() {
        return hicInterval;
    }

    /**
     * Stores the value as given, without the constructor's 300000 floor.
     */
    public HostConfig setHicInterval(long hicInterval) {
        this.hicInterval = hicInterval;
        return this;
    }

    /**
     * Reads the connectionPoolTimeout field, which is filled from the app.connectionPoolTimeout
     * key.
     */
    public int getConnectionRequestTimeout() {
        return connectionPoolTimeout;
    }

    public HostConfig setConnectionRequestTimeout(int connectionRequestTimeout) {
        this.connectionPoolTimeout = connectionRequestTimeout;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public HostConfig setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
        return this;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public HostConfig setSocketTimeout(int timeout) {
        this.socketTimeout = timeout;
        return this;
    }

    /**
     * Returns the stored map itself, so edits through it change this config.
     */
    public Map<Integer, Integer> getSocketTimeoutPerType() {
        return socketTimeoutPerType;
    }

    /**
     * Keeps the caller's map, not a copy.
     */
    public HostConfig setSocketTimeoutPerType(Map<Integer, Integer> timeoutPerType) {
        this.socketTimeoutPerType = timeoutPerType;
        return this;
    }

    public int getKeepAliveTimeout() {
        return keepAliveTimeout;
    }

    public HostConfig setKeepAliveTimeout(int keepAliveTimeout) {
        this.keepAliveTimeout = keepAliveTimeout;
        return this;
    }

    public int getMaxConnectionsPerRoute() {
        return maxConnectionsPerRoute;
    }

    public HostConfig setMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
        this.maxConnectionsPerRoute = maxConnectionsPerRoute;
        return this;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public HostConfig setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }
}
