package com.tordavan.android.net;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides access to network resources.
 * 
 */
public class Http {
    
    /* GET request functions */
    
    /**
     * Sends a GET request. 
     * 
     * @param url Resource location.
     * @param connectionTimeout In milliseconds.
     * @param responseTimeout In milliseconds.
     * 
     * @return The HTTP response.
     */
    public static String sendGetRequest(String url, int connectionTimeout, int responseTimeout) throws Exception {
        // No parameters and no Authorization header.
        return sendGetRequest(url, null, null, connectionTimeout, responseTimeout);
    }
    
    /**
     * Sends a GET request (with basic authentication). 
     * 
     * @param url Resource location.
     * @param params Request parameters.
     * @param username Basic auth user name.
     * @param password Basic auth user password.
     * 
     * @return The HTTP response.
     */
    public static String sendGetRequest(String url, Map<String, String> params, String username, String password, int connectionTimeout, int responseTimeout) throws Exception {
        // A Basic Authorization header is added only when both username and password are non-null.
        HttpURLConnection c;
        
        c = get(url, username, password, params, connectionTimeout, responseTimeout);
        
        return request(c);
    }

    /**
     * Sends a GET request (with basic authentication).
     * 
     * @param url Resource location.
     * @param params Request parameters.
     * @param auth Authorization header value.
     * 
     * @return The HTTP response.
     */
    public static String sendGetRequest(String url, Map<String, String> params, String auth, int connectionTimeout, int responseTimeout) throws Exception {
        HttpURLConnection c;
        
        c = get(url, auth, params, connectionTimeout, responseTimeout);
        
        return request(c);
    }
    
    /**
     * Uploads multi-part content to the specified resource. Multi-part encoding is required for posting
     * files to the server.
     * 
     * @param url Resource location.
     * @param params Request parameters.
     * @param username Basic auth user name.
     * @param password Basic auth user password.
     * 
     * @return The HTTP response.
     */
    public static String sendPostRequest(String url, Map<String, String> params, Map<String, File> files, String username, String password, int connectionTimeout, int responseTimeout) throws Exception {
        HttpURLConnection c;
        
        c = postMultipart(url, username, password, params, files, connectionTimeout, responseTimeout);
        
        return request(c);
    }
    /**
     * Uploads multi-part content to the specified resource. Multi-part encoding is required for posting
     * files to the server.
     * 
     * @param url Resource location.
     * @param params Request parameters.
     * @param auth Authorization header value.
     * 
     * @return The HTTP response.
     */
    public static String sendPostRequest(String url, Map<String, String> params, Map<String, File> files, String auth, int connectionTimeout, int responseTimeout) throws Exception {
        HttpURLConnection c;
        
        c = postMultipart(url, auth, params, files, connectionTimeout, responseTimeout);
        
        return request(c);
    }
    
    /**
     * Sends a plain POST request (HTML posting).
     * 
     * @param url Post target.
     */
    public static String sendPostRequest(String url, int connectionTimeout, int responseTimeout) throws Exception {
        // "" is a String, so this resolves to the requestBody overload. An empty body means
        // nothing is written, and the POST goes out with no body.
        return sendPostRequest(url, "", null, connectionTimeout, responseTimeout);
    }
    
    /**
     * Sends a plain POST request (HTML posting).
     * 
     * @param url Post target.
     * @param params Request parameters.
     *  
     * @return The HTTP response.
     */
    public static String sendPostRequest(String url, Map<String, String> params, String auth, int connectionTimeout, int responseTimeout) throws Exception {
        HttpURLConnection c;
        
        // With no URL given, addParams joins the encoded pairs as "k=v&k2=v2".
        c = post(url, auth, addParams(params), connectionTimeout, responseTimeout);
        
        return request(c);
    }
    
