/*
 * Static HTTP helpers over Apache HttpClient. Plain http requests share one pooled client built at
 * class load, while https requests build a fresh client each call and close it afterwards. httpGet
 * and httpPost add a CS-ClientAddr header, apply the optional timeouts and treat any status of 300
 * or above as failure. They read the body with readStream, which drains the stream through copy.
 * get, httpGetWithTimeout, post and httpPostJson are fixed-argument shortcuts to those two.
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
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.util.Map;

import lombok.SneakyThrows;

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

public class HttpUtil {

    private static HttpClient httpClient = null;

    private static String clientAddress;

    static {
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
        // The pool allows at most 128 connections in total and 10 per route.
        manager.setMaxTotal(128);
        manager.setDefaultMaxPerRoute(10);
        httpClient = HttpClients.custom().setConnectionManager(manager).build();
        
        try{
            clientAddress = NetUtil.getLocalAddress();
        }catch (Exception e) {
            clientAddress = "0.0.0.0";
        }
    }

    @SneakyThrows
    public static String readStream(InputStream in, String decoding) {
        // A null decoding uses the platform default charset. An unknown charset name throws
        // UnsupportedEncodingException, which SneakyThrows rethrows without declaring it.
        return null == decoding ? readAll(new InputStreamReader(in)) : readAll(new InputStreamReader(in, decoding));
    }

    /**
     * Reads to end of stream into memory and leaves the reader open.
     */
    public static String readAll(Reader read) {
        CharArrayWriter caw = new CharArrayWriter();
        copy(read, caw);
        return caw.toString();
    }

    @SneakyThrows
    public static long copy(Reader read, Writer write) {
        char[] buffer = new char[1024 * 4];
        long count = 0;
        int n = 0;

        // read returns -1 at end of stream, which ends the loop; count totals the chars copied.
        while (0 <= (n = read.read(buffer))) {
            write.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    private static CloseableHttpClient createHttpsClient() throws GeneralSecurityException {
        // Uses the library's default SSL socket factory and no custom trust settings.
        SSLConnectionSocketFactory sslsf = SSLConnectionSocketFactory.getSocketFactory();
        return HttpClients.custom().setSSLSocketFactory(sslsf).build();
    }

    @SneakyThrows
    public static String httpGet(String url, String encoding, Integer connectTimeout, Integer readTimeout) {
        HttpClient client = null;
        HttpGet httpGet = new HttpGet(url);
        String responseBody = "";
        
        try {
            httpGet.addHeader("CS-ClientAddr", clientAddress);
            RequestConfig.Builder builder = RequestConfig.custom();
            // A null argument leaves that timeout unset in the request config.
            if (connectTimeout != null) {
                builder.setConnectTimeout(connectTimeout);
            }
            if (readTimeout != null) {
                builder.setSocketTimeout(readTimeout);
            }

            httpGet.setConfig(builder.build());

            HttpResponse response = null;

            if (url.startsWith("https")) {
                // 每次新建一个连接
                client = createHttpsClient();
                response = client.execute(httpGet);
            } else {
                // 采用公用连接池
                client = httpClient;
                response = client.execute(httpGet);
            }

            // A 404 becomes TxcException with HttpDataNotExistError, so callers can tell missing
            // data apart from other failures. Any other status of 300 or more, redirects included,
            // throws a RuntimeException carrying the code.
            if (response.getStatusLine().getStatusCode() == 404) {
                throw new TxcException(TxcErrCode.HttpDataNotExistError);
            } else if (response.getStatusLine().getStatusCode() >= 300) {
                throw new RuntimeException("http get failed:" + response.getStatusLine().getStatusCode());
            }
            // The body is fully read before finally releases the connection.
            return readStream(response.getEntity().getContent(), encoding);
        } finally {
            // Releasing returns a pooled connection to the pool. The per-call https client is also
            // closed so its resources do not linger.
            httpGet.releaseConnection();
            if (url.startsWith("https") && client != null && client instanceof CloseableHttpClient) {
                ((CloseableHttpClient) client).close();
            }
        }
    }

    @SneakyThrows
    public static String httpPost(String url, Map<String, String> headers, String date, String type, String encoding,
            Integer connectTimeout, Integer readTimeout) {
        HttpClient client = null;
        HttpPost httpPost = new HttpPost(url);
        String responseBody = "";
        
        try {
            httpPost.addHeader("CS-ClientAddr", clientAddress);
            if (headers != null) {
                for (String key : headers.keySet()) {
                    httpPost.addHeader(key, headers.get(key));
                }
            }

            // A body is attached only when non-blank, sent with type as the MIME type and encoding
            // as the charset.
            if (StringUtils.isNotBlank(date)) {
                httpPost.setEntity(new StringEntity(date, ContentType.create(type, encoding)));
            }

            RequestConfig.Builder builder = RequestConfig.custom();
            if (connectTimeout != null) {
                builder.setConnectTimeout(connectTimeout);
            }
            if (readTimeout != null) {
                builder.setSocketTimeout(readTimeout);
            }
            httpPost.setConfig(builder.build());

            HttpResponse response = null;

            if (url.startsWith("https")) {
                // 每次新建一个连接
                client = createHttpsClient();
                response = client.execute(httpPost);
            } else {
                // 采用公用连接池
                client = httpClient;
                response = client.execute(httpPost);
            }

            // Unlike httpGet, a 404 is not singled out: any status of 300 or more throws with its
            // code and reason phrase.
            if (response.getStatusLine().getStatusCode() >= 300) {
                throw new RuntimeException(String.format("http post failed:%d %s", response.getStatusLine()
                        .getStatusCode(), response.getStatusLine().getReasonPhrase()));
            }
            return readStream(response.getEntity().getContent(), encoding);
        } finally {
            httpPost.releaseConnection();
            if (url.startsWith("https") && client != null && client instanceof CloseableHttpClient) {
                ((CloseableHttpClient) client).close();
            }
        }
    }

    public static String httpGetWithTimeout(String url, int timeout) {
        // The caller's value is the connect timeout; the read timeout is fixed at 60000 ms and the
        // charset at UTF-8.
        return httpGet(url, "UTF-8", timeout, 60000);
    }

    /**
     * GET with the given connect timeout in ms (read timeout 60 s); a 404 throws TxcException with
     * HttpDataNotExistError.
     */
    public static String get(String url, int timeout) {
        return httpGetWithTimeout(url, timeout);
    }

    /**
     * POST of a JSON body with the given headers; network failures come out as IOException.
     */
    public static String post(String url, Map<String, String> headers, String content) throws IOException {
        return httpPostJson(url, headers, content);
    }

    /**
     * 调用http接口
     */
    public static String httpPostJson(String url, Map<String, String> headers, String content) {
        String ret = null;
        // Connect timeout 10000 ms, read timeout 60000 ms, content type "json" with UTF-8.
        ret = httpPost(url, headers, content, "json", "UTF-8", 10000, 60000);
        return ret;
    }
}
