/*
 * Fetches remote resources over HTTP or HTTPS. RouteUrl can rewrite every request URL to pass
 * through one server named by a system property. HttpGetBitmap and HttpGetBytes each build a fresh
 * client from GetHttpClient, send a GET to the routed URL, and log and return null on any
 * exception. GetHttpClient serves port 80 with plain sockets and port 443 with a
 * RazerSocketFactory built over an empty key store.
 */
package com.tallavik.synapsesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tallavik.synapsesdk.cop.RazerSocketFactory;

import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Utilities class.
 */
public class Utilities
{
    /**
     * Maps a URL to ${nabu.server}/<host><path and query> when the system property
     * nabu.server is set, so every request can be pointed at one server; unset, the URL stands as written.
     */
    public static String RouteUrl(String url)
    {
        String server = System.getProperty("nabu.server");
        // An unset or empty property, or a null URL, leaves the URL unchanged.
        if (server == null || server.isEmpty() || url == null)
            return url;
        URI uri = URI.create(url);
        return server + "/" + uri.getRawAuthority() + (uri.getRawPath() == null ? "" : uri.getRawPath())
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }

    /**
     * Http get with cop support.
     */
    public static Bitmap HttpGetBitmap(String url)
    {
        Bitmap bitmap = null;
        try
        {
            HttpGet request = new HttpGet(RouteUrl(url));

            HttpClient client = GetHttpClient();

            HttpResponse response = client.execute(request);

            // Buffering reads the whole body into memory before it is decoded.
            BufferedHttpEntity bufEntity = new BufferedHttpEntity(response.getEntity());

            // decodeStream returns null when the bytes are not a decodable image, so the caller
            // sees this the same way as a failed request.
            bitmap = BitmapFactory.decodeStream(bufEntity.getContent());
        }
        catch (Exception e)
        {
            Log.e("Utilities", "HttpGetBitmap failed", e);
        }

        return bitmap;
    }

    /**
    * Http get as byte array with cop support.
    */
    public static byte[] HttpGetBytes(String url)
    {
        byte[] bytes = null;
        try
        {
            HttpGet request = new HttpGet(RouteUrl(url));

            HttpClient client = GetHttpClient();

            HttpResponse response = client.execute(request);

            // Only a 200 response yields bytes, and any other status returns null without logging.
            if (response.getStatusLine().getStatusCode() == 200)
                bytes = EntityUtils.toByteArray(response.getEntity());
        }
        catch (Exception e)
        {
            Log.e("Utilities", "HttpGetBytes failed", e);
        }

        return bytes;
    }

    public static HttpClient GetHttpClient() throws NoSuchAlgorithmException,
            KeyManagementException, UnrecoverableKeyException,
            KeyStoreException, CertificateException, IOException {
        HttpParams params = new BasicHttpParams();
        // Connecting may take up to 5 seconds, and each socket read may wait up to 30 seconds.
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        HttpConnectionParams.setSoTimeout(params, 30000);

        // Empty key store handed to the Razer socket factory.
        KeyStore trustStore = KeyStore.getInstance(KeyStore
                .getDefaultType());
        // Loading with a null stream initializes an empty store, and a KeyStore must be loaded
        // before it is used.
        trustStore.load(null, null);

        SSLSocketFactory sf = new RazerSocketFactory(
                trustStore);
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        registry.register(new Scheme("https", sf, 443));

        // The thread-safe manager lets one client serve concurrent requests.
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
                registry);

        return new DefaultHttpClient(ccm, params);
    }
}