    /**
     * Sends a plain POST request (HTML posting).
     * 
     * @param url
     * @param requestBody
     * @param auth Authorization header value.
     * 
     * @return The HTTP response.
     */
    public static String sendPostRequest(String url, String requestBody, String auth, int connectionTimeout, int responseTimeout) throws Exception {
        HttpURLConnection c;
        
        c = post(url, auth, requestBody, connectionTimeout, responseTimeout);
        
        return request(c);
    }
    
    /**
     * Sends a plain POST request (HTML posting).
     * 
     * @param url
     * @param username
     * @param password
     * @param requestBody
     * 
     * @return The HTTP response.
     */
    public static String sendPostRequest(String url, String username, String password, String requestBody, int connectionTimeout, int responseTimeout) throws Exception {
        HttpURLConnection c;
        
        c = post(url, username, password, requestBody, connectionTimeout, responseTimeout);
        
        return request(c);
    }
    
    /* POST request functions */
    
    /**
     * Performs a HTTP POST request. Must have <b>INTERNET</b> permission.
     * 
     * @param url Resource location.
     * @param params Request parameters.
     * @param auth Authorization header value.
     * 
     * @return An open instance of an HttpURLConnection.
     * 
     * @throws IOException
     * @throws UnsupportedEncodingException
     */
    public static HttpURLConnection post(String url, Map<String, String> params, String auth, int connectionTimeout, int responseTimeout) throws IOException {
        // Argument order differs from the (url, auth, requestBody) overload: params comes before
        // auth here.
        return post(url, auth, addParams(params), connectionTimeout, responseTimeout);
    }
    
    /**
     * Performs a HTTP POST request. Must have <b>INTERNET</b> permission.
     * 
     * @param url Resource location.
     * @param username
     * @param password
     * @param params Request parameters.
     * 
     * @return An open instance of an HttpURLConnection.
     * 
     * @throws IOException
     * @throws UnsupportedEncodingException
     */
    public static HttpURLConnection post(String url, String username, String password, Map<String, String> params, int connectionTimeout, int responseTimeout) throws IOException {
        String auth = null;
        
        if (username != null && password != null) {
            String userpass;
            
            userpass = username + ":" + password;
            // Example: "user" and "pass" give "Basic dXNlcjpwYXNz". NO_WRAP keeps the value on one
            // line, since a line break would end the header. getBytes() uses the platform default
            // charset.
            auth = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
        }
        
        return post(url, auth, addParams(params), connectionTimeout, responseTimeout);
    }

    /**
     * Performs a HTTP POST request. Must have <b>INTERNET</b> permission.
     * 
     * @param url Resource location.
     * @param username
     * @param password
     * @param requestBody
     * 
     * @return An open instance of an HttpURLConnection.
     * 
     * @throws IOException
     * @throws UnsupportedEncodingException
     */
    public static HttpURLConnection post(String url, String username, String password, String requestBody, int connectionTimeout, int responseTimeout) throws IOException {
        String auth = null;
        
        if (username != null && password != null) {
            String userpass;
            
            userpass = username + ":" + password;
            auth = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
        }
        
        return post(url, auth, requestBody, connectionTimeout, responseTimeout);
    }
    
    /**
     * Performs a HTTP POST request. Must have <b>INTERNET</b> permission.
     * 
     * @param url Resource location.
     * @param auth Authorization header value.
     * @param requestBody The text to post.
     * 
     * @return An open instance of an HttpURLConnection.
     * 
     * @throws IOException
     */
    public static HttpURLConnection post(String url, String auth, String requestBody, int connectionTimeout, int responseTimeout) throws IOException {
        Map<String, String> headerProps;
        
        headerProps = new HashMap<String, String>();
        // A null or empty auth sends no Authorization header.
        if (!TextUtils.isEmpty(auth)) {
            headerProps.put("Authorization", auth);
        }
        
        return post(url, headerProps, null, requestBody, connectionTimeout, responseTimeout);
    }
    
