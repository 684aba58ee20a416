/*
 * Static helpers that send HTTP GET or POST requests through one shared OkHttp client and hand
 * back the status, headers and either the raw body stream or a parsed result. init must be called
 * first, because every request goes through sClient. The downloadAndParse methods chain a request
 * method with downloadAndParseWithResponse, which runs the Parser over the body and then closes
 * the stream. Each request also sets the connect timeout on the shared client, so that setting
 * carries over to later calls.
 */
package com.sollevia.chacondio.api.provider;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.sollevia.chacondio.api.parser.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DataProvider {

    private static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
	private static OkHttpClient sClient;
    
	public static void init(OkHttpClient client) {
		sClient = client;
	}
	
    private DataProvider() {
    }
    
    /**
     * Sends a POST, then parses the body. Failures from the request or from the parser reach the
     * caller.
     */
    public static <T> Response<T> downloadAndParseWithPost(String url, String contentType,
        String postRawData, Map<String, String> headers, Parser<T> parser, int timeOut)
        throws Exception {

        Response<InputStream> response = makePostRequest(url, contentType, postRawData, headers,
            timeOut);

        return downloadAndParseWithResponse(response, parser);
    }
    
    public static <T> Response<T> downloadAndParseWithGet(String url, String contentType,
        Map<String, String> headers, Parser<T> parser, int timeOut)
        throws Exception {

        Response<InputStream> response = makeGetRequest(url, contentType, headers, timeOut);

        return downloadAndParseWithResponse(response, parser);
    }    

    /**
     * Parses the body if there is one and closes the stream afterwards. A null response gives
     * null, and a null body gives a Response whose data is null but which keeps the status and
     * headers. If the parser throws, the stream is not closed here.
     */
    public static <T> Response<T> downloadAndParseWithResponse(Response<InputStream> response,
        Parser<T> parser) throws Exception {

        Response<T> result = null;

        if (response != null) {
            result = Response.create(response.data != null ? parser.parse(response.data)
                : null, response.responseCode, response.headers);
            if (response.data != null) {
                try {
                    response.data.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }

        return result;
    }

    public static class Response<T> {
        public T data;
        public int responseCode;
        /**
         * Never set by create; it remains 0 unless a caller assigns it.
         */
        public int code;
        public Map<String, List<String>> headers;

        public static <T> Response<T> create(T data, int responseCode,
            Map<String, List<String>> headers) {
            return new Response<T>(data, responseCode, headers);
        }

        private Response(T data, int responseCode, Map<String, List<String>> headers) {
            this.data = data;
            this.responseCode = responseCode;
            this.headers = headers;
        }
    }

    /**
     * Builds the request with an optional Content-Type and extra headers, runs it synchronously on
     * the calling thread, and returns the open body stream. The caller must close that stream, as
     * downloadAndParseWithResponse does.
     */
    public static Response<InputStream> makeGetRequest(String url, String contentType, Map<String, String> headers, int timeOut)
            throws IOException {

    	Request.Builder requestBuilder = new Request.Builder().url(url);
        if (contentType != null) {
        	requestBuilder.addHeader("Content-Type", contentType);
        }
        if (headers != null) {
            for (String key : headers.keySet()) {
            	requestBuilder.addHeader(key, headers.get(key));
            }
        }

        // A timeOut of 0 or less falls back to 5000 ms. The value is stored on the shared client,
        // not on this request.
        sClient.setConnectTimeout(timeOut > 0 ? timeOut : DEFAULT_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        
        final Request request = requestBuilder.build();
        request.cacheControl().noCache();
        final com.squareup.okhttp.Response response = sClient.newCall(request).execute();
        final int responseCode = response.code();
        
        return Response.create(response.body().byteStream(), responseCode, response.headers().toMultimap());
    }
    
    public static Response<InputStream> makePostRequest(String url, String contentType,
            String rawData, Map<String, String> headers, int timeOut) throws IOException {
        
        // The body is built from contentType before the null check below, and rawData is sent as
        // the request body.
        RequestBody body = RequestBody.create(MediaType.parse(contentType), rawData);
        
        Request.Builder requestBuilder = new Request.Builder().url(url).post(body);
            
        if (contentType != null) {
        	requestBuilder.addHeader("Content-Type", contentType);
        }
        if (headers != null) {
            for (String key : headers.keySet()) {
            	requestBuilder.addHeader(key, headers.get(key));
            }
        }

        sClient.setConnectTimeout(timeOut > 0 ? timeOut : DEFAULT_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        
        final Request request = requestBuilder.build();
        request.cacheControl().noCache();
        final com.squareup.okhttp.Response response = sClient.newCall(request).execute();
        final int responseCode = response.code();
        
        return Response.create(response.body().byteStream(), responseCode, response.headers().toMultimap());
    }
    
    /**
     * Joins the entries as key=value pairs separated by '&', with each value run through
     * String.valueOf and then URL-encoded. Keys are not encoded. For example, {a=1, b="x y"} gives
     * "a=1&b=x+y", in the map's iteration order.
     */
    public static String makeUrlEncodedParams(Map<String, Object> params) {
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, Object> item : params.entrySet()) {
            try {
                if (content.length() > 0) {
                    content.append('&');
                }
                content.append(item.getKey()).append('=')
                        .append(URLEncoder.encode(String.valueOf(item.getValue()), "UTF8"));
            } catch (UnsupportedEncodingException e) {
                // The UTF8 encoding will always be fine
            }
        }
        return content.toString();
    }
    
}
