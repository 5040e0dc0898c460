/*
 * Splits a bucket name written as "(app)bucket" into its app and bucket parts. For example,
 * "(tools)data" gives app "tools" and bucket "data". A null name gives empty strings for both
 * parts. A name that does not start with a parenthesised part keeps the whole name as its bucket.
 */
package com.mathworks.storage.gds;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppBucket
{
    private final String fApp;
    private final String fBucket;

    public AppBucket(String bucketName)
    {
        fApp = bucketName != null ? extractApp(bucketName) : "";
        fBucket = bucketName != null ? extractBucket(bucketName) : "";
    }

    public String getBucket() {
        return fBucket;
    }

    public String getApp() {
        return fApp;
    }

    private String extractApp(String bucketName) {
        // The greedy group runs from the first "(" to the last ")". So "(a)(b)c" gives app "a)(b",
        // and "x(a)y" gives app "a".
        Pattern APP_PATTERN = Pattern.compile("\\((.*)\\)");
        Matcher m = APP_PATTERN.matcher(bucketName);

        if (m.find()) {
            return m.group(1);
        }

        return "";
    }

    private String extractBucket(String bucketName) {

        if (hasAppPart(bucketName)) {
            // Takes the text after the first ")", so "(a)(b)c" gives bucket "(b)c".
            Pattern BUCKET_PATTERN = Pattern.compile("\\)(.*)");
            Matcher m = BUCKET_PATTERN.matcher(bucketName);

            if (m.find()) {
                return m.group(1);
            }
        }

        return bucketName;
    }

    private boolean hasAppPart(String bucketName)
    {
        // Needs the name to start with "(" and contain a later ")". Only then is the bucket cut.
        Pattern APP_PART_EXISTS_PATTERN = Pattern.compile("^\\({1}.*\\){1}.*$");
        Matcher m = APP_PART_EXISTS_PATTERN.matcher(bucketName);

        return m.matches();
    }
}
