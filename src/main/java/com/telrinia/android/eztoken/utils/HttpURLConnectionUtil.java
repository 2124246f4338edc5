/*
 * Sends a JSON body by HTTP POST and hands back either the response body or an error string,
 * without throwing to the caller. One shared instance comes from an enum-held holder.
 * makeHttpRequest opens, uses and disconnects its own connection on each call, so no connection
 * state is kept between calls. Failures are told apart by their text: most start with "Error\n",
 * while a certificate trust-anchor failure returns a message without that prefix.
 */
package com.telrinia.android.eztoken.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertPathValidatorException;
import java.util.HashMap;

public class HttpURLConnectionUtil {

    private HttpURLConnectionUtil() {

    }

    /**
     * Returns the sole enum constant's instance; the JVM creates it once, when the holder enum is
     * first initialised, so every call gets the same object.
     */
    public static HttpURLConnectionUtil getInstance(Context context) {
        return SingletonClass.InnerEnum.values()[0].instance;
    }

    public String makeHttpRequest(Context context, String tokenUrlStr, HashMap<String, String> headerItems, String jsonStr) {
        StringBuilder jsonText = new StringBuilder();
        HttpURLConnection urlConnection = null;
        try {
            URL tokenUrl = new URL(tokenUrlStr);
            urlConnection = (HttpURLConnection) tokenUrl.openConnection();
            // Connect and read each wait at most 15000 ms (15 s) before throwing, which ends in
            // the IOException branch.
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            // Caller headers are applied after the default Content-Type, so a map entry with that
            // name replaces it; headerItems must be non-null or the loop throws and lands in the
            // generic catch.
            for (String header : headerItems.keySet()) {
                urlConnection.setRequestProperty(header, headerItems.get(header));
            }
            // The length is taken from the UTF-8 bytes because fixed-length streaming requires
            // exactly that many bytes to be written, and the writer below encodes with the same
            // charset so the counts match.
            byte[] outputInBytes = jsonStr.getBytes("UTF-8");
            int lengthOutputInBytes = outputInBytes.length;
            urlConnection.setFixedLengthStreamingMode(lengthOutputInBytes);
            urlConnection.setRequestProperty("Content-Length", Integer.toString(lengthOutputInBytes));
            OutputStream os = urlConnection.getOutputStream();
            // Math.max keeps the buffer size at least 1, since BufferedWriter rejects a size of
            // zero; an empty jsonStr gets a 1-char buffer and a zero-length body.
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"), Math.max(1, lengthOutputInBytes));
            writer.write(jsonStr);
            writer.close();
            os.close();
            int HttpResult = urlConnection.getResponseCode();
            if (HttpResult ==HttpURLConnection.HTTP_OK){
                // Only HTTP 200 is read; lines are joined without their line breaks, so a
                // multi-line body comes back as one line.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = null;
                while((line = reader.readLine()) != null){
                    jsonText.append(line);
                }
            } else {
                // Any other status, other 2xx codes included, returns "Error\n" plus the status
                // message.
                return "Error\n" + urlConnection.getResponseMessage();
            }
            return jsonText.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "Error\nMalformedURLException making activation http call: " + e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            // A trust-anchor failure can arrive inside an IOException whose message carries the
            // CertPathValidatorException text, so the message is matched and answered without the
            // "Error\n" prefix.
            if (e.getMessage() != null && e.getMessage().contains("java.security.cert.CertPathValidatorException: Trust anchor for certification path not found")) {
                return "CertPathValidatorException making activation http call: " + e.getMessage();
            }
            return "Error\nIOException making activation http call: " + e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof CertPathValidatorException) {
                return "CertPathValidatorException making activation http call: " + e.getMessage();
            }
            return "Error\nException making activation http call: " + e.getMessage();
        } finally {
            // Runs on every path, including the early returns, so the connection is released each
            // time.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private static class SingletonClass {

        private enum InnerEnum {
            InnerEnum;

            private final HttpURLConnectionUtil instance = new HttpURLConnectionUtil();
        }
    }
}
