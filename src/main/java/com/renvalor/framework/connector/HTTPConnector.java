/*
 * Posts data to an HTTP endpoint and returns the response body as text. postBinRequest streams a
 * file's bytes with Content-Type "text" and Content-Encoding "zip", while postRequest sends a
 * string as UTF-8 with an optional Content-Type. Both accept only status 200 or 202, read the
 * whole body and print it, and throw IllegalStateException for any other status. Every failure is
 * printed with its stack trace and rethrown unchanged, and the elapsed time is printed in a
 * finally block whether or not the call succeeds.
 */
package com.renvalor.framework.connector;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class HTTPConnector {
    public static String POST_METHOD = "POST";
    public static String CONTENT_TYPE = "Content-Type";
    public static String CONTENT_ENCODING = "Content-Encoding";

    /**
     * Copies the file at filePath into the request body unchanged, so the bytes must already be in
     * the format the Content-Encoding header names.
     */
    public static String postBinRequest(String endPoint, String filePath) throws Exception {
        long startTime = System.currentTimeMillis();

        try {
            System.out.println("End Point: " + endPoint);
            URL url = new URL(endPoint);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(POST_METHOD);
            connection.setDoOutput(true);
            connection.setRequestProperty(CONTENT_TYPE, "text");
            connection.setRequestProperty(CONTENT_ENCODING, "zip");

            // Both streams are closed before the response code is requested, which finishes the
            // upload.
            try (InputStream is = new FileInputStream(filePath); OutputStream os = connection.getOutputStream()) {
                int byteRead;
                while ((byteRead = is.read()) != -1) {
                    os.write(byteRead);
                }
            }

            // getResponseCode completes the exchange and reads the status line. For any status
            // other than 200 or 202 the body is not read, and the server's message goes into the
            // exception.
            int respCode = connection.getResponseCode();
            if (respCode == HttpURLConnection.HTTP_OK || respCode == HttpURLConnection.HTTP_ACCEPTED) {
                StringBuilder sb = new StringBuilder();
                byte[] buff = new byte[4096];
                int n = 0;

                // Chunks of up to 4096 bytes are collected whole and decoded as UTF-8 once at the
                // end, so a multi-byte character split across two reads is not garbled.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (InputStream responseStream = connection.getInputStream()) {
                    while ((n = responseStream.read(buff)) != -1) {
                        bos.write(buff, 0, n);
                    }
                }
                sb.append(new String(bos.toByteArray(), StandardCharsets.UTF_8));

                System.out.println("Staus Code: " + respCode + ", Response Payload: " + sb.toString());
                return sb.toString();
            } else {
                throw new IllegalStateException("Server responded with status code: "
                        + respCode + ", message: " + connection.getResponseMessage());
            }

        } catch (Exception e) {
            System.out.println("HTTPConnector :: postRequest() :: Failed to shoot request to "
                    + endPoint + ", contents: " + filePath + ", because of: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            System.out.println(endPoint + " Elapsed Time: " + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Works like postBinRequest, but the body is the string itself. A null request sends no body,
     * and a null contentType sets no Content-Type header.
     */
    public static String postRequest(String endPoint, String request, String contentType) throws Exception {
        long startTime = System.currentTimeMillis();

        try {
            System.out.println("End Point: " + endPoint + ", Content Type:" + contentType);
            URL url = new URL(endPoint);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(POST_METHOD);
            connection.setDoOutput(true);

            if (contentType != null) {
                connection.setRequestProperty(CONTENT_TYPE, contentType);
            }

            if (request != null) {
                try (OutputStream os = connection.getOutputStream()) {
                    byte[] lBytes = request.getBytes(StandardCharsets.UTF_8);
                    os.write(lBytes);
                }
            }

            int respCode = connection.getResponseCode();

            if (respCode == HttpURLConnection.HTTP_OK || respCode == HttpURLConnection.HTTP_ACCEPTED) {
                StringBuilder sb = new StringBuilder();
                byte[] buff = new byte[4096];
                int n = 0;

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (InputStream is = connection.getInputStream()) {
                    while ((n = is.read(buff)) != -1) {
                        bos.write(buff, 0, n);
                    }
                }
                sb.append(new String(bos.toByteArray(), StandardCharsets.UTF_8));

                System.out.println("Staus Code: " + respCode + ", Response Payload: " + sb.toString());
                return sb.toString();
            } else {
                throw new IllegalStateException("Server responded with status code: "
                        + respCode + ", message: " + connection.getResponseMessage());
            }

        } catch (Exception e) {
            System.out.println("HTTPConnector :: postRequest() :: Failed to shoot request to "
                    + endPoint + ", contents: " + request + ", because of: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            System.out.println(endPoint + " Elapsed Time: " + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Returns the file as UTF-8 text with every line, including the last, ending in "\n", so
     * "a\r\nb" becomes "a\nb\n". Invalid UTF-8 makes Files.readAllLines throw.
     */
    public static String readFileContents(String filePath) throws Exception {
        StringBuilder content = new StringBuilder();

        List<String> lines = Files.readAllLines(Paths.get(filePath), StandardCharsets.UTF_8);
        for (String string : lines) {
            content.append(string).append("\n");
        }
        return content.toString();
    }

    /**
     * Posts a sample file's contents as text to a fixed endpoint; postRequest prints the response,
     * which is then discarded.
     */
    public static void main(String[] args) throws Exception {
        String endPoint = "http://api.analyzer.example/analyzeGC?apiKey=YOUR_API_KEY";
        String GCContent = readFileContents("C:\\workspace\\tier1app-svn\\trunk\\tier1app\\test\\data\\g1\\g1-comma.txt");
        String contentType = "text";
        postRequest(endPoint, GCContent, contentType);
    }
}
