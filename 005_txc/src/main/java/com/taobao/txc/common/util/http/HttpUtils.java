/*
 * Static HTTP helpers built on Apache HttpClient. Plain http calls share one pooled client created
 * at class load, while each https call builds its own SSL client and closes it afterwards. Every
 * request carries a CS-ClientAddr header with the local address, takes optional connect and socket
 * timeouts, and has its whole response body read into a String through readStream. A status of 300
 * or higher throws, and a GET that returns 404 raises a TxcException instead. Checked IOExceptions
 * and security exceptions are rethrown unchanged through sneakyThrow.
 */
package com.taobao.txc.common.util.http;

import com.taobao.txc.common.NetUtil;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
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

    private static HttpClient httpClient = null;

    private static String localAddress;

    static {
        // 应用PoolingClientConnectionManager管理连接
        PoolingHttpClientConnectionManager poolConnMgr = new PoolingHttpClientConnectionManager();
        // At most 128 pooled connections in total and 10 per host route for the shared client.
        poolConnMgr.setMaxTotal(128);
        poolConnMgr.setDefaultMaxPerRoute(10);
        httpClient = HttpClients.custom().setConnectionManager(poolConnMgr).build();

        try {
            localAddress = NetUtil.getLocalAddress();
        } catch (Exception e) {
            localAddress = "0.0.0.0";
        }
    }

    public static String readStream(InputStream in, String encoding) {
        try {
            // A null encoding reads with the platform default charset.
            return null == encoding ? readAll(new InputStreamReader(in)) : readAll(new InputStreamReader(in, encoding));
        } catch (UnsupportedEncodingException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads until the reader reports end of input; the reader is not closed here.
     */
    public static String readAll(Reader reader) {
        CharArrayWriter out = new CharArrayWriter();
        copy(reader, out);
        return out.toString();
    }

    /**
     * Copies in 4096-char chunks and returns the number of chars written; 10000 chars take reads
     * of 4096, 4096 and 1808, then -1 stops the loop with a count of 10000.
     */
    public static long copy(Reader in, Writer out) {
        try {
            int BUFFER_SIZE = 1024 * 4;
            char[] buffer = new char[BUFFER_SIZE];
            long count = 0;
            int n = 0;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                count += n;
            }
            return count;
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    private static CloseableHttpClient createSslClient() {
        SSLContext sslContext;
        try {
            // Built with no key or trust material added.
            sslContext = new SSLContextBuilder().build();
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext);
            return HttpClients.custom().setSSLSocketFactory(sslsf).build();
        } catch (GeneralSecurityException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * @param sockettimeout 建议设置60s
     */
    public static String get(String url, String encoding, Integer connecttimeout, Integer sockettimeout) {
        try {
            HttpClient httpclient1 = null;
            HttpGet httpGet = new HttpGet(url);
            String retn = "";
            try {
                httpGet.addHeader("CS-ClientAddr", localAddress);
                RequestConfig.Builder builder = RequestConfig.custom();
                if (connecttimeout != null) {
                    builder.setConnectTimeout(connecttimeout);
                }
                if (sockettimeout != null) {
                    builder.setSocketTimeout(sockettimeout);
                }

                httpGet.setConfig(builder.build());

                HttpResponse httpresponse = null;
                // The scheme test is a case-sensitive prefix match on "https"; anything else goes
                // through the shared pooled client.
                if (url.startsWith("https")) {
                    httpclient1 = createSslClient();
                    httpresponse = httpclient1.execute(httpGet);
                } else {
                    httpclient1 = httpClient;
                    httpresponse = httpclient1.execute(httpGet);
                }

                // A 404 is reported with its own error code, and other statuses of 300 or higher
                // become a RuntimeException carrying the status.
                if (httpresponse.getStatusLine().getStatusCode() == 404) {
                    throw new TxcException(TxcErrCode.HttpDataNotExistError);
                } else if (httpresponse.getStatusLine().getStatusCode() >= 300) {
                    throw new RuntimeException("http get failed:" + httpresponse.getStatusLine().getStatusCode());
                }
                // The body is fully read before the finally block releases the connection.
                retn = readStream(httpresponse.getEntity().getContent(), encoding);
            } finally {
                // Returns the connection to its manager even when the status check threw.
                httpGet.releaseConnection();
                // Only the per-call SSL client is closed; the shared pooled client stays open for
                // later calls.
                if (url.startsWith("https") && httpclient1 != null && httpclient1 instanceof CloseableHttpClient) {
                    ((CloseableHttpClient) httpclient1).close();
                }
            }
            return retn;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static String post(String ctl, Map<String, String> argMap, String message, String shortType, String encoding,
                              Integer connecttimeout, Integer sockettimeout) {
        try {
            // This local shadows the static shared client, which is why the shared one is reached
            // as HttpUtils.httpClient below.
            HttpClient httpClient = null;
            HttpPost httpPost = new HttpPost(ctl);
            String retn = "";
            try {
                httpPost.addHeader("CS-ClientAddr", localAddress);
                if (argMap != null) {
                    for (String key : argMap.keySet()) {
                        // Each map entry becomes a request header.
                        httpPost.addHeader(key, argMap.get(key));
                    }
                }

                if (StringUtils.isNotBlank(message)) {
                    // A body is attached only when the message is not blank, with its content type
                    // built from shortType and encoding.
                    httpPost.setEntity(new StringEntity(message, ContentType.create(shortType, encoding)));
                }

                RequestConfig.Builder builder = RequestConfig.custom();
                if (connecttimeout != null) {
                    builder.setConnectTimeout(connecttimeout);
                }
                if (sockettimeout != null) {
                    builder.setSocketTimeout(sockettimeout);
                }

                httpPost.setConfig(builder.build());

                HttpResponse httpresponse = null;
                if (ctl.startsWith("https")) {
                    httpClient = createSslClient();
                    httpresponse = httpClient.execute(httpPost);
                } else {
                    httpClient = HttpUtils.httpClient;
                    httpresponse = httpClient.execute(httpPost);
                }

                // Unlike get, a 404 is not treated separately here.
                if (httpresponse.getStatusLine().getStatusCode() >= 300) {
                    throw new RuntimeException("http post failed:" + httpresponse.getStatusLine().getStatusCode());
                }

                retn = readStream(httpresponse.getEntity().getContent(), encoding);
            } finally {
                httpPost.releaseConnection();
                if (ctl.startsWith("https") && httpClient != null && httpClient instanceof CloseableHttpClient) {
                    ((CloseableHttpClient) httpClient).close();
                }
            }
            return retn;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }


    public static String get(String url, int timeout) {
        // Uses timeout as the connect timeout, a 60 s socket timeout and UTF-8.
        return get(url, "UTF-8", timeout, 60 * 1000);
    }


    public static String post(String url, Map<String, String> params, String body) {
        // Sends the body as content type "json" in UTF-8, with a 10 s connect timeout and a 60 s
        // socket timeout.
        return post(url, params, body, "json", "UTF-8", 10000, 60 * 1000);
    }

    // rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown as is, and the
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
