/*
 * Provides blocking HTTP helpers plus a connectivity check. performNetworkCall issues a GET,
 * follows 301/302/303 redirects and returns the UTF-8 body, unwrapping gzip when the first two
 * bytes show it; otherwise it throws with the status code. performURLCall sends an optional
 * form-encoded POST and returns null instead of throwing on failure. sendData fires a GET on its
 * own thread and ignores the reply. decompressStream and readBytes are the shared pieces for
 * reading bodies.
 */
package com.appnext.widget.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class NetworkUtils {


    /**
     * Returns false when there is no connectivity service or no active network. Otherwise it
     * reflects whether that network reports being connected.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    public static String performNetworkCall(Context context, String urlAddress) throws Throwable {
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;

        try {
            URL url = new URL(urlAddress);
            urlConnection = (HttpURLConnection) url.openConnection();

            // Both the connect and the read phase give up after 8 seconds, which surfaces as an
            // exception from this method.
            urlConnection.setReadTimeout(8000);
            urlConnection.setConnectTimeout(8000);
            //client support gzip compression
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");

            int status = urlConnection.getResponseCode();
            switch (status) {
                case HttpURLConnection.HTTP_OK: {
                    inputStream = urlConnection.getInputStream();
                    //server may send gzip response
                    inputStream = decompressStream(inputStream);
                    //read all bytes from stream
                    byte[] responseArray = readBytes(inputStream);
                    String bytesStr = new String(responseArray, "UTF-8");

                    //<-- URL call successes at that point
                    return bytesStr;
                }
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER: {
                    // Each redirect opens a fresh connection through a recursive call with the
                    // Location header. This call's finally block still closes its own connection
                    // and stream.
                    String newUrl = urlConnection.getHeaderField("Location");
                    return performNetworkCall(context, newUrl);
                }
                default:
                    // The error stream can be null, for example when there is no body, and then
                    // the message is empty.
                    inputStream = urlConnection.getErrorStream();
                    //read all bytes from stream
                    byte[] responseArray = inputStream == null ? new byte[0] : readBytes(inputStream);
                    String errorStr = new String(responseArray, "UTF-8");
                    // HttpRetryException carries the result: its message is the error body (empty
                    // when there is none) and responseCode() gives the status. For example, a 404
                    // with an HTML page yields that page text and 404.
                    throw new HttpRetryException(errorStr, status);
            }


        } catch (Throwable e) {
            throw e;
        } finally {

            // Runs on success, redirect and error alike, so the body stream and the connection are
            // released however the method exits.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    public static InputStream decompressStream(InputStream input) throws IOException {
        // A two-byte pushback buffer lets the header be peeked and then returned to the stream, so
        // the caller reads the body from its first byte whichever wrapper comes back.
        PushbackInputStream pb = new PushbackInputStream(input, 2); //we need a pushbackstream to look ahead
        byte[] signature = new byte[2];

        try {
            //read the first bytes
            int readBytes = pb.read(signature);
            //push back the bytes read
            pb.unread(signature, 0, readBytes);
        } catch (Throwable e) {
            // If peeking fails, the caller gets back the stream it passed in and reads it as plain
            // bytes.
            return input;
        }

        //check if matches standard gzip magic number
        if (signature[0] == (byte) (GZIPInputStream.GZIP_MAGIC) &&
                signature[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8)) {
            return new GZIPInputStream(pb);
        } else {
            return pb;
        }
    }

    /**
     * Drains the stream to its end in 1 KB chunks and returns every byte read. For example, a
     * 2500-byte body takes reads of 1024, 1024 and 452 bytes.
     */
    private static byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }


    /**
     * Any non-null postdata, even an empty map, switches the request to POST with a form-encoded
     * body, while null sends a plain GET. Any failure after the connection opens, including a
     * non-200 status, is logged and returns null, so only URL parsing or opening can throw.
     */
    public static String performURLCall(String urlAddress, HashMap<String, String> postdata) throws IOException {
        URL url = new URL(urlAddress);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {

            conn.setReadTimeout(8000);
            conn.setConnectTimeout(8000);
            conn.setDoInput(true);
            if (postdata != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postdata));
                writer.flush();
                writer.close();

                os.close();
            }
            int response_code = conn.getResponseCode();

            // Check if successful connection made
            if (response_code == HttpURLConnection.HTTP_OK) {

                // Read data sent from server
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String line;
                // readLine strips line breaks and they are not re-added, so a two-line body "a"
                // and "b" comes back as "ab".
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                Wrapper.log(builder.toString());
                return builder.toString();
            } else {
                String message = conn.getResponseMessage();
                throw new HttpRetryException(message, response_code);
            }

        } catch (Throwable e1) {
            Wrapper.logException(e1);
            return null;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Builds key=value pairs joined by &, with both sides URL-encoded in UTF-8, in the map's
     * iteration order. For example, {q: "a b"} gives "q=a+b".
     */
    private static String getPostDataString(HashMap<String, String> params) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            try {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {

            }
        }
        return result.toString();
    }

    /**
     * Returns at once and runs the request on a new thread. The URL is assembled by concatenating
     * type and data, and the body is read through decompressStream and then discarded, with any
     * error only logged.
     */
    public static void sendData(String data, String type){
        try {
            new Thread(new Runnable() {
                public void run() {
                    HttpURLConnection urlConnection = null;
                    try {
                        String urlString = "https://api.mixpanel.com/" +type+"/?data=" +data;
                        URL url = new URL(urlString);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setDoInput(true);

                        urlConnection.setRequestMethod("GET");
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.connect();
                        int status = urlConnection.getResponseCode();
                        InputStream inputStream = urlConnection.getInputStream();
                        //server may send gzip response
                        inputStream = decompressStream(inputStream);
                        //read all bytes from stream
                        byte[] responseArray = readBytes(inputStream);
                        String bytesStr = new String(responseArray, "UTF-8");
                    } catch (Throwable e) {
                        Wrapper.logException(e);
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }
            }).start();
        } catch (Throwable e) {
            Wrapper.logException(e);
        }
    }

}
