/*
 * Sends signed HTTP requests to a JSON API through the Apache HttpClient. Each URL has its
 * EXPIRE_TIMESTAMP placeholder filled in, then the verb, host, path and query are signed with
 * HMAC-SHA1 under App.SecretKey, and the Base64 digest, escaped by urlencode, is appended as a
 * signature query parameter. The four call*WS entry points go through callService, which runs the
 * request on a new thread and reports status and body through a ServiceCallback. UploadImageTask
 * makes the same signed POST but blocks and returns a parsed UploadImageResponse. Both paths build
 * their client with getNewHttpClient and add a user-id header while App.User is set.
 */
package com.calmeren.services;

import android.util.Base64;

import com.calmeren.adamlite.Apps.App;

import com.calmeren.models.Response.UploadImageResponse;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Warnings are suppressed because the class is built on the Apache HttpClient API, which Android
 * deprecates.
 */
@SuppressWarnings("deprecation")
public class WebService {

    /**
     * Lowercase hex digits indexed by a 4-bit nibble value, read by bytesToHex.
     */
    static final private char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * JCA algorithm name used for both the key spec and Mac.getInstance, so the two always agree.
     */
    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";


    /**
     * Returns at once; data, when non-null, is sent as a UTF-8 JSON body, and the result reaches
     * callback on a background thread.
     */
    public static void callPostWS(String apiURL, String data, ServiceCallback callback) {
        callService(apiURL, data, callback, "POST");
    }

    public static void callPutWS(String apiURL, String data, ServiceCallback callback) {
        callService(apiURL, data, callback, "PUT");
    }

    /**
     * GET and DELETE pass a null body, and callService attaches a body only for POST and PUT
     * anyway.
     */
    public static void callGetWS(String apiURL, ServiceCallback callback) {
        callService(apiURL, null, callback, "GET");
    }

    public static void callDeleteWS(String apiURL, ServiceCallback callback) {
        callService(apiURL, null, callback, "DELETE");
    }

    /**
     * The string to sign is the verb, host, path and query on four lines, so a GET of
     * /posts?page=1 signs GET, the host, /posts and page=1; a URL without a query formats it as
     * the text null. Returns an empty string if UTF-8 encoding fails.
     */
    public static String SignedRequest(String requestVerb, String hostHeader, String httpRequestUri, String queryString) throws SignatureException {
        String stringToSign = String.format("%s\n%s\n%s\n%s", requestVerb, hostHeader, httpRequestUri, queryString);
        String returnValue = "";
        App.Log("stringToSign:" + stringToSign);
        try {
            returnValue = hmacSha1Digest(stringToSign.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    /**
     * Keys the MAC with the UTF-8 bytes of App.SecretKey; the 20-byte MAC Base64-encodes to 28
     * characters ending in one '=', which urlencode turns into %3D. Any exception leaves the
     * result null.
     */
    public static String hmacSha1Digest(byte[] original) {
        String digest = null;
        try {
            SecretKeySpec key = new SecretKeySpec(App.SecretKey.getBytes("UTF-8"), HMAC_SHA1_ALGORITHM);
            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(key);

            byte[] macData = mac.doFinal(original);
            // Base64.DEFAULT appends a newline; it is stripped after escaping.
            digest = Base64.encodeToString(macData, Base64.DEFAULT);
            // Escaping runs on the raw Base64 text, because '+' in a query string is commonly
            // decoded as a space and '/' and '=' are query syntax.
            digest = urlencode(digest);
            digest = digest.replace("\n", "");
        } catch (Exception e) {

        }

        return digest;
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first, so bytes 0x1F and 0xA0 give
     * "1fa0".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF lifts a negative byte into 0..255 before shifting; byte 0xA0 (-96)
            // gives v = 160, so v >>> 4 = 10 selects 'a' and v & 0x0F = 0 selects '0'.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Escapes '+', '*', '/' and '=' and turns %7E back into '~'; for example "ab+/=" becomes
     * "ab%2B%2F%3D". None of the sequences introduced contains '+' or %7E, so no later step
     * rewrites an earlier result.
     */
    public static String urlencode(String input) {
        input = input.replace("+", "%2B");
        input = input.replace("*", "%2A");
        input = input.replace("%7E", "~");
        input = input.replace("/", "%2F");
        input = input.replace("=", "%3D");
        return input;
    }

    /**
     * Registers http on port 80 and https on port 443, sets a 50000 ms connect timeout, a
     * 30-connection limit, expect-continue off and HTTP/1.1, all under a SingleClientConnManager.
     * If any step throws, a default-configured DefaultHttpClient is returned instead.
     */
    public static HttpClient getNewHttpClient() {
        HttpClient client = null;
        try {
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));

            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            HttpParams params = new BasicHttpParams();
            params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 50000);
            params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);

            params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
            params.setParameter("http.protocol.expect-continue", false);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            ClientConnectionManager ccm = new SingleClientConnManager(params,
                    registry);
            client = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            App.Log("Exeption " + e.getMessage());
            return new DefaultHttpClient();
        }
        return client;
    }

