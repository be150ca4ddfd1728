/*
 * Blocking HTTP GET and POST helpers over Apache HttpClient that return the response body as a
 * string. URLs not starting with https share one pooled client built in the static block, while
 * https URLs get a fresh client per call that is closed afterwards. Each request carries the local
 * address in a CS-ClientAddr header, applies optional connect and socket timeouts, and turns
 * status 300 or above into an exception. Failures, checked or not, leave through rethrow
 * unchanged, so callers can receive IOException without any throws clause.
 */
package com.taobao.txc.common.util.helper;

import com.taobao.txc.common.NetUtil;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;

import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.config.RequestConfig.Builder;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;

public class HttpUtils {

    /**
     * Shared by every non-https request; its pool allows 128 connections in total and 10 per
     * route.
     */
    private static HttpClient defaultClient = null;

    private static String localIp;

    static {
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(128);
        cm.setDefaultMaxPerRoute(10);
        defaultClient = HttpClients.custom().setConnectionManager(cm).build();

        try {
            localIp = NetUtil.getLocalAddress();
        } catch (Exception e) {
            localIp = "0.0.0.0";
        }
    }

    public static String readStream(InputStream _in, String charset) {
        try {
            // A null charset decodes with the platform default; any failure leaves unchanged
            // through rethrow.
            return null == charset ? readString(new InputStreamReader(_in)) :
                    readString(new InputStreamReader(_in, charset));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static String readString(Reader reader) {
        CharArrayWriter buffer = new CharArrayWriter();
        // Reads the reader to its end; it is not closed here, so the caller owns it.
        HttpUtils.copy(reader, buffer);
        return buffer.toString();
    }

    public static long copy(Reader reader, Writer writer) {
        try {
            char[] buffer = new char[4096];
            long count = 0;
            int read = 0;
            // Loops 4096 characters at a time until read returns -1; the return value is the total
            // number of characters copied.
            while ((read = reader.read(buffer)) >= 0) {
                writer.write(buffer, 0, read);
                count += read;
            }
            return count;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static CloseableHttpClient createSslClient() {
        try {
            SSLContext sslCtx = null;
            try {
                // No key or trust material is added to the builder; a new client is built per
                // https call and the caller must close it.
                sslCtx = new SSLContextBuilder().build();
                SSLConnectionSocketFactory factory = new SSLConnectionSocketFactory(sslCtx);
                return HttpClients.custom().setSSLSocketFactory(factory).build();
            } catch (GeneralSecurityException e) {
                throw e;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Null timeouts leave HttpClient's request defaults. A 404 is turned into a TxcException with
     * HttpDataNotExistError before the general status rule, so 404 and 500 give different
     * exceptions while 200 returns the body decoded with charset.
     */
    public static String httpGet(String url, String charset, Integer connectTimeout, Integer socketTimeout) {
        try {
            HttpClient client = null;
            HttpGet get = new HttpGet(url);
            String result = "";
            try {
                get.addHeader("CS-ClientAddr", localIp);
                Builder builder = RequestConfig.custom();
                if (connectTimeout != null) {
                    builder.setConnectTimeout(connectTimeout);
                }
                if (socketTimeout != null) {
                    builder.setSocketTimeout(socketTimeout);
                }
                get.setConfig(builder.build());
                HttpResponse response = null;
                // Only a URL starting with lowercase "https" gets the per-call SSL client;
                // everything else uses the shared pool.
                if (url.startsWith("https")) {
                    client = createSslClient();
                    response = client.execute(get);
                } else {
                    client = defaultClient;
                    response = client.execute(get);
                }
                if (response.getStatusLine().getStatusCode() == 404) {
                    throw new TxcException(TxcErrCode.HttpDataNotExistError);
                }
                if (response.getStatusLine().getStatusCode() >= 300) {
                    throw new RuntimeException("http get failed:" + response.getStatusLine().getStatusCode());
                }
                // The body is read fully before finally runs, so releasing the connection cannot
                // cut it short.
                return HttpUtils.readStream(response.getEntity().getContent(), charset);
            } finally {
                // releaseConnection returns the connection to the pool; only the per-call https
                // client is closed, never the shared one.
                get.releaseConnection();
                if (url.startsWith("https") && client != null && client instanceof CloseableHttpClient) {
                    ((CloseableHttpClient) client).close();
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Same flow as httpGet, but every status of 300 or above, 404 included, becomes a
     * RuntimeException carrying the code and reason phrase.
     */
    public static String httpPost(String url, Map<String, String> headers, String content, String reqType,
            String charset, Integer connectTimeout, Integer socketTimeout) {
        try {
            HttpClient client = null;
            HttpPost post = new HttpPost(url);
            String result = "";
            try {
                post.addHeader("CS-ClientAddr", localIp);
                if (headers != null) {
                    for (String k : headers.keySet()) {
                        // addHeader appends, so a caller header named CS-ClientAddr adds a second
                        // value instead of replacing the local address.
                        post.addHeader(k, headers.get(k));
                    }
                }
                // A null, empty or whitespace-only body sends no entity; otherwise reqType and
                // charset form the content type, e.g. "json" and "UTF-8" give "json;
                // charset=UTF-8".
                if (StringUtils.isNotBlank(content)) {
                    post.setEntity(new StringEntity(content, ContentType.create(reqType, charset)));
                }
                Builder builder = RequestConfig.custom();
                if (connectTimeout != null) {
                    builder.setConnectTimeout(connectTimeout);
                }
                if (socketTimeout != null) {
                    builder.setSocketTimeout(socketTimeout);
                }
                post.setConfig(builder.build());
                HttpResponse response = null;

                if (url.startsWith("https")) {
                    client = createSslClient();
                    response = client.execute(post);
                } else {
                    client = defaultClient;
                    response = client.execute(post);
                }
                if (response.getStatusLine().getStatusCode() >= 300) {
                    throw new RuntimeException(String.format("http post failed:%d %s",
                            response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase()));
                }
                return HttpUtils.readStream(response.getEntity().getContent(), charset);
            } finally {
                post.releaseConnection();
                if (url.startsWith("https") && client != null && client instanceof CloseableHttpClient) {
                    ((CloseableHttpClient) client).close();
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static String httpGet(String url, int timeout) {
        // timeout is the connect timeout in milliseconds; the socket timeout is fixed at 60
        // seconds and decoding uses UTF-8.
        return httpGet(url, "UTF-8", timeout, 60000);
    }

    public static String httpPost(String url, Map<String, String> headers, String content) {
        // Connects within 10 seconds, waits up to 60 seconds for data and sends the body as "json"
        // in UTF-8.
        return httpPost(url, headers, content, "json", "UTF-8", 10000, 60000);
    }

    // throws any throwable unchanged without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // T is inferred as an unchecked type at each call site, so the erased cast lets t be
        // thrown as is; the RuntimeException return type lets callers write throw rethrow(t),
        // which ends the path for the compiler.
        throw (T) t;
    }
}
