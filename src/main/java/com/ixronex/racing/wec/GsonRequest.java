/*
 * Fetches a URL with a GET through Volley and turns the reply body into an object of the requested
 * class, using one Gson instance shared by every request. Volley calls parseNetworkResponse on its
 * network thread, which decodes the bytes with the charset named in the reply headers and returns
 * either the parsed object with its cache headers or a ParseError. deliverResponse then hands a
 * parsed object to the listener. Headers passed to the constructor replace Volley's defaults.
 */
package com.ixronex.racing.wec;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * A Volley request whose reply is parsed by Gson into an instance of the given class. DateTime
 * fields are read from ISO-8601 strings.
 */
public class GsonRequest<T> extends Request<T> {

    /**
     * A Gson instance can be used from several threads at once, so all requests share this one.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(DateTime.class, new JsonDeserializer<DateTime>() {
                @Override
                public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                        throws JsonParseException {
                    // Joda's DateTime constructor parses an ISO-8601 string. A non-string JSON
                    // value or a malformed string throws a RuntimeException, which
                    // parseNetworkResponse turns into a ParseError.
                    return new DateTime(json.getAsString());
                }
            })
            .create();

    private final Class<T> clazz;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;

    public GsonRequest(String url, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.clazz = clazz;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null map means no extra headers were given, so Volley's own defaults are sent.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // UTF-8 is used when the Content-Type header names no charset.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | RuntimeException e) {
            // An unknown charset and any Gson or DateTime failure all reach the error listener as
            // one ParseError instead of escaping on the network thread.
            return Response.error(new ParseError(e));
        }
    }
}
