/*
 * Builds and caches Apache HttpClient clients, one blocking and one asynchronous kind, and turns a
 * blocking response into a body string. With the proxy off, each kind has one shared client. That
 * client is created lazily by a holder class. With the proxy on, a client is kept per proxy key in
 * a concurrent map and is created under the class lock. Every client gets its own pooled
 * connection manager with TLSv1.2, the default trust store, hostname verification and the same
 * timeouts. getResponseStr runs a request, reads the body and throws PanguDevSDKException on
 * transport failure, read failure or a non-2xx status.
 */
package com.taldenex.pangu.dev.sdk.utils;

import com.taldenex.pangu.dev.sdk.api.config.HTTPConfig;
import com.taldenex.pangu.dev.sdk.env.EnvName;
import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.CodingErrorAction;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpHost;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.conn.NoopIOSessionStrategy;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {
    private static final Logger log = LoggerFactory.getLogger(HttpUtil.class);

    /**
     * Keyed by getProxyInfo's result. That key is the proxy URL alone, or a union key that also
     * covers user and password, so different credentials on the same URL get separate clients and
     * pools.
     */
    private static final Map<String, CloseableHttpClient> HTTP_CLIENT_WITH_PROXY_MAP
        = new ConcurrentHashMap<>();

    /**
     * Same keying as the blocking map, holding async clients built by getHttpAsyncClientWithProxy.
     */
    private static final Map<String, CloseableHttpAsyncClient> HTTP_ASYNC_CLIENT_WITH_PROXY_MAP
        = new ConcurrentHashMap<>();

    /**
     * Number of digits in a three-digit HTTP status code, used by is2xxSuccessful.
     */
    private static final int HUNDRED_DIGITS = 3;
    private static final int MAX_POOL_CONNECTION_NUMBER = 200;
    private static final int MAX_PER_ROUTE_CONNECTION_NUMBER = 100;
    /**
     * The connect timeout is 10 s, the socket read timeout is 300 s (5 min) and waiting for a
     * pooled connection may take 5 s; both builder methods apply them.
     */
    private static final int MAX_CONNECTION_TIME_MILLIS = 10000;
    private static final int MAX_SOCKET_WAIT_TIME_MILLIS = 300000;
    private static final int MAX_GET_CONNECTION_FROM_POOL_MILLIS = 5000;
    /**
     * Cap on how many body characters are copied into the exception message for a failed response.
     */
    private static final int MAX_LENGTH_OF_RESPONSE_STRING = 200;

    /**
     * Only static members, so no instances are made.
     */
    private HttpUtil() {
    }

    /**
     * 可连接代理服务器的httpClient单例
     *
     * @param hasProxy 使用代理
     * @return CloseableHttpClient
     */
    public static CloseableHttpClient getHttpClient(boolean hasProxy) {
        // Only the proxy flag is set on the config; getProxyInfo and the proxy helpers resolve URL
        // and credentials through ConfigLoadUtil.
        return getHttpClient(HTTPConfig.builder().proxyEnabled(hasProxy).build());
    }

    /**
     * 可连接代理服务器的httpAsyncClient单例
     *
     * @param hasProxy 使用代理
     * @return CloseableHttpAsyncClient
     */
    public static CloseableHttpAsyncClient getHttpAsyncClient(boolean hasProxy) {
        return getHttpAsyncClient(HTTPConfig.builder().proxyEnabled(hasProxy).build());
    }

    /**
     * The proxy-off path hands back the same shared client every time; the proxy-on path builds at
     * most one client per proxy key.
     */
    public static CloseableHttpClient getHttpClient(HTTPConfig httpConfig) {
        // 不使用代理的情况，返回单例的CloseableHttpClient
        if (!httpConfig.getProxyEnabled()) {
            return HttpClientHolder.HTTP_CLIENT;
        }

        // 使用代理的情况，返回缓存中代理信息对应的CloseableHttpClient
        String proxyInfo = getProxyInfo(httpConfig);

        // Double-checked creation: the first check skips the lock once a client exists. The second
        // check, inside the lock, keeps two racing threads from each building a client and pool
        // for the same key, where one would overwrite the other.
        if (!HTTP_CLIENT_WITH_PROXY_MAP.containsKey(proxyInfo)) {
            synchronized (HttpUtil.class) {
                if (!HTTP_CLIENT_WITH_PROXY_MAP.containsKey(proxyInfo)) {
                    HTTP_CLIENT_WITH_PROXY_MAP.put(proxyInfo, getHttpClientWithProxy(httpConfig));
                }
            }
        }
        // Read again from the map so every caller gets the instance that won the insertion.
        return HTTP_CLIENT_WITH_PROXY_MAP.get(proxyInfo);
    }

    public static CloseableHttpAsyncClient getHttpAsyncClient(HTTPConfig httpConfig) {
        // 不使用代理的情况，返回单例的CloseableHttpAsyncClient
        if (!httpConfig.getProxyEnabled()) {
            // Async counterpart of the shared blocking client, returned when the proxy is off.
            return HttpAsyncClientHolder.HTTP_ASYNC_CLIENT;
        }

        // 使用代理的情况，返回缓存中代理信息对应的CloseableHttpAsyncClient
        String proxyInfo = getProxyInfo(httpConfig);

        if (!HTTP_ASYNC_CLIENT_WITH_PROXY_MAP.containsKey(proxyInfo)) {
            synchronized (HttpUtil.class) {
                // Same double-checked pattern as the blocking map, sharing the same class lock.
                if (!HTTP_ASYNC_CLIENT_WITH_PROXY_MAP.containsKey(proxyInfo)) {
                    HTTP_ASYNC_CLIENT_WITH_PROXY_MAP.put(proxyInfo, getHttpAsyncClientWithProxy(httpConfig));
                }
            }
        }
        return HTTP_ASYNC_CLIENT_WITH_PROXY_MAP.get(proxyInfo);
    }

    /**
     * The JVM initializes this holder on the first read of HTTP_CLIENT, so the shared client is
     * built once, lazily and thread-safely, without explicit locking.
     */
    private static class HttpClientHolder {
        private static final CloseableHttpClient HTTP_CLIENT = HttpUtil
            .getHttpClientBuilder(HttpUtil.getHttpClientConnectionManager()).build();
    }

    /**
     * Same lazy-holder pattern for the shared async client and its own NIO pool.
     */
    private static class HttpAsyncClientHolder {
        private static final CloseableHttpAsyncClient HTTP_ASYNC_CLIENT = HttpUtil
            .getAsyncHttpClientBuilder(HttpUtil.getNHttpClientConnectionManager()).build();
    }

    /**
     * Builds the cache key and also checks that a proxy URL exists: a blank URL logs and throws.
     * If the user or password is blank, the key is the URL alone; otherwise it is a union key of
     * all three values.
     */
    private static String getProxyInfo(HTTPConfig httpConfig) {
        String proxyUri = ConfigLoadUtil.getStringConf(httpConfig.getProxyUrl(), "sdk.proxy.url");
        if (StringUtils.isBlank(proxyUri)) {
            log.error("Fail to initialize HttpProxyClient, please set {} first", EnvName.PROXY_URL);
            throw new PanguDevSDKException("Fail to initialize HttpProxyClient due to lack of proxy url");
        }

        String proxyUser = ConfigLoadUtil.getStringConf(httpConfig.getProxyUser(), EnvName.PROXY_USER);
        String proxyPasswd = ConfigLoadUtil.getStringConf(httpConfig.getProxyPassword(), EnvName.PROXY_PASSWORD);
        if (StringUtils.isBlank(proxyUser) || StringUtils.isBlank(proxyPasswd)) {
            return proxyUri;
        }

        return SecurityUtil.getUnionKey(proxyUri, proxyUser, proxyPasswd);
    }

    /**
     * 创建可连接代理服务器的CloseableHttpClient
     *
     * @return CloseableHttpClient
     */
    private static CloseableHttpClient getHttpClientWithProxy(HTTPConfig httpConfig) {
        // 取代理信息
        HttpHost proxy = getProxyHttpHost(httpConfig);

        // A fresh connection manager is built here, so proxied clients never share a pool with
        // each other or with the non-proxy client.
        return getHttpClientBuilder(getHttpClientConnectionManager()).setDefaultCredentialsProvider(
            getProxyCredentialsProvider(
            httpConfig, proxy)).setProxy(proxy).build();
    }

    /**
     * 创建可连接代理服务器的CloseableHttpAsyncClient
     *
     * @return CloseableHttpAsyncClient
     */
    private static CloseableHttpAsyncClient getHttpAsyncClientWithProxy(HTTPConfig httpConfig) {
        // 取代理信息
        HttpHost proxy = getProxyHttpHost(httpConfig);

        // Mirrors the blocking version, with a fresh NIO connection manager per proxied async
        // client.
        return getAsyncHttpClientBuilder(getNHttpClientConnectionManager()).setDefaultCredentialsProvider(
            getProxyCredentialsProvider(httpConfig, proxy)).setProxy(proxy).build();
    }

    private static HttpHost getProxyHttpHost(HTTPConfig httpConfig) {
        // Parses the same proxy URL setting that getProxyInfo validated.
        URI proxyUri = CommonUtil.parseUri(ConfigLoadUtil.getStringConf(httpConfig.getProxyUrl(),
            "sdk.proxy.url"));
        // If parsing yields null, host stays null and the blank check below throws.
        String proxyHost = proxyUri == null ? null : proxyUri.getHost();
        // URI.getPort returns -1 when the URL has no port, and HttpHost then treats the port as
        // unspecified.
        Integer proxyPort = proxyUri == null ? null : proxyUri.getPort();

        if (StringUtils.isBlank(proxyHost)) {
            log.error("Fail to initialize HttpProxyClient, please set {} first", EnvName.PROXY_URL);
            throw new PanguDevSDKException("Fail to initialize HttpProxyClient due to lack of proxy url");
        }

        // This two-argument HttpHost constructor defaults the scheme to http, so the URL's scheme
        // is not carried over to the proxy host.
        return new HttpHost(proxyHost, proxyPort);
    }

    /**
     * Checks only for null, so empty strings still register credentials, whereas getProxyInfo
     * treats blank values as absent. If either value is null, the provider is returned empty.
     */
    private static CredentialsProvider getProxyCredentialsProvider(HTTPConfig httpConfig, HttpHost proxy) {
        // 生成代理认证信息
        String proxyUser = ConfigLoadUtil.getStringConf(httpConfig.getProxyUser(), EnvName.PROXY_USER);
        String proxyPasswd = ConfigLoadUtil.getStringConf(httpConfig.getProxyPassword(), EnvName.PROXY_PASSWORD);
        CredentialsProvider provider = new BasicCredentialsProvider();
        if (proxyUser != null && proxyPasswd != null) {
            // AuthScope(proxy) limits these credentials to the proxy's host and port.
            provider.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(proxyUser, proxyPasswd));
        }

        return provider;
    }

    /**
     * @param httpClient httpclient
     * @param httpRequest request
     * @return response body
     */
    public static String getResponseStr(CloseableHttpClient httpClient, HttpRequestBase httpRequest) {
        CloseableHttpResponse response;
        try {
            // Transport-level IOExceptions are logged and rethrown as the SDK's unchecked
            // exception.
            response = httpClient.execute(httpRequest);
        } catch (IOException e) {
            log.error("Http request failed: {}", e.getMessage());
            throw new PanguDevSDKException("Http request failed", e);
        }
        String responseStr;
        try {
            // The body is read before the status check so the error path can log and report it.
            // A response with no body, such as 204 No Content, gives an empty string.
            responseStr = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
        } catch (ParseException | IOException e) {
            log.error("Converts entity to string failed: {}", e.getMessage());
            throw new PanguDevSDKException("Converts entity to string failed", e);
        }
        // Success means any three-digit code starting with 2; other codes throw after logging
        // status, reason and full body.
        if (!is2xxSuccessful(response.getStatusLine().getStatusCode())) {
            log.error("Http request failed. Response code: {}, reason: {}, body: {}",
                response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase(), responseStr);
            // Truncates long bodies: a 500-character error body puts only its first 200 characters
            // into the message, while the log line above still carries the whole body.
            throw new PanguDevSDKException("Http request failed: " + (responseStr.length() > MAX_LENGTH_OF_RESPONSE_STRING ? responseStr.substring(0, MAX_LENGTH_OF_RESPONSE_STRING) : responseStr));
        }
        return responseStr;
    }

    /**
     * Shared request defaults for blocking clients; STANDARD_STRICT applies strict RFC 6265 cookie
     * parsing.
     */
    private static HttpClientBuilder getHttpClientBuilder(PoolingHttpClientConnectionManager connManager) {
        return HttpClients.custom().setConnectionManager(connManager)
            .setDefaultRequestConfig(RequestConfig.custom()
                .setConnectTimeout(MAX_CONNECTION_TIME_MILLIS)
                .setSocketTimeout(MAX_SOCKET_WAIT_TIME_MILLIS)
                .setConnectionRequestTimeout(MAX_GET_CONNECTION_FROM_POOL_MILLIS)
                .setCookieSpec(CookieSpecs.STANDARD_STRICT)
                .build());
    }

    /**
     * Creates a new pool on every call; callers rely on the holder and the proxy map to avoid
     * creating more pools than needed.
     */
    private static PoolingHttpClientConnectionManager getHttpClientConnectionManager() {
        try {
            // 使用系统默认信任库校验服务端证书
            SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial((KeyStore) null, null)
                .build();
            Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.INSTANCE)
                .register("https", new SSLConnectionSocketFactory(
                    sslContext, new String[]{"TLSv1.2"}, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier()))
                .build();
            PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(
                registry);
            // TCP_NODELAY turns off Nagle's algorithm, so small requests are sent without delay.
            connManager.setDefaultSocketConfig(SocketConfig.custom().setTcpNoDelay(true).build());
            // Malformed or unmappable bytes are dropped instead of raising an error, and UTF-8 is
            // the connection charset.
            connManager.setDefaultConnectionConfig(ConnectionConfig.custom()
                .setMalformedInputAction(CodingErrorAction.IGNORE)
                .setUnmappableInputAction(CodingErrorAction.IGNORE)
                .setCharset(Consts.UTF_8)
                .build());
            connManager.setMaxTotal(MAX_POOL_CONNECTION_NUMBER);

            // At most 200 connections in total and 100 per route, so a single host can use at most
            // half the pool.
            connManager.setDefaultMaxPerRoute(MAX_PER_ROUTE_CONNECTION_NUMBER);
            return connManager;
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            log.error("init http pool failed: {}", e.getMessage());
            throw new PanguDevSDKException("init http pool failed", e);
        }
    }

    private static HttpAsyncClientBuilder getAsyncHttpClientBuilder(PoolingNHttpClientConnectionManager conManager) {
        // Same timeouts and cookie policy as the blocking builder, so both client kinds behave
        // alike.
        return HttpAsyncClients.custom().setConnectionManager(conManager)
            .setDefaultRequestConfig(RequestConfig.custom()
                .setConnectTimeout(MAX_CONNECTION_TIME_MILLIS)
                .setSocketTimeout(MAX_SOCKET_WAIT_TIME_MILLIS)
                .setConnectionRequestTimeout(MAX_GET_CONNECTION_FROM_POOL_MILLIS)
                .setCookieSpec(CookieSpecs.STANDARD_STRICT)
                .build());
    }

    private static PoolingNHttpClientConnectionManager getNHttpClientConnectionManager() {
        try {

            // One I/O dispatcher thread per available processor, with SO_KEEPALIVE on each socket.
            IOReactorConfig ioReactorConfig = IOReactorConfig.custom().setIoThreadCount(
                Runtime.getRuntime().availableProcessors()).setSoKeepAlive(true).build();
            // Can throw IOReactorException, which the catch below wraps together with the SSL
            // setup errors.
            ConnectingIOReactor ioReactor = new DefaultConnectingIOReactor(ioReactorConfig);
            // 使用系统默认信任库校验服务端证书
            SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial((KeyStore) null, null)
                .build();
            // Plain http uses no session strategy; https gets the same TLSv1.2-only settings and
            // hostname check as the blocking registry.
            Registry<SchemeIOSessionStrategy> registry = RegistryBuilder.<SchemeIOSessionStrategy>create()
                .register("http", NoopIOSessionStrategy.INSTANCE)
                .register("https", new SSLIOSessionStrategy(
                    sslContext, new String[]{"TLSv1.2"}, null, SSLIOSessionStrategy.getDefaultHostnameVerifier()))
                .build();
            PoolingNHttpClientConnectionManager connManager
                = new PoolingNHttpClientConnectionManager(ioReactor, registry);
            connManager.setMaxTotal(MAX_POOL_CONNECTION_NUMBER);
            connManager.setDefaultMaxPerRoute(MAX_PER_ROUTE_CONNECTION_NUMBER);
            return connManager;
        } catch (NoSuchAlgorithmException | KeyStoreException | IOReactorException | KeyManagementException e) {
            log.info("Create PoolingNHttpClientConnectionManager failed!");
            // Every checked setup failure is rethrown as the unchecked PanguDevSDKException with
            // its cause attached.
            throw new PanguDevSDKException("Create PoolingNHttpClientConnectionManager failed!", e);
        }
    }

    /**
     * Whether it's successful result, which status code is from 200 to 299
     *
     * @param statusCode request status code
     * @return result is successful
     */
    public static boolean is2xxSuccessful(int statusCode) {
        // Compares the decimal text rather than a numeric range. For 204, "204" has 3 characters
        // and starts with "2", so it gives true. For 2000 (four characters), 20 or -200 ("-200")
        // it gives false.
        return String.valueOf(statusCode).length() == HUNDRED_DIGITS && String.valueOf(statusCode).startsWith("2");
    }

}
