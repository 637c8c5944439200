/*
 * Checks that the app's calls carry a signature the CMS server accepts, and that the server
 * refuses a request that is unsigned, altered after signing, sent with another verb or past its
 * expiry. A real call through WebService.callGetWS is awaited first, and then single
 * HttpURLConnection requests check each refusal.
 */
package com.calmeren.adamlite;

import static org.junit.Assert.assertEquals;

import com.calmeren.adamlite.Apps.App;
import com.calmeren.services.ServiceCallback;
import com.calmeren.services.WebService;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

public class WebServiceTest extends AppTest {

    static int call(String method, String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        return connection.getResponseCode();
    }

    static String signed(String url) throws Exception {
        URL parsed = new URL(url);
        // The signature covers the verb, host, path and query, and is appended last because the
        // server reads what follows the last "&signature=".
        return url + "&signature=" + WebService.SignedRequest("GET", parsed.getHost(), parsed.getPath(), parsed.getQuery());
    }

    @Test
    public void everyCallIsSignedAndTheServerChecksIt() throws Exception {
        App.SetProductServer();
        int[] status = {0};
        WebService.callGetWS(String.format(App.SitesApiUrl, 7), new ServiceCallback() {
            public void finishCalling(int statusCode, String response) {
                status[0] = statusCode;
            }

            public void run() {
            }
        });
        // The callback runs on another thread, so the status stays 0 until finishCalling stores
        // it.
        waitFor(() -> status[0] != 0);
        assertEquals(200, status[0]);

        // The expiry is in milliseconds, one minute ahead.
        String sites = App.ProductServer + "/api/users/7/sites?expires=" + (System.currentTimeMillis() + 60000);
        assertEquals(200, call("GET", signed(sites)));
        assertEquals(403, call("GET", sites));
        // The path is signed, so changing the user after signing is refused.
        assertEquals(403, call("GET", signed(sites).replace("users/7", "users/8")));
        // The verb is signed too, so a GET signature does not pass for a DELETE.
        assertEquals(403, call("DELETE", signed(sites)));
        String expired = App.ProductServer + "/api/users/7/sites?expires=" + (System.currentTimeMillis() - 1);
        assertEquals(403, call("GET", signed(expired)));
    }
}
