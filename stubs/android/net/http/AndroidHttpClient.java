/*
 * Stand-in for android.net.http.AndroidHttpClient, Android's own client, which is gone from the
 * SDK and not served on Maven Central. Only the members the app calls; the work is handed on to
 * Apache HttpClient 4.5 (org.apache.httpcomponents:httpclient).
 */
package android.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient {
    private static final int TIMEOUT_MS = 60 * 1000;

    private final CloseableHttpClient client;

    private AndroidHttpClient(String userAgent) {
        // The connection manager is given here so that HttpClient does not build its default
        // SSLConnectionSocketFactory: the Android framework keeps older org.apache.http.conn.ssl
        // classes that shadow HttpClient's and lack the fields that factory reads.
        PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsSocketFactory())
                        .build());
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(TIMEOUT_MS)
                .setSocketTimeout(TIMEOUT_MS)
                .build();
        client = HttpClients.custom()
                .setUserAgent(userAgent)
                .setConnectionManager(connections)
                .setDefaultRequestConfig(config)
                .build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    /** TLS over the platform's default SSLSocketFactory, host names checked by HttpClient. */
    private static final class TlsSocketFactory extends PlainConnectionSocketFactory
            implements LayeredConnectionSocketFactory {
        private final DefaultHostnameVerifier verifier = new DefaultHostnameVerifier();

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                HttpContext context) throws IOException {
            Socket plain = super.connectSocket(connectTimeout, socket, host, remoteAddress,
                    localAddress, context);
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port,
                HttpContext context) throws IOException {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, target, port, true);
            ssl.startHandshake();
            if (!verifier.verify(target, ssl.getSession())) {
                ssl.close();
                throw new SSLPeerUnverifiedException("Certificate does not match host " + target);
            }
            return ssl;
        }
    }
}