    /**
     * Performs a HTTP POST request. Must have <b>INTERNET</b> permission.
     * 
     * @param url Resource location.
     * @param headerProperties Map of header keys and values.
     * @param bodyParameters List of POST body parameters.
     * @param requestBody The text to post.
     * 
     * @return An open instance of an HttpURLConnection.
     * 
     * @throws IOException
     */
    public static HttpURLConnection post(String url, Map<String, String> headerProperties, Map<String, String> bodyParameters, String requestBody, int connectionTimeout, int responseTimeout) throws IOException {
        try {
            URL location;
            HttpURLConnection connection;

            location = new URL(url);
            connection = (HttpURLConnection) location.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(responseTimeout);
            connection.setRequestMethod("POST");
            if (headerProperties != null) {
                for (String prop : headerProperties.keySet()) {
                    connection.addRequestProperty(prop, headerProperties.get(prop));
                }
            }
            // The output stream is opened only when there is something to send. Form params go
            // first and requestBody follows with no separator, e.g. {a=1} and "x" send "a=1x".
            if (!TextUtils.isEmpty(requestBody) || (bodyParameters != null && !bodyParameters.isEmpty())) {
                OutputStream output;

                output = connection.getOutputStream();
                if (bodyParameters != null && !bodyParameters.isEmpty()) {
                    output.write(addParams(bodyParameters).getBytes("UTF-8"));
                }
                if (!TextUtils.isEmpty(requestBody)) {
                    output.write(requestBody.getBytes("UTF-8"));
                }
                output.close();
            }
            // Returns before the response is read; request() or the caller reads the status and
            // body from this connection.
            connection.connect();
            
            return connection;
        }
        catch (UnsupportedEncodingException e) {
            Log.e(Http.class.getName(), "Invalid request params.", e);
            throw e;
        }
        catch (IOException e) {
            Log.e(Http.class.getName(), "Failed to retrieve HTTP response.", e);
            throw e;
        }
    }
    
    /**
     * Performs a HTTP Multi-part POST request. Must have <b>INTERNET</b> permission.
     * 
     * @param url Resource location.
     * @param username
     * @param password
     * @param params Request parameters.
     * @param files Map where each key is a file field's name and it's corresponding entry is a File object.
     * 
     * @return An open instance of an HttpURLConnection.
     * 
     * @throws IOException
     */
    public static HttpURLConnection postMultipart(String url, String username, String password, Map<String, String> params, Map<String, File> files, int connectionTimeout, int responseTimeout) throws IOException {
        String auth = null;
        
        if (username != null && password != null) {
            String userpass;
            
            userpass = username + ":" + password;
            auth = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
        }
        
        return postMultipart(url, auth, params, files, connectionTimeout, responseTimeout);
    }
    
