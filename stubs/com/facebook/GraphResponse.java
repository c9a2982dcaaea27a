// Stand-in for the Facebook SDK's GraphResponse: carries the stand-in Graph answer (JSON text) for printing.
package com.facebook;

public class GraphResponse {

    private final String rawResponse;

    GraphResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    @Override
    public String toString() {
        return "{Response: " + rawResponse + "}";
    }
}
