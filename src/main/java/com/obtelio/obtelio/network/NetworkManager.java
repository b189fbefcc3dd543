/*
 * Process-wide client for the bridge's HTTP API, reached on port 8080 at the gateway address of
 * the current Wi-Fi network. initInstance must run once with a Context before getInstance returns
 * anything but null. The constructor creates the Volley queue, installs a default cookie manager
 * so cookies from responses are sent back on later calls, and builds the URL templates. Each
 * public call fills a template, wraps it in a Volley request with a 10 second, one-retry policy,
 * and queues it; results reach the given listeners. Most calls are GETs parsed as JSON objects,
 * while login and the LAN config calls are POSTs returning raw strings.
 */
package com.obtelio.obtelio.network;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;

import org.json.JSONObject;

public class NetworkManager
{
    /**
     * Stays null until initInstance runs, and after that is never replaced.
     */
    private static NetworkManager instance = null;
    private static final String BASE_URL_FORMAT = "http://%s:8080/api/%s";
    /**
     * These templates are static but rebuilt by refreshBaseURL, so every call uses the gateway
     * seen at the last refresh.
     */
    private static String BASE_URL;
    private static String LOGIN_URL;
    private static String UPDATE_LAN_URL;
    private final Context context;
    private RequestQueue requestQueue;

    private NetworkManager(Context context)
    {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());

        CookieManager cookieManager = new CookieManager();
        // Sets a process-wide default handler. HttpURLConnection, which Volley's default stack
        // uses, then stores cookies from replies and sends them on later requests.
        CookieHandler.setDefault(cookieManager);