    /**
     * Performs a HTTP Multi-part POST request. Must have <b>INTERNET</b> permission.
     * 
     * @param url Resource location.
     * @param auth Authorization header value.
     * @param params Request parameters.
     * @param files Map where each key is a file field's name and it's corresponding entry is a File object.
     * 
     * @return An open instance of an HttpURLConnection.
     * 
     * @throws IOException
     */
    public static HttpURLConnection postMultipart(String url, String auth, Map<String, String> params, Map<String, File> files, int connectionTimeout, int responseTimeout) throws IOException {
        try {
            URL location;
            HttpURLConnection connection;
            String boudary;

            location = new URL(url);
            connection = (HttpURLConnection) location.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(responseTimeout);
            connection.setRequestMethod("POST");
            // The boundary must not occur inside any part's content. It is built from the current
            // time, e.g. 1234 ms gives "===1234===".
            boudary = "===" + System.currentTimeMillis() + "===";
            // Headers must be set before getOutputStream(), since they are fixed once the body
            // stream is opened.
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boudary);
            if (!TextUtils.isEmpty(auth)) {
                connection.addRequestProperty("Authorization", auth);
            }
            
            OutputStream outStream = null;
            PrintWriter writer = null;
            
            try {
            outStream = connection.getOutputStream();
            // PrintWriter's auto-flush only acts on println, printf and format, not append, hence
            // the explicit flush() calls. Flushing also makes the text headers reach outStream
            // before the raw file bytes written to it directly.
            writer = new PrintWriter(new OutputStreamWriter(outStream, "UTF-8"), true);
            if (params != null) {
                for (String param : params.keySet()) {
                    // Each text part is: "--boundary", its headers, a blank line, the value, then
                    // CRLF.
                    writer.append("--").append(boudary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(param).append("\"\r\n")
                    .append("Content-Type: text/plain; charset=UTF-8\r\n\r\n")
                    .append(params.get(param)).append("\r\n")
                    .flush();
                }
            }
            if (files != null) {
                for (String fileInput : files.keySet()) {
                    File file;
                    
                    file = files.get(fileInput);
                    // Entries with a null File are skipped, and no part is written for them.
                    if (file != null) {
                        String contentType = URLConnection.guessContentTypeFromName(file.getName());
                        if (contentType == null) {
                            contentType = "application/octet-stream";
                        }
                        writer.append("--").append(boudary).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"").append(fileInput).append("\"; filename=\"").append(file.getName()).append("\"\r\n")
                        .append("Content-Type: ").append(contentType).append("\r\n")
                        .append("Content-Transfer-Encoding: binary\r\n\r\n")
                        .flush();
                        
                        FileInputStream fileStream;
                        int bytesRead;
                        byte[] buffer = new byte[4096];

                        fileStream = new FileInputStream(file);
                        try {
                        // File bytes go straight to outStream in 4096-byte chunks, bypassing the
                        // writer; read returns -1 at end of file.
                        while ((bytesRead = fileStream.read(buffer)) != -1) {
                            outStream.write(buffer, 0, bytesRead);
                        }
                        outStream.flush();
                        }
                        finally {
                            fileStream.close();
                        }

                        writer.append("\r\n").flush();
                    }  
                }
            }
            
            // The closing delimiter is "--boundary--". Closing the writer also closes the
            // connection's output stream, which ends the body.
            writer.append("\r\n").append("--").append(boudary).append("--\r\n").close();
            }
            catch (IOException e) {
                if (writer != null) {
                    writer.close();
                }
                else if (outStream != null) {
                    try {
                        outStream.close();
                    }
                    catch (IOException ignored) {
                    }
                }
                connection.disconnect();
                throw e;
            }
            
            // No explicit connect(); the request is sent when the response code or body is first
            // read.
            return connection;
        }
        catch (UnsupportedEncodingException e) {
            Log.e(Http.class.getName(), "Invalid request params.", e);
            throw e;
        }
        catch (IOException e) {
            Log.e(Http.class.getName(), "Failed to retrieve HTTP response.", e);
            throw e;
        }
    }
    
    /* GET request functions */
    
    /**
     * Performs a HTTP GET request. Must have <b>INTERNET</b> permission.
     * 
     * @param url Resource location.
     * @param username
     * @param password
     * @param params Request parameters.
     *
     * @return An open instance of an HttpURLConnection.
     * 
     * @throws IOException
     * @throws UnsupportedEncodingException
     */
    public static HttpURLConnection get(String url, String username, String password, Map<String, String> params, int connectionTimeout, int responseTimeout) throws IOException {
        String auth = null;
        
        if (username != null && password != null) {
            String userpass;
            
            userpass = username + ":" + password;
            auth = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
        }
        
        return get(url, auth, params, connectionTimeout, responseTimeout);
    }

    /**
     * Performs a HTTP GET request. Must have <b>INTERNET</b> permission.
     * 
     * @param url Resource location.
     * @param auth Authorization header value.
     * @param params Request parameters.
     *
     * @return An open instance of an HttpURLConnection.
     * 
     * @throws IOException
     * @throws UnsupportedEncodingException
     */
    public static HttpURLConnection get(String url, String auth, Map<String, String> params, int connectionTimeout, int responseTimeout) throws IOException {
        String urlWithParams;
        
        urlWithParams = url;
        try {
            // With null params the URL is used unchanged; otherwise pairs are URL-encoded and
            // appended.
            if (params != null) {
                urlWithParams = addParams(params, url);
            }
            
            URL location;
            HttpURLConnection connection;

            location = new URL(urlWithParams);
            connection = (HttpURLConnection) location.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(responseTimeout);
            // A null or empty auth sends no Authorization header.
            if (!TextUtils.isEmpty(auth)) {
                connection.setRequestProperty("Authorization", auth);
            }
            // Returns before the response is read; request() or the caller reads it from this
            // connection.
            connection.connect();
            
            return connection;
        }
        catch (UnsupportedEncodingException e) {
            Log.e(Http.class.getName(), "Invalid request params.", e);
            throw e;
        }
        catch (IOException e) {
            Log.e(Http.class.getName(), "Failed to retrieve HTTP response.", e);
            throw e;
        }
    }
    
    /**
     * Reads response from a request.
     * 
     * @param connection
     * 
     * @return The HTTP response.
     */
    private static String request(HttpURLConnection connection) throws Exception {
        try {
            // Any status other than 200, including other 2xx codes such as 201 or 204, is thrown
            // as an Exception carrying the status message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(HttpURLConnection.class.getName(), "HTTP request failed: " + connection.getResponseMessage() + " (" + connection.getResponseCode() + ")\n" + connection.getURL());
                throw new Exception(connection.getResponseMessage());
            }
            
            InputStream input;
            BufferedReader reader;
            StringBuilder builder;
            
            input = connection.getInputStream();
            // Decodes with the platform default charset, not the charset the response declares.
            reader = new BufferedReader(new InputStreamReader(input));
            builder = new StringBuilder();
            String line;
            // readLine drops line terminators and lines are joined without them, so a response
            // "a\nb" comes back as "ab".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            String result;
            result = builder.toString();
            Log.d(Http.class.getName(), "Response from " + connection.getURL() + ":\n" + result);
            reader.close();

            return result;
        }
        catch (Exception e) {
            Log.e(Http.class.getName(), "Failed to retrieve HTTP response.\n"  + connection.getURL(), e);
            connection.disconnect();
            
            throw e;
        }
    }
    
    /**
     * Appends URL parameters.
     * 
     * @param params Parameters to append.
     * 
     * @return The url string.
     */
    private static String addParams(Map<String, String> params) throws UnsupportedEncodingException {
        return addParams(params, null);
    }
    
    /**
     * Appends URL parameters.
     * 
     * @param params Parameters to append.
     * @param url If set, request string parameters will be appended to it.
     * 
     * @return The url string.
     */
    private static String addParams(Map<String, String> params, String url) throws UnsupportedEncodingException {
        String result;
        
        // Without a URL, only the "k=v&..." string is returned. With one, "?" is added unless the
        // URL already ends with "?" ("&" if it already has a query), e.g. "x" and {q="a b"} give "x?q=a+b", and an empty map gives
        // "x?".
        result = TextUtils.isEmpty(url) ? "" : url;
        if (params != null) {
            List<String> keyValues;
            
            keyValues = new ArrayList<String>();
            // Pairs follow the map's iteration order, which for a HashMap is unspecified.
            for (String param : params.keySet()) {
                // URL and body parameters alike are form-encoded.
                keyValues.add(URLEncoder.encode(param, "UTF-8") + "=" + URLEncoder.encode(params.get(param), "UTF-8"));
            }
            if (!TextUtils.isEmpty(url) && !url.endsWith("?")) {
                result += url.contains("?") ? (url.endsWith("&") ? "" : "&") : "?";
            }
            result += TextUtils.join("&", keyValues);
        }
        
        return result;
    }
}
