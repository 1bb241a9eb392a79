/*
 * Splits a raw error string into plain message text and an optional link written as
 * [url=target]title[/url], so the text and the link can be shown separately.
 */
package com.zendavio.basebookingapp.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActionErrorMessage {
    private String message, urlTitle, url;

    public ActionErrorMessage(String message, String urlTitle, String url) {
        this.message = message;
        this.urlTitle = urlTitle;
        this.url = url;
    }

    public String getMessage() {
        return message;
    }

    public String getUrlTitle() {
        return urlTitle;
    }

    public String getUrl() {
        return url;
    }

    public static ActionErrorMessage fromString(String s) {
        String urlRegex = "\\[url=(.+?)\\](.+?)\\[/url\\]";
        Pattern pattern = Pattern.compile(urlRegex);

        String message, urlTitle = "", url = "";
        Matcher matcher = pattern.matcher(s);
        // Only the first link fills url and urlTitle, but replaceAll strips every link from the
        // message. With no link, both stay empty strings. For example, "Failed [url=a]b[/url]"
        // gives message "Failed ", url "a" and title "b".
        if (matcher.find()) {
            url = matcher.group(1);
            urlTitle = matcher.group(2);
        }
        message = matcher.replaceAll("");
        return new ActionErrorMessage(message, urlTitle, url);
    }
}
