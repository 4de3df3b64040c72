/*
 * Sends form requests to the running application at BASE and keeps one CookieManager per client,
 * so each instance holds its own session. A client logs in with login, then drives pages with get
 * and post. status holds the last response code, and every call returns the whole page body.
 * database opens a separate JDBC connection to the application's H2 file for setting up and
 * checking rows.
 */
package vkc;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Scanner;

/**
 * An HTTP client for the integration tests, keeping the session cookie; it also opens the
 * running application's database.
 */
public class WebClient {

    /**
     * The port comes from the jetty.port system property and is 8080 when that property is unset.
     */
    public static final String BASE = "http://localhost:" + System.getProperty("jetty.port", "8080");

    private final CookieManager cookies = new CookieManager();

    public int status;

    /**
     * @param params name, value, name, value, ...; null sends a GET
     */
    public String request(String path, String[] params) throws Exception {
        // The default handler is global, so it is set again on every call. Then two clients used
        // in turn each send their own session cookie.
        CookieHandler.setDefault(cookies);
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE + path).openConnection();
        if (params != null) {
            StringBuffer body = new StringBuffer();
            for (int i = 0; i < params.length; i += 2) {
                // Names go out as given and only values are URL-encoded; {"a","1","b","x y"}
                // becomes "a=1&b=x+y". An odd-length array throws ArrayIndexOutOfBoundsException.
                body.append(i > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            // Writing a body with doOutput set makes HttpURLConnection send a POST; with null
            // params it stays a GET.
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        }
        status = conn.getResponseCode();
        // For codes of 400 and above getInputStream throws, so the error page is read from the
        // error stream instead.
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        // The delimiter \A matches only at input start, so the whole stream is one token; an empty
        // body gives "".
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String page = s.hasNext() ? s.next() : "";
        in.close();
        return page;
    }

    public String get(String path) throws Exception {
        return request(path, null);
    }

    public String post(String path, String[] params) throws Exception {
        return request(path, params);
    }

    public String login(String user, String password) throws Exception {
        return post("/login.do", new String[] {"username", user, "password", password});
    }

    public static Connection database() throws Exception {
        // AUTO_SERVER=TRUE lets this connection open the same database file the running server
        // holds open.
        Connection conn = DriverManager.getConnection("jdbc:h2:file:./target/db/vkc;AUTO_SERVER=TRUE", "sa", "");
        // With autocommit, each statement is visible to the server at once, without a commit.
        conn.setAutoCommit(true);
        return conn;
    }
}
