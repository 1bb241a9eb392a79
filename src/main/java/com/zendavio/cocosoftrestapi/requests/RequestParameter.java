package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.session.Login;

/**
 * Settings every request is built with: the login, the base URL of the server (ending with '/'),
 * the timeout in milliseconds, the number of retries, whether responses are logged, and the app
 * version sent in the X-App-Version header.
 */
public class RequestParameter {

    private Login login;
    private String baseURL;
    private int timeout;
    private int retries;
    private boolean debug;
    private String appVersion;

    public RequestParameter() {
    }

    public RequestParameter(Login login, String baseURL, int timeout, int retries, boolean debug, String appVersion) {
        this.login = login;
        this.baseURL = baseURL;
        this.timeout = timeout;
        this.retries = retries;
        this.debug = debug;
        this.appVersion = appVersion;
    }

    public Login getLogin() {
        return login;
    }

    public void setLogin(Login login) {
        this.login = login;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getRetries() {
        return retries;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getAppVersion() {
        return appVersion;
    }
}