    /**
     * Signing happens on the calling thread and the request on a new thread, so the method returns
     * before any callback fires.
     */
    private static void callService(String baseUrl, String data,
                                    final ServiceCallback callback, final String type) {

        String apiURL = baseUrl;

        try {
            // The request expires five minutes from now
            long timeStampMilliseconds = System.currentTimeMillis() + (5 * 60 * 1000);
            // The placeholder is filled before signing so the expiry is covered by the signature;
            // with the clock at 1,000,000 ms it becomes 1,300,000.
            apiURL = apiURL.replace("EXPIRE_TIMESTAMP", timeStampMilliseconds + "");

            URL url = new URL(apiURL);

            String sig = SignedRequest(type, url.getHost(), url.getPath(), url.getQuery());

            // The signature is appended after signing, so it is not part of what it signs; the
            // leading '&' expects the URL to already carry a query string.
            apiURL += "&signature=" + sig;

        } catch (Exception e) {
            // A parse or signing failure is only logged, and the request still goes out with
            // whatever apiURL holds at that point, possibly without a signature.
            App.Log(e.getMessage());
        }

        // A final copy is needed for the anonymous thread to capture the URL.
        final String finalApiURL = apiURL;

        Thread callThread = new Thread() {
            public void run() {
                HttpClient cli = getNewHttpClient();
                HttpParams params = cli.getParams();
                // These calls set 10 s to connect and 15 s per read and turn expect-continue on,
                // replacing the 50000 ms timeout and the disabled expect-continue applied in
                // getNewHttpClient.
                HttpConnectionParams.setConnectionTimeout(params, 10000);
                HttpConnectionParams.setSoTimeout(params, 15000);
                HttpProtocolParams.setUseExpectContinue(cli.getParams(), true);
                StringBuilder strBuffer = new StringBuilder();
                String strReturn = null;
                int statusCode = 0;
                try {

                    // The verb is matched case-insensitively; any other verb leaves httpCall null,
                    // so the setHeader call below throws and the catch reports -1.
                    HttpRequestBase httpCall = null;
                    if (type.equalsIgnoreCase("POST")) {
                        httpCall = new HttpPost(finalApiURL);
                        // The entity is attached only when data is non-null; a POST with null data
                        // is sent with no body.
                        if (data != null) {
                            StringEntity se = new StringEntity(data, "UTF-8");
                            se.setContentEncoding("UTF-8");
                            se.setContentType("application/json");
                            ((HttpPost) httpCall).setEntity(se);
                        }
                    } else if (type.equalsIgnoreCase("PUT")) {
                        httpCall = new HttpPut(finalApiURL);
                        if (data != null) {
                            StringEntity se = new StringEntity(data, "UTF-8");
                            se.setContentEncoding("UTF-8");
                            se.setContentType("application/json");
                            ((HttpPut) httpCall).setEntity(se);
                        }
                    } else if (type.equalsIgnoreCase("GET")) {
                        App.Log("create httpget");
                        httpCall = new HttpGet(finalApiURL);

                    } else if (type.equalsIgnoreCase("DELETE")) {
                        httpCall = new HttpDelete(finalApiURL);
                    }

                    // App.User is read on this thread when the request runs, not when callService
                    // was called, so a user set or cleared in between changes the header.
                    if (App.User != null) {
                        App.Log("User Id:" + App.User.id);
                        httpCall.setHeader("user-id", App.User.id + "");
                    }

                    httpCall.setHeader("Content-Type", "application/json; charset=UTF-8");

                    System.out.println("Call :" + finalApiURL);
                    HttpResponse httpResponse =
                            cli.execute(httpCall);
                    System.out.println("end http");

                    HttpEntity httpEntity = httpResponse.getEntity();
                    InputStream content = httpEntity.getContent();

                    // The reader decodes the stream whole, so no character is split between reads.
                    InputStreamReader reader = new InputStreamReader(content, "UTF-8");
                    // The body is read in chunks of up to 1024 chars until read returns -1 at end
                    // of stream.
                    char[] returnData = new char[1024];

                    for (int len; (len = reader.read(returnData)) != -1; ) {
                        strBuffer.append(returnData, 0, len);
                    }

                    if (content != null) {
                        content.close();
                    }
                    strReturn = strBuffer.toString();
                    statusCode = httpResponse.getStatusLine()
                            .getStatusCode();
                    App.Log("Status code:" + statusCode + "response:" + strReturn);

                } catch (Exception e) {
                    // Any failure, including an unknown verb, reports -1 with a fixed message;
                    // strReturn is reset to null so the finally block below does not report a
                    // second time.
                    App.Log("ngoai le");
                    e.printStackTrace();
                    strReturn = null;
                    statusCode = 0;
                    App.Log("Ms:" + e.getMessage());
                    if (callback != null) {
                        callback.finishCalling(-1, "Please check your internet connection");
                    }
                } finally {

                    // Reached with a non-null body only after a successful read: a 500 is reported
                    // as status 0 with an empty body, and every other status, including other
                    // errors, is passed on with its body.
                    if (callback != null && strReturn != null) {
                        if (statusCode == 500) {
                            callback.finishCalling(0, "");
                        } else {
                            callback.finishCalling(statusCode, strReturn);
                        }
                    }

                }
            }
        };

        callThread.start();
    }

