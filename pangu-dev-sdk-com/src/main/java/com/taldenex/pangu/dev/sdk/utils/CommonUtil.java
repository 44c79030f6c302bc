package com.taldenex.pangu.dev.sdk.utils;

import com.taldenex.pangu.dev.sdk.exception.PanguDevSDKException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common Util
 */
public class CommonUtil {
    private static final Logger log = LoggerFactory.getLogger(CommonUtil.class);

    private static final Set<Character> RE_KEYS = new HashSet<>(Arrays.asList(
            '$', '(', ')', '*', '+', '.', '[', ']', '?', '\\', '^', '{', '}', '|'));

    /**
     * get current date using yyyy-MM-dd HH:mm:ss format
     *
     * @return current date
     */
    public static String currentDate() {
        return currentDate("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Format current time with format.
     *
     * @param format format string
     * @return current date
     */
    public static String currentDate(String format) {
        // A new formatter is built per call because SimpleDateFormat holds mutable state and
        // cannot be shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date());
    }

    /**
     * get date with prev seconds using yyyy-MM-dd HH:mm:ss format
     *
     * @param seconds past seconds
     * @return date string using yyyy-MM-dd HH:mm:ss format
     */
    public static String pastDate(int seconds) {
        return pastDate(seconds, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * get date with prev seconds
     *
     * @param seconds past seconds
     * @param format format string
     * @return date string using the given format
     */
    public static String pastDate(int seconds, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // The 1000L multiplier makes the product long, so large second counts do not overflow int
        // before the subtraction.
        return sdf.format(new Date(System.currentTimeMillis() - seconds * 1000L));
    }

    /**
     * read resource content
     *
     * @param resourceName resourceName
     * @return resource text content
     */
    public static String getResourceContent(String resourceName) {
        try (InputStream inputStream = PromptRepoUtil.class.getClassLoader().getResourceAsStream(resourceName)) {
            if (inputStream == null) {
                throw new PanguDevSDKException("resource not exists or error. name: " + resourceName);
            }
            // readLine drops the line terminators, so CRLF input comes back joined with plain
            // "\n".
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                    buffer.append("\n");
                }
                // Only the one trailing newline added by the loop is removed. For lines "a" and
                // "b" the result is "a\nb".
                return StringUtils.removeEnd(buffer.toString(), "\n");
            } catch (IOException ioException) {
                throw new PanguDevSDKException("resource reader error. message: " + ioException.getLocalizedMessage());
            }
        } catch (IOException e) {
            throw new PanguDevSDKException("resource not exists or error. name: " + resourceName);
        }
    }

    /**
     * parse url to URI object,
     * if url is invalid, will return null,
     * if url has no scheme, scheme://{url} will be parsed
     *
     * @param url url string
     * @return URI object
     */
    public static URI parseUri(String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        try {
            // Without "://" the text would not parse into host and port. A placeholder scheme is
            // added, so "host:8080/p" yields host "host" and port 8080.
            if (url.indexOf("://") == -1) {
                return new URI("scheme://" + url);
            } else {
                return new URI(url);
            }
        } catch (URISyntaxException e) {
            log.warn("uri syntax exception. {}", url);
            return null;
        }
    }

    /**
     * escape re special characters
     *
     * @param content special characters
     * @return escaped string
     */
    public static String escapeRe(String content) {
        if (StringUtils.isEmpty(content)) {
            return content;
        }
        StringBuilder builder = new StringBuilder();
        int len = content.length();
        for (int idx = 0; idx < len; idx++) {
            char current = content.charAt(idx);
            // Each listed character gets one backslash before it, so "a.b(c)" becomes "a\.b\(c\)".
            // All other characters pass through unchanged.
            if (RE_KEYS.contains(current)) {
                builder.append('\\');
            }
            builder.append(current);
        }
        return builder.toString();
    }

    /**
     * clean message
     *
     * @param message message
     * @return cleaned message
     */
    public static String cleanMessage(String message) {
        String mask = "*****";
        // Messages of five characters or fewer, null or empty, are returned unmasked.
        if (!StringUtils.isEmpty(message) && message.length() > mask.length()) {
            int middleIndex = message.length() / 2;
            StringBuilder sb = new StringBuilder(message);
            // The replace end is clipped to the length. "abcdefghij" (10) becomes "abcde*****",
            // while "abcdefg" (7) becomes "abc*****", one character longer than the input.
            sb.replace(middleIndex, middleIndex + mask.length(), mask);
            return sb.toString();
        } else {
            return message;
        }
    }
}
