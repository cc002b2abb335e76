/*
 * Maps a failed Volley request to one sentence for the user, choosing the text by the error's
 * runtime class, and falls back to a generic sentence when no class matches.
 */
package com.welvito.welvito;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

public class VolleyErrorHelper {

    public static String getMessage(VolleyError error, Context context) {

        // The branches are tested in order, and in Volley NoConnectionError is a subclass of
        // NetworkError, so it has to be tested first or a lost connection would get the general
        // network text.
        if (error instanceof TimeoutError) {
            return "The server took too long to answer, please try again.";
        } else if (error instanceof NoConnectionError) {
            return "Cannot reach the server, please check your internet connection.";
        } else if (error instanceof AuthFailureError) {
            return "The server refused the request.";
        } else if (error instanceof ServerError) {
            // A ServerError may carry no response, and the code then reads 0: a 503 reply gives
            // "(503)", a missing response gives "(0)".
            int code = error.networkResponse != null ? error.networkResponse.statusCode : 0;
            return "The server had an error (" + code + "), please try again later.";
        } else if (error instanceof NetworkError) {
            return "A network error occurred, please try again.";
        } else if (error instanceof ParseError) {
            return "The server sent an answer that could not be read.";
        }
        return "An unexpected error occurred, please try again.";
    }
}