    /**
     * Same signing and POST as callService, but it blocks the calling thread, and Android throws
     * NetworkOnMainThreadException for network calls made on the main thread. Returns the JSON
     * body parsed into UploadImageResponse with statusCode taken from the HTTP status, or null on
     * any failure.
     */
    public static UploadImageResponse UploadImageTask(String baseUrl, String data) {
        String apiURL = baseUrl;

        try {
            // The request expires five minutes from now
            long timeStampMilliseconds = System.currentTimeMillis() + (5 * 60 * 1000);
            apiURL = apiURL.replace("EXPIRE_TIMESTAMP", timeStampMilliseconds + "");

            URL url = new URL(apiURL);

            // The verb is fixed to POST to match the request built below.
            String sig = SignedRequest("POST", url.getHost(), url.getPath(), url.getQuery());

            apiURL += "&signature=" + sig;

        } catch (Exception e) {
            App.Log(e.getMessage());
        }

        final String finalApiURL = apiURL;

        HttpClient cli = getNewHttpClient();
        HttpParams params = cli.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 15000);
        HttpProtocolParams.setUseExpectContinue(cli.getParams(), true);
        StringBuilder strBuffer = new StringBuilder();
        String strReturn = null;
        int statusCode = 0;
        UploadImageResponse uploadResponse = null;
        try {

            HttpRequestBase httpCall = new HttpPost(finalApiURL);
            if (data != null) {
                System.out.println("Add data");
                StringEntity se = new StringEntity(data, "UTF-8");
                se.setContentEncoding("UTF-8");
                se.setContentType("application/json");
                ((HttpPost) httpCall).setEntity(se);
            }

            if (App.User != null) {
                httpCall.setHeader("user-id", App.User.id + "");
            }
            httpCall.setHeader("Content-Type", "application/json; charset=UTF-8");

            System.out.println("Call :" + finalApiURL);
            HttpResponse httpResponse =
                    cli.execute(httpCall);
            System.out.println("end http");

            HttpEntity httpEntity = httpResponse.getEntity();
            InputStream content = httpEntity.getContent();

            // The reader decodes the stream whole, so no character is split between reads.
            InputStreamReader reader = new InputStreamReader(content, "UTF-8");
            char[] returnData = new char[1024];

            for (int len; (len = reader.read(returnData)) != -1; ) {
                strBuffer.append(returnData, 0, len);
            }

            if (content != null) {
                content.close();
            }
            strReturn = strBuffer.toString();
            statusCode = httpResponse.getStatusLine()
                    .getStatusCode();
            Gson gson = new Gson();
            // An empty body makes Gson return null, so the statusCode assignment throws and the
            // method returns null, as it does for a network error.
            uploadResponse = gson.fromJson(strReturn, UploadImageResponse.class);
            uploadResponse.statusCode = statusCode;

        } catch (Exception e) {
            App.Log("Ms:" + e.getMessage());
            uploadResponse = null;
        }
        return uploadResponse;
    }

    /**
     * Signs the URL with type like callService, then on a new thread opens it with
     * HttpURLConnection using method GET and logs the response text.
     */
    private static void callService2(String baseUrl, String data,
                                     final ServiceCallback callback, final String type) {

        String apiURL = baseUrl;

        try {
            // Unlike callService, the timestamp is the current time with no five-minute offset.
            long timeStampMilliseconds = System.currentTimeMillis();
            apiURL = apiURL.replace("EXPIRE_TIMESTAMP", timeStampMilliseconds + "");

            URL url = new URL(apiURL);

            String sig = SignedRequest(type, url.getHost(), url.getPath(), url.getQuery());

            apiURL += "&signature=" + sig;

        } catch (Exception e) {
            App.Log(e.getMessage());
        }

        final String finalApiURL = apiURL;

        Thread callThread = new Thread() {
            public void run() {
                try {

                    URL url = new URL(finalApiURL);

                    URLConnection conn = url.openConnection();

                    HttpURLConnection httpConn = (HttpURLConnection) conn;

                    httpConn.setRequestMethod("GET");
                    httpConn.setUseCaches(false);
                    httpConn.setDoInput(true);
                    httpConn.setDoOutput(true);

                    httpConn.connect();

                    InputStream in = conn.getInputStream();

                    // Without a charset argument the reader uses the platform default, which is
                    // UTF-8 on Android.
                    BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                    String line;
                    StringBuffer response = new StringBuffer();
                    // readLine drops line terminators, so each line is followed by '\r' in the
                    // logged text.
                    while ((line = rd.readLine()) != null) {
                        response.append(line);
                        response.append('\r');
                    }
                    rd.close();
                    App.Log(response.toString());
                } catch (Exception ex) {
                    // Failures are only printed; nothing is reported back to a caller.
                    ex.printStackTrace();
                }


            }
        };
        callThread.start();
    }
}
