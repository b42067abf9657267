/*
 * Shares one HTTP(S) connection pool across the process through one lazily created instance, and
 * turns network and protocol failures into HttpResponse values. hostSetup builds a separate client
 * per host around that shared pool, carrying the host's timeouts, connection cap, keep-alive rule,
 * retry rule and user agent, and records its HostConfig and HostStats. Requests go through execute
 * or head, which look up the host's config and client (creating both from the default on first
 * use), build a per-request timeout, and report start, response, timeout and connect-failure times
 * to the host's HostStats through the request context. Redirects are never followed. refresh
 * closes expired and idle pooled connections when called, and shutdown closes the pool and the
 * clients.
 */
package rw.nzeyi.igisoro.http;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HeaderElement;
import cz.msebera.android.httpclient.HeaderElementIterator;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpRequestRetryHandler;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.client.ResponseHandler;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpHead;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.client.protocol.HttpClientContext;
import cz.msebera.android.httpclient.client.utils.URIUtils;
import cz.msebera.android.httpclient.config.Registry;
import cz.msebera.android.httpclient.config.RegistryBuilder;
import cz.msebera.android.httpclient.config.SocketConfig;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.conn.ConnectionKeepAliveStrategy;
import cz.msebera.android.httpclient.conn.ConnectionPoolTimeoutException;
import cz.msebera.android.httpclient.conn.HttpHostConnectException;
import cz.msebera.android.httpclient.conn.routing.HttpRoute;
import cz.msebera.android.httpclient.conn.socket.ConnectionSocketFactory;
import cz.msebera.android.httpclient.conn.socket.PlainConnectionSocketFactory;
import cz.msebera.android.httpclient.conn.ssl.SSLConnectionSocketFactory;
import cz.msebera.android.httpclient.conn.ssl.SSLContexts;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.InputStreamEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.impl.conn.PoolingHttpClientConnectionManager;
import cz.msebera.android.httpclient.message.BasicHeaderElementIterator;
import cz.msebera.android.httpclient.pool.PoolStats;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public class ManagedHttpClient {

    /**
     * Lazily created by instance() and guarded by the class lock.
     */
    private static ManagedHttpClient instance;
    
    /**
     * One client per host, each wrapping the shared connectionManager; getHttpClient fills in a
     * missing entry with defaultHostConfig.
     */
    private final Map<HttpHost, CloseableHttpClient> httpClients;
    /**
     * Per-host counters; an expired entry is replaced by newHostStats with one built from the old
     * entry.
     */
    private final Map<HttpHost, HostStats> hostStats;
    /**
     * Once getHostConfig has stored defaultHostConfig for an unseen host, a later defaultConfig
     * call no longer reaches that host.
     */
    private final Map<HttpHost, HostConfig> hostConfigs;
    /**
     * Used for any host without its own HostConfig; defaultConfig replaces it.
     */
    private HostConfig defaultHostConfig;
    /**
     * Shared by every per-host client, so its total cap limits all hosts together, and closing it
     * in shutdown affects every client.
     */
    private final PoolingHttpClientConnectionManager connectionManager;
    /**
     * In milliseconds; refresh closes pooled connections idle longer than this. 600000 is ten
     * minutes.
     */
    private int idleConnectionsTimeout;
    /**
     * Template that every per-host and per-request RequestConfig copies, so its cookie spec and
     * disabled redirects carry into each of them.
     */
    private RequestConfig defaultRequestConfig;
    
    private ManagedHttpClient() {
        // Read without a lock by concurrent requests; every write holds this instance's lock.
        httpClients = new ConcurrentHashMap<>();
        hostStats = new ConcurrentHashMap<>();
        hostConfigs = new ConcurrentHashMap<>();
        defaultHostConfig = HostConfig.copyDefault();
        SSLContext sslcontext = SSLContexts.createSystemDefault();
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                sslcontext,
                MultiNamedHostnameVerifier.instance());
        
        // Only the http and https schemes get a socket factory here, so those are the schemes the
        // pool can connect with.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = 
                RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", sslsf)
                    .build();
        connectionManager = new PivotPoolingHttpClientConnectionManager(socketFactoryRegistry);
        idleConnectionsTimeout = 600000;
        
        // Pool-wide cap across all routes; the caps for each route come from the host configs.
        connectionManager.setMaxTotal(1000);
        connectionManager.setDefaultMaxPerRoute(defaultHostConfig.getMaxConnectionsPerRoute());
        connectionManager.setDefaultSocketConfig(SocketConfig.custom()
                .setTcpNoDelay(true)
                .setSoKeepAlive(true)
                .setSoTimeout(defaultHostConfig.getSocketTimeout())
                .setSoReuseAddress(true)
                .build());
        // Starts from the library defaults and disables redirects, so a 3xx status reaches execute
        // and is returned as a failure with its headers.
        defaultRequestConfig = RequestConfig.copy(RequestConfig.DEFAULT)
                .setConnectionRequestTimeout(defaultHostConfig.getConnectionRequestTimeout())
                .setConnectTimeout(defaultHostConfig.getConnectTimeout())
                .setSocketTimeout(defaultHostConfig.getSocketTimeout())
                .setMaxRedirects(0)
                .setCookieSpec("standard")
                .setRedirectsEnabled(false)
                .setCircularRedirectsAllowed(false)
                .setExpectContinueEnabled(false)
                .setRelativeRedirectsAllowed(false)
                .setStaleConnectionCheckEnabled(true)
                .build();
    }
    
    /**
     * Class-level synchronization makes concurrent first calls build a single instance; every
     * later call returns the same object.
     */
    public static synchronized ManagedHttpClient instance() {
        if(instance != null) return instance;
        instance = new ManagedHttpClient();
        return instance;
    }
    
    /**
     * Replaces the pool cap, the per-route default, the default socket settings and the default
     * request timeouts. Clients already built by hostSetup keep the settings they were built with,
     * and hosts whose config was already looked up keep the old default object.
     */
    public void defaultConfig(int maxTotal, int idleConnectionsTimeout, HostConfig defaultHostConfig) {
        this.defaultHostConfig = defaultHostConfig;
        
        connectionManager.setMaxTotal(maxTotal);
        connectionManager.setDefaultMaxPerRoute(defaultHostConfig.getMaxConnectionsPerRoute());
        connectionManager.setDefaultSocketConfig(SocketConfig.custom()
                .setTcpNoDelay(true)
                .setSoKeepAlive(true)
                .setSoTimeout(this.defaultHostConfig.getSocketTimeout())
                .setSoReuseAddress(true)
                .build());
        // Milliseconds, read by refresh.
        this.idleConnectionsTimeout = idleConnectionsTimeout;
        // Copies the current defaultRequestConfig rather than RequestConfig.DEFAULT, so any field
        // not set here keeps its earlier value.
        defaultRequestConfig = RequestConfig.copy(defaultRequestConfig)
                .setConnectionRequestTimeout(defaultHostConfig.getConnectionRequestTimeout())
                .setConnectTimeout(defaultHostConfig.getConnectTimeout())
                .setSocketTimeout(defaultHostConfig.getSocketTimeout())
                .setMaxRedirects(0)
                .setCookieSpec("standard")
                .setRedirectsEnabled(false)
                .setCircularRedirectsAllowed(false)
                .setExpectContinueEnabled(false)
                .setRelativeRedirectsAllowed(false)
                .setStaleConnectionCheckEnabled(true)
                .build();
    }
    
    /**
     * Registers or replaces the host's config, stats and client under the instance lock. Returns
     * false if building the client or setting the pool limits throws. The config and stats are
     * stored before the try block and remain stored after such a failure.
     */
    public synchronized boolean hostSetup(final HttpHost target, final HostConfig hostConfig) {
        hostConfigs.put(target, hostConfig);
        // Keeps the existing stats unless they are missing or expired. In that case newHostStats
        // builds them from getHostConfig, which now returns hostConfig. Both calls synchronize on
        // this instance, and the lock is reentrant, so they do not block here.
        hostStats.put(target, getHostStats(target));
        try {
            // Every client gets the same connectionManager, so pooled connections to a host are
            // shared no matter which client opened them.
            httpClients.put(target, HttpClients.custom()
                    .useSystemProperties()
                    .setMaxConnPerRoute(hostConfig.getMaxConnectionsPerRoute())
                    .setMaxConnTotal(connectionManager.getMaxTotal())
                    .setConnectionManager(connectionManager)
                    .setDefaultRequestConfig(RequestConfig.copy(defaultRequestConfig)
                            .setConnectionRequestTimeout(hostConfig.getConnectionRequestTimeout())
                            .setConnectTimeout(hostConfig.getConnectTimeout())
                            .setSocketTimeout(hostConfig.getSocketTimeout())
                            .setMaxRedirects(0)
                            .setCookieSpec("standard")
                            .setRedirectsEnabled(false)
                            .setCircularRedirectsAllowed(false)
                            .setExpectContinueEnabled(false)
                            .setRelativeRedirectsAllowed(false)
                            .setStaleConnectionCheckEnabled(true)
                            .build())
                    .setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
                        // Reads the server's Keep-Alive timeout parameter, given in seconds, and
                        // converts it to milliseconds. For example, "Keep-Alive: timeout=5,
                        // max=100" gives 5000.
                        @Override
                        public long getKeepAliveDuration(cz.msebera.android.httpclient.HttpResponse response, HttpContext context) {
                            //Honor 'keep-alive' header
                            HeaderElementIterator it = new BasicHeaderElementIterator(
                                    response.headerIterator("Keep-Alive"));
                            while (it.hasNext()) {
                                HeaderElement he = it.nextElement();
                                String param = he.getName();
                                String value = he.getValue();
                                if (value != null && param.equalsIgnoreCase("timeout")) {
                                    try {
                                        // A non-numeric value is skipped, and the loop moves on to
                                        // any later element.
                                        return Long.parseLong(value) * 1000;
                                    } catch(NumberFormatException ignore) {
                                    }
                                }
                            }
                            // Returned when no header element yields a parsable timeout.
                            return hostConfig.getKeepAliveTimeout();
                        }
                    })
                    .setRetryHandler(new HttpRequestRetryHandler() {
                        @Override
                        public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                            // executionCount starts at 1, so a request can make up to four
                            // attempts: one first try and three retries. Retries happen only when
                            // the server closed the connection without replying. Any other
                            // IOException fails on the first attempt.
                            if (exception instanceof NoHttpResponseException && executionCount < 4) {
                                return true;
                            }
                            return false;
                        }
                    })
                    .setHostnameVerifier(MultiNamedHostnameVerifier.withName(target.getHostName()))
                    .setUserAgent(hostConfig.getUserAgent())
                    .build());
            // Sets this host's per-route cap in the shared pool, which bounds how many connections
            // can be open to it at once.
            connectionManager.setMaxPerRoute(new HttpRoute(target), hostConfig.getMaxConnectionsPerRoute());
            // getHostConfig(target) returns the hostConfig stored above, so this socket timeout
            // matches the one in the client's request config.
            connectionManager.setSocketConfig(target, SocketConfig.custom()
                    .setTcpNoDelay(true)
                    .setSoKeepAlive(true)
                    .setSoTimeout(getHostConfig(target).getSocketTimeout())
                    .setSoReuseAddress(true)
                    .build());
            return true;
        } catch(Exception ex) {
            // On failure the client map is left unchanged, so getHttpClient still finds no client
            // for this host.
            return false;
        }
    }
    
    /**
     * HttpHost(host, port) uses the http scheme. Because the scheme is part of the host key, this
     * entry is separate from an https host with the same name and port.
     */
    public boolean hostSetup(String host, int port, HostConfig hostConfig) {
        return hostSetup(new HttpHost(host, port), hostConfig);
    }
    
    public boolean hostSetup(String uri, HostConfig hostConfig) {
        try {
            return hostSetup(URIUtils.extractHost(new URI(uri)), hostConfig);
        } catch(Exception ex) {
            return false;
        }
    }
    
    /**
     * Closes the pool first and then each client. The first exception stops the loop and returns
     * false. The singleton stays registered afterwards, so instance() keeps returning this closed
     * object.
     */
    public boolean shutdown() {
        try {
            connectionManager.close();
            for(CloseableHttpClient httpClient: httpClients.values())
                httpClient.close();
            return true;
        } catch(Exception ex) {
            return false;
        }
    }
    
    /**
     * Closes connections whose keep-alive has run out, then those idle longer than
     * idleConnectionsTimeout. This class never calls refresh itself, so the caller has to schedule
     * it.
     */
    public void refresh() {
        connectionManager.closeExpiredConnections();
        connectionManager.closeIdleConnections(idleConnectionsTimeout, TimeUnit.MILLISECONDS);
    }
    
    /**
     * An unseen host gets defaultHostConfig, and that choice is stored. From then on it counts as
     * configured, and only hostSetup can change it.
     */
    protected synchronized HostConfig getHostConfig(HttpHost target) {
        HostConfig hostConfig = hostConfigs.get(target);
        if(hostConfig == null) {
            hostConfigs.put(target, defaultHostConfig);
            return defaultHostConfig;
        }
        return hostConfig;
    }
    
    /**
     * Reads without the lock on the common path. Only a missing or expired entry goes through the
     * synchronized newHostStats.
     */
    public HostStats getHostStats(HttpHost target) {
        HostStats stats = hostStats.get(target);
        if(stats == null || stats.expired()) return newHostStats(target);
        return stats;
    }
    
    /**
     * Re-reads under the lock so that threads racing on the same missing or expired entry create
     * only one replacement. The thread that enters second finds the replacement already stored and
     * returns it unless it has expired too.
     */
    private synchronized HostStats newHostStats(HttpHost target) {
        HostStats stats = hostStats.get(target);
        if(stats == null) {
            stats = new HostStats(getHostConfig(target));
            hostStats.put(target, stats);
        } else if(stats.expired()) {
            stats = new HostStats(stats);
            hostStats.put(target, stats);
        }
        return stats;
    }
    
    /**
     * Returns null instead of throwing when the URI is malformed or has no host; in the no-host
     * case the null key makes the map lookup throw, which is caught.
     */
    public HostStats getHostStats(String uri) {
        try {
            return getHostStats(URIUtils.extractHost(new URI(uri)));
        } catch(Exception ex) {
            return null;
        }
    }

    /**
     * Leased, available and pending counts for the direct route to target in the shared pool.
     */
    public PoolStats getHostPoolStats(HttpHost target) {
        return connectionManager.getStats(new HttpRoute(target));
    }
    
    /**
     * Returns null on the same URI failures as getHostStats(String).
     */
    public PoolStats getHostPoolStats(String uri) {
        try {
            return getHostPoolStats(URIUtils.extractHost(new URI(uri)));
        } catch(Exception ex) {
            return null;
        }
    }

    /**
     * Totals across every route in the shared pool.
     */
    public PoolStats getPoolStats() {
        return connectionManager.getTotalStats();
    }
    
    /**
     * Every request briefly takes the instance lock here. On the first request to a host, a client
     * is built with defaultHostConfig. If that setup fails, no client is stored and this method
     * returns null.
     */
    protected synchronized CloseableHttpClient getHttpClient(HttpHost target) {
        CloseableHttpClient httpClient = httpClients.get(target);
        if(httpClient == null) {
            hostSetup(target, defaultHostConfig);
            return httpClients.get(target);
        }
        return httpClient;
    }
    
    /**
     * Buffers a 2xx body in memory, limited by maxResponseLength.
     */
    public HttpResponse execute(Integer type, HttpUriRequest request, final int maxResponseLength) {
        return execute(type, request, maxResponseLength, false, null);
    }
    
    /**
     * Always returns an HttpResponse for IO failures. A 2xx response is a success, with its body
     * either buffered or copied to stream. Any other status is a failure that still carries the
     * headers. Each IOException kind maps to its own error code. Timestamps go into the context
     * under _p_ keys before the matching HostStats hook is called. onStart runs first, and then a
     * hook for the way the exchange ended.
     */
    public HttpResponse execute(Integer type, HttpUriRequest request, final int maxResponseLength, final boolean saveStream, final OutputStream stream) {
        // The library refuses a request that already carries Content-Length and computes the
        // header from the entity itself, so any header set by the caller is dropped here.
        if(request.containsHeader("Content-Length")) request.removeHeaders("Content-Length");
        // The target keeps the scheme, host and port, so it matches the keys that
        // hostSetup(String, HostConfig) makes. A URI without a host gives a null target, which the
        // map lookups below reject before anything is sent.
        final HttpHost target = URIUtils.extractHost(request.getURI());
        final HttpClientContext context = HttpClientContext.create();
        HostConfig hostConfig = getHostConfig(target);
        // A per-type socket timeout overrides the host default. For example, a type mapped to
        // 30000 waits 30 s for data, while unmapped types use getSocketTimeout().
        Integer socketTimeout = hostConfig.getSocketTimeoutPerType().get(type);
        if(socketTimeout == null) socketTimeout = hostConfig.getSocketTimeout();
        // Set on the context, this config replaces the client default for this call only. Because
        // it is copied from defaultRequestConfig, the cookie spec carries over.
        context.setRequestConfig(RequestConfig.copy(defaultRequestConfig)
                .setConnectionRequestTimeout(hostConfig.getConnectionRequestTimeout())
                .setConnectTimeout(hostConfig.getConnectTimeout())
                .setSocketTimeout(socketTimeout)
                .setMaxRedirects(0)
                .setRedirectsEnabled(false)
                .setCircularRedirectsAllowed(false)
                .setExpectContinueEnabled(false)
                .setRelativeRedirectsAllowed(false)
                .setStaleConnectionCheckEnabled(true)
                .build());
        long start = System.currentTimeMillis();
        // The start time and type go into the context before onStart, so the stats hooks can read
        // them from it.
        context.setAttribute("_p_start", start);
        context.setAttribute("_p_type", type);
        getHostStats(target).onStart(start, context);
        // Subclass catches come before their parents: ConnectionPoolTimeoutException before
        // ConnectTimeoutException, HttpHostConnectException before ConnectException,
        // HttpResponseException before ClientProtocolException, and all of them before
        // IOException. Reordering any of these pairs would not compile.
        try {
            // With a handler, the library releases the connection once the handler returns, so the
            // body has to be read inside the handler.
            return getHttpClient(target).execute(request, new ResponseHandler<HttpResponse>() {
                @Override
                public HttpResponse handleResponse(final cz.msebera.android.httpclient.HttpResponse response) throws ClientProtocolException, IOException {
                    try {
                        // A repeated header name keeps only its last value.
                        Map<String, String> headers = new HashMap<>();
                        // This time marks when the status and headers arrived, before the body is
                        // read, so reading the body is not part of the measured span.
                        long now = System.currentTimeMillis();
                        context.setAttribute("_p_response_complete", now);
                        getHostStats(target).onResponseReceived(now, context);
                        for(Header header: response.getAllHeaders())
                            headers.put(header.getName(), header.getValue());
                        int statusCode = response.getStatusLine().getStatusCode();
                        if(statusCode >= 200 && statusCode < 300) {
                            // A maxResponseLength of 0 or less means no cap. With a cap of 1000, a
                            // Content-Length of 400 gives 400 and a Content-Length of 5000 gives
                            // 1000. With no cap, a Content-Length of 400 gives 400. A missing or
                            // unparsable header throws inside the try and leaves the cap
                            // unchanged.
                            int maxLength = maxResponseLength;
                            try{
                                int contentLength = Integer.valueOf(response.getHeaders("Content-Length")[0].getValue());
                                if(contentLength >= 0 && (maxResponseLength <= 0 || contentLength < maxResponseLength))
                                    maxLength = contentLength;
                            }
                            catch(Exception ex) {/*Ignore*/}
                            // In streaming mode the body goes to stream and the result carries no
                            // body.
                            if(saveStream) {
                                HttpResponse.copy(response.getEntity().getContent(), maxLength, stream);
                                return new HttpResponse(true, statusCode, "OK", headers, null);
                            } else return new HttpResponse(true, statusCode, "OK", headers, HttpResponse.toByteArray(response.getEntity().getContent(), maxLength));
                        } else return new HttpResponse(false, statusCode, "HTTP ERROR - " + statusCode, headers);
                    } catch(ClientProtocolException ex) {
                        // Failures while reading the body are caught inside the handler and become
                        // results, so they never reach the outer catches.
                        long now = System.currentTimeMillis();
                        context.setAttribute("_p_response_complete", now);
                        getHostStats(target).onResponseReceived(now, context);
                        return new HttpResponse(false, 0, "HTTP_CLIENT_ERROR: " + (ex.getCause() == null? ex.getMessage(): ex.getCause().getMessage()));
                    } catch(IOException ex) {
                        long now = System.currentTimeMillis();
                        context.setAttribute("_p_response_timeout", now);
                        getHostStats(target).onResponseTimeout(now, context);
                        return new HttpResponse(false, HttpResponse.ERROR_REQUEST_TIMEOUT, "HTTP_REQUEST_ERROR: " + (ex.getCause() == null? ex.getMessage(): ex.getCause().getMessage()));
                    }
                }
            }, context);
        } catch(ConnectionPoolTimeoutException ex) {
            // No pooled connection became free within the connection request timeout, so the
            // request was never sent.
            long now = System.currentTimeMillis();
            context.setAttribute("_p_conn_pool_timeout", now);
            getHostStats(target).onConnReqPoolTimeout(now, context);
            return new HttpResponse(false, HttpResponse.ERROR_CONNECTION_POOL_TIMEOUT, "HTTP_CONNECTION_POOL_TIMEOUT: " + (ex.getCause() == null? ex.getMessage(): ex.getCause().getMessage()));
        } catch(ConnectTimeoutException ex) {
            // The connection was not established within the host's connect timeout.
            long now = System.currentTimeMillis();
            context.setAttribute("_p_connect_timeout", now);
            getHostStats(target).onConnectFailure(now, context);
            return new HttpResponse(false, HttpResponse.ERROR_CONNECT_TIMEOUT, "HTTP_CONNECT_TIMEOUT: " + (ex.getCause() == null? ex.getMessage(): ex.getCause().getMessage()));
        } catch(HttpHostConnectException ex) {
            // A refused connection gets the same ERROR_CONNECT_TIMEOUT code as a timeout; only the
            // message tells them apart.
            long now = System.currentTimeMillis();
            context.setAttribute("_p_connect_timeout", now);
            getHostStats(target).onConnectFailure(now, context);
            return new HttpResponse(false, HttpResponse.ERROR_CONNECT_TIMEOUT, "HTTP_CONNECT_TIMEOUT: " + (ex.getCause() == null? ex.getMessage(): ex.getCause().getMessage()));
        } catch(ConnectException ex) {
            long now = System.currentTimeMillis();
            context.setAttribute("_p_connect_timeout", now);
            getHostStats(target).onConnectFailure(now, context);
            return new HttpResponse(false, HttpResponse.ERROR_CONNECT_TIMEOUT, "HTTP_CONNECT_TIMEOUT: " + (ex.getCause() == null? ex.getMessage(): ex.getCause().getMessage()));
        } catch(HttpResponseException ex) {
            // The status code carried by the exception goes into the failed result.
            long now = System.currentTimeMillis();
            context.setAttribute("_p_response_complete", now);
            getHostStats(target).onResponseReceived(now, context);
            return new HttpResponse(false, ex.getStatusCode(), "HTTP_RESPONSE_ERROR(" + ex.getStatusCode() + "): " + (ex.getCause() == null? ex.getMessage(): ex.getCause().getMessage()));
        } catch(ClientProtocolException ex) {
            long now = System.currentTimeMillis();
            context.setAttribute("_p_response_complete", now);
            getHostStats(target).onResponseReceived(now, context);
            ex.printStackTrace();
            return new HttpResponse(false, 0, "HTTP_CLIENT_ERROR: " + (ex.getCause() == null? ex.getMessage(): ex.getCause().getMessage()));
        } catch(IOException ex) {
            // Any other IO failure lands here, such as a socket read timeout or
            // NoHttpResponseException after the retries run out, and is reported as
            // ERROR_REQUEST_TIMEOUT.
            long now = System.currentTimeMillis();
            context.setAttribute("_p_response_timeout", now);
            getHostStats(target).onResponseTimeout(now, context);
            return new HttpResponse(false, HttpResponse.ERROR_REQUEST_TIMEOUT, "HTTP_REQUEST_ERROR: " + (ex.getCause() == null? ex.getMessage(): ex.getCause().getMessage()));
        }
    }
    
    /**
     * Follows the same path as execute, with type fixed at 0 and no body read. The result carries
     * only the status and headers, and uses the socket timeout mapped to type 0 if there is one.
     */
    public HttpResponse head(String url, Map<String, String> headers) {
        Integer type = 0;
        HttpHead request = new HttpHead(url);
        if(headers != null)
            for(Map.Entry<String, String> entry: headers.entrySet())
                request.setHeader(entry.getKey(), entry.getValue());
        final HttpHost target = URIUtils.extractHost(request.getURI());
        final HttpClientContext context = HttpClientContext.create();
        HostConfig hostConfig = getHostConfig(target);
        Integer socketTimeout = hostConfig.getSocketTimeoutPerType().get(type);
        if(socketTimeout == null) socketTimeout = hostConfig.getSocketTimeout();
        context.setRequestConfig(RequestConfig.copy(defaultRequestConfig)
                .setConnectionRequestTimeout(hostConfig.getConnectionRequestTimeout())
                .setConnectTimeout(hostConfig.getConnectTimeout())
                .setSocketTimeout(socketTimeout)
                .setMaxRedirects(0)
                .setRedirectsEnabled(false)
                .setCircularRedirectsAllowed(false)
                .setExpectContinueEnabled(false)
                .setRelativeRedirectsAllowed(false)
                .setStaleConnectionCheckEnabled(true)
                .build());
        long start = System.currentTimeMillis();
        context.setAttribute("_p_start", start);
        context.setAttribute("_p_type", type);
        getHostStats(target).onStart(start, context);
        try {
            // The handler never touches the entity, so the connection goes back to the pool as
            // soon as it returns.
            return getHttpClient(target).execute(request, new ResponseHandler<HttpResponse>() {
                @Override
                public HttpResponse handleResponse(final cz.msebera.android.httpclient.HttpResponse response) throws ClientProtocolException, IOException {
                    Map<String, String> headers = new HashMap<>();
                    long now = System.currentTimeMillis();
                    context.setAttribute("_p_response_complete", now);
                    getHostStats(target).onResponseReceived(now, context);
                    for(Header header: response.getAllHeaders())
                        headers.put(header.getName(), header.getValue());
                    int statusCode = response.getStatusLine().getStatusCode();
                    if(statusCode >= 200 && statusCode < 300) return new HttpResponse(true, statusCode, "OK", headers, null);
                    else return new HttpResponse(false, statusCode, "HTTP ERROR - " + statusCode, headers);
                }
            }, context);
        } catch(ConnectionPoolTimeoutException ex) {
            long now = System.currentTimeMillis();
            context.setAttribute("_p_conn_pool_timeout", now);
            getHostStats(target).onConnReqPoolTimeout(now, context);
            return new HttpResponse(false, HttpResponse.ERROR_CONNECTION_POOL_TIMEOUT, "HTTP_CONNECTION_POOL_TIMEOUT: " + (ex.getCause() == null? ex.getMessage(): ex.getCause().getMessage()));
        } catch(ConnectTimeoutException ex) {
            long now = System.currentTimeMillis();
            context.setAttribute("_p_connect_timeout", now);
            getHostStats(target).onConnectFailure(now, context);
            return new HttpResponse(false, HttpResponse.ERROR_CONNECT_TIMEOUT, "HTTP_CONNECT_TIMEOUT: " + (ex.getCause() == null? ex.getMessage(): ex.getCause().getMessage()));
        } catch(HttpHostConnectException ex) {
            long now = System.currentTimeMillis();
            context.setAttribute("_p_connect_timeout", now);
            getHostStats(target).onConnectFailure(now, context);
            return new HttpResponse(false, HttpResponse.ERROR_CONNECT_TIMEOUT, "HTTP_CONNECT_TIMEOUT: " + (ex.getCause() == null? ex.getMessage(): ex.getCause().getMessage()));
        } catch(ConnectException ex) {
            long now = System.currentTimeMillis();
            context.setAttribute("_p_connect_timeout", now);
            getHostStats(target).onConnectFailure(now, context);
            return new HttpResponse(false, HttpResponse.ERROR_CONNECT_TIMEOUT, "HTTP_CONNECT_TIMEOUT: " + (ex.getCause() == null? ex.getMessage(): ex.getCause().getMessage()));
        } catch(HttpResponseException ex) {
            long now = System.currentTimeMillis();
            context.setAttribute("_p_response_complete", now);
            getHostStats(target).onResponseReceived(now, context);
            return new HttpResponse(false, ex.getStatusCode(), "HTTP_RESPONSE_ERROR(" + ex.getStatusCode() + "): " + (ex.getCause() == null? ex.getMessage(): ex.getCause().getMessage()));
        } catch(ClientProtocolException ex) {
            long now = System.currentTimeMillis();
            context.setAttribute("_p_response_complete", now);
            getHostStats(target).onResponseReceived(now, context);
            ex.printStackTrace();
            return new HttpResponse(false, 0, "HTTP_CLIENT_ERROR: " + (ex.getCause() == null? ex.getMessage(): ex.getCause().getMessage()));
        } catch(IOException ex) {
            long now = System.currentTimeMillis();
            context.setAttribute("_p_response_timeout", now);
            getHostStats(target).onResponseTimeout(now, context);
            return new HttpResponse(false, HttpResponse.ERROR_REQUEST_TIMEOUT, "HTTP_REQUEST_ERROR: " + (ex.getCause() == null? ex.getMessage(): ex.getCause().getMessage()));
        }
    }
    
    /**
     * Caller headers are set before the entity; any Content-Length among them is removed later by
     * execute.
     */
    public HttpResponse post(String url, Integer type, Map<String, String> headers, byte [] data, Integer maxResponseLength) {
        HttpPost request = new HttpPost(url);
        if(headers != null)
            for(Map.Entry<String, String> entry: headers.entrySet())
                request.setHeader(entry.getKey(), entry.getValue());
        request.setEntity(new ByteArrayEntity(data));
        return execute(type, request, maxResponseLength);
    }
    
    public HttpResponse post(String url, Integer type, Map<String, String> headers, String data, Integer maxResponseLength) {
        HttpPost request = new HttpPost(url);
        if(headers != null)
            for(Map.Entry<String, String> entry: headers.entrySet())
                request.setHeader(entry.getKey(), entry.getValue());
        // This constructor declares UnsupportedEncodingException; it becomes a failed result with
        // status 0 and the request is not sent.
        try{request.setEntity(new StringEntity(data));}
        catch(UnsupportedEncodingException ex) {
            return new HttpResponse(false, 0, "Invalid Request Encoding: " + (ex.getCause() == null? ex.getMessage(): ex.getCause().getMessage()));
        }
        return execute(type, request, maxResponseLength);
    }
    
    public HttpResponse post(String url, Integer type, Map<String, String> headers, InputStream data, Integer maxResponseLength) {
        HttpPost request = new HttpPost(url);
        if(headers != null)
            for(Map.Entry<String, String> entry: headers.entrySet())
                request.setHeader(entry.getKey(), entry.getValue());
        // Built without a length, so the stream is sent with no preset length and is read as the
        // request goes out.
        request.setEntity(new InputStreamEntity(data));
        return execute(type, request, maxResponseLength);
    }
    
    public HttpResponse post(String url, Integer type, String contentType, byte [] data, Integer maxResponseLength) {
        HttpPost request = new HttpPost(url);
        // ContentType.parse takes the MIME type and an optional charset, for example
        // "application/json; charset=UTF-8". These overloads set no caller headers.
        request.setEntity(new ByteArrayEntity(data, ContentType.parse(contentType)));
        return execute(type, request, maxResponseLength);
    }
    
    public HttpResponse post(String url, Integer type, String contentType, String data, Integer maxResponseLength) {
        HttpPost request = new HttpPost(url);
        request.setEntity(new StringEntity(data, ContentType.parse(contentType)));
        return execute(type, request, maxResponseLength);
    }
    
    public HttpResponse post(String url, Integer type, String contentType, InputStream data, Integer maxResponseLength) {
        HttpPost request = new HttpPost(url);
        request.setEntity(new InputStreamEntity(data, ContentType.parse(contentType)));
        return execute(type, request, maxResponseLength);
    }
    
    public HttpResponse post(String url, String contentType, byte [] data, OutputStream stream) {
        Integer type = 0;
        HttpPost request = new HttpPost(url);
        request.setEntity(new ByteArrayEntity(data, ContentType.parse(contentType)));
        // Uses type 0 and a limit of 0, which means no cap. A 2xx body is copied to stream and the
        // returned result has no body.
        return execute(type, request, 0, true, stream);
    }
    
    public HttpResponse post(String url, String contentType, String data, OutputStream stream) {
        Integer type = 0;
        HttpPost request = new HttpPost(url);
        request.setEntity(new StringEntity(data, ContentType.parse(contentType)));
        return execute(type, request, 0, true, stream);
    }
    
    public HttpResponse post(String url, String contentType, InputStream data, OutputStream stream) {
        Integer type = 0;
        HttpPost request = new HttpPost(url);
        request.setEntity(new InputStreamEntity(data, ContentType.parse(contentType)));
        return execute(type, request, 0, true, stream);
    }
    
    /**
     * Caller headers are applied before sending; execute drops any Content-Length among them.
     */
    public HttpResponse get(String url, Integer type, Map<String, String> headers, Integer maxResponseLength) {
        HttpGet request = new HttpGet(url);
        if(headers != null)
            for(Map.Entry<String, String> entry: headers.entrySet())
                request.setHeader(entry.getKey(), entry.getValue());
        return execute(type, request, maxResponseLength);
    }
    
    public HttpResponse get(String url, Integer type, Integer maxResponseLength) {
        return execute(type, new HttpGet(url), maxResponseLength);
    }
    
    /**
     * Copies a 2xx body into stream, limited by maxResponseLength, and uses the socket timeout for
     * type 0.
     */
    public HttpResponse get(String url, OutputStream stream, int maxResponseLength) {
        Integer type = 0;
        return execute(type, new HttpGet(url), maxResponseLength, true, stream);
    }
}
