/*
 * Fetches the body of a web address as UTF-8 text for the chip-table parser in MainActivity.
 * getContents opens the connection and hands the stream to convertStreamToString, which reads it
 * line by line. Any IOException while opening or connecting ends in an empty string instead of an
 * exception.
 */
package com.evveria.scanner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;

class HttpUtils {

    static String getContents(String httpUrl) {
        String text = "";
        URL url;
        try {
            url = new URL(httpUrl);
            text = convertStreamToString(url.openConnection().getInputStream());
        } catch (IOException ignored) {
        }
        return text;
    }

    /**
     * Each line is rejoined with "\n", so CRLF endings come back as "\n" with a trailing newline.
     * A read error part-way returns the text read so far, and the stream is closed in either case.
     */
    private static String convertStreamToString(InputStream is) throws UnsupportedEncodingException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }


}
