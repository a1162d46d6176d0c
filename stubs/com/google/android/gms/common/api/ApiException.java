// Stand-in for Google Play services' ApiException: a failure carrying a status code (for example
// 4 = sign-in required, 12501 = sign-in cancelled).
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public ApiException(int statusCode) {
        super("status " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
