// Stand-in for the Facebook SDK's GraphResponse: carries only the request's error, or none.
package com.facebook;

public class GraphResponse {

    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
