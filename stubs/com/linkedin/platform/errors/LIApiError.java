// Stand-in for the LinkedIn Mobile SDK's LIApiError: why a stand-in API request failed.
package com.linkedin.platform.errors;

public class LIApiError {

    private final String message;

    public LIApiError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