        refreshBaseURL();
    }

    // The bridge API is served by the current Wi-Fi gateway; BASE_URL keeps a %s for the endpoint path.
    public void refreshBaseURL()
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // formatIpAddress turns the integer gateway into dotted text, such as 192.168.1.1. A
        // gateway of 0 gives 0.0.0.0.
        String gateway = Formatter.formatIpAddress(dhcpInfo.gateway);
        BASE_URL = String.format(BASE_URL_FORMAT, gateway, "%s");
        // These templates are formatted once more from BASE_URL and keep their own %s markers for
        // the password or address values, so the username is fixed text.
        LOGIN_URL = String.format(BASE_URL, "login?username=admin&password=%s");
        UPDATE_LAN_URL = String.format(BASE_URL, "lanconfig?action=set&bbip=%s&dhcp_start=%s&dhcp_end=%s");
    }

    public static void initInstance(Context context)
    {
        // A second call only logs and keeps the first instance, so the later Context is ignored.
        if (instance != null)
        {
            Log.e(NetworkManager.class.getSimpleName(), "NetworkManager instance is already initialized.");
        } else
        {
            instance = new NetworkManager(context);
        }
    }

    public static NetworkManager getInstance()
    {
        // Only logs, and still returns null if called before initInstance.
        if (instance == null)
        {
            Log.e(NetworkManager.class.getSimpleName(), "NetworkManager instance is not initialized. Call initInstance(Context) first.");
        }
        return instance;
    }

    private RequestQueue getRequestQueue()
    {
        return requestQueue;
    }

    private <T> void addRequest(Request<T> request)
    {
        getRequestQueue().add(request);
    }

    // Escapes a value for use inside a query string.
    private static String encode(String value)
    {
        // A null value passes through, and String.format then writes it into the URL as the text
        // null.
        if (value == null)
        {
            return null;
        }
        try
        {
            // Form encoding turns a space into + and & or = into %26 or %3D, so a value with those
            // characters stays one parameter.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            // Java platforms must support UTF-8, so this raw-value fallback is not expected to
            // run.
            return value;
        }
    }

    public void getConnectionsList(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener)
    {
        JsonObjectRequest request = createJsonObjectRequest("list", successListener, errorListener);
        addRequest(request);
    }

    public void ping(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener)
    {
        JsonObjectRequest request = createJsonObjectRequest("ping", successListener, errorListener);
        addRequest(request);
    }

    public void login(String password, Response.Listener<String> successListener, Response.ErrorListener errorListener)
    {
        String loginUrl = String.format(LOGIN_URL, encode(password));
        // The password travels in the query string of a POST with no body, and the reply reaches
        // the listener as unparsed text.
        StringRequest request = new StringRequest(Request.Method.POST, loginUrl, successListener, errorListener);
        request.setRetryPolicy(getDefaultRetryPolicy());
        addRequest(request);
    }

    public void logout(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener)
    {
        JsonObjectRequest request = createJsonObjectRequest("logout", successListener, errorListener);
        addRequest(request);
    }

    public void getLanConfig(Response.Listener<String> successListener, Response.ErrorListener errorListener)
    {
        // A POST to lanconfig with no action parameter, answered as raw text.
        String finalUrl = String.format(BASE_URL, "lanconfig");
        StringRequest request = new StringRequest(Request.Method.POST, finalUrl, successListener, errorListener);
        request.setRetryPolicy(getDefaultRetryPolicy());
        addRequest(request);
    }

    public void saveLanConfig(String ip, String dhcpStart, String dhcpEnd,
                              Response.Listener<String> successListener, Response.ErrorListener errorListener)
    {
        // Unlike the other calls that take user values, these three are inserted without encode,
        // so they must already be query-safe, such as dotted IP addresses.
        String finalUrl = String.format(UPDATE_LAN_URL, ip, dhcpStart, dhcpEnd);
        StringRequest request = new StringRequest(Request.Method.POST, finalUrl, successListener, errorListener);
        request.setRetryPolicy(getDefaultRetryPolicy());
        addRequest(request);
    }

    public void reboot(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener)
    {
        JsonObjectRequest request = createJsonObjectRequest("reboot", successListener, errorListener);
        addRequest(request);
    }

    public void reset(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener)
    {
        JsonObjectRequest request = createJsonObjectRequest("reset", successListener, errorListener);
        addRequest(request);
    }

    public void deleteConnection(String ssid, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener)
    {
        // The query is built before BASE_URL is applied, and createJsonObjectRequest adds no
        // escaping, so encode has to run here.
        String param = String.format("delconnection?ssid=%s", encode(ssid));
        JsonObjectRequest request = createJsonObjectRequest(param, successListener, errorListener);
        addRequest(request);
    }

    public void addConnection(String ssid, String password, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener)
    {
        String params = String.format("addconnection?ssid=%s&password=%s", encode(ssid), encode(password));
        JsonObjectRequest request = createJsonObjectRequest(params, successListener, errorListener);
        addRequest(request);
    }

    public void connect(String ssid, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener)
    {
        String params = String.format("connect?ssid=%s", encode(ssid));
        JsonObjectRequest request = createJsonObjectRequest(params, successListener, errorListener);
        addRequest(request);
    }

    public void setPassword(String password, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener)
    {
        String params = String.format("setpwd?newpw=%s", encode(password));
        JsonObjectRequest request = createJsonObjectRequest(params, successListener, errorListener);
        addRequest(request);
    }

    private JsonObjectRequest createJsonObjectRequest(String params,
                                                      Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener)
    {
        // BASE_URL is the format string and params only the argument, so percent escapes made by
        // encode, such as %26, reach the URL unchanged.
        String finalUrl = String.format(BASE_URL, params);
        // A GET with a null body. Volley parses the reply as a JSONObject and sends a reply that
        // is not a JSON object to the error listener.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, finalUrl, null, successListener, errorListener);
        request.setRetryPolicy(getDefaultRetryPolicy());
        return request;
    }

    private DefaultRetryPolicy getDefaultRetryPolicy()
    {
        // 10000 ms timeout, 1 retry, and a backoff multiplier of 1.0, so the retry also waits 10
        // s. A new policy is built for each request because a Volley policy counts its own
        // attempts.
        return new DefaultRetryPolicy(10 * 1000, 1, 1.0f);
    }
}
