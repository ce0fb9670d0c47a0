/*
 * Performs one blocking HTTP request described by a JSON string and reports the outcome as a JSON
 * object with "statuscode" and "content". simpleRequestJson reads the url, query parameters,
 * method, body, content type and encoding, extra headers and authorization from the input. It
 * builds the request with the Google HTTP client over the java.net transport and turns the
 * response body into text through parseAsString, which picks the charset with getContentCharset.
 * Exceptions from building or sending the request do not leave the method: HTTP error statuses and
 * every other exception come back in the same result shape.
 */
package de.elronex.v8test.helper;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.EmptyContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.Charsets;
import com.google.api.client.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class HttpHelper {
    public static JsonObject simpleRequestJson(final String jsonString) {
        JsonObject jsonObjectresp;
        try {
            final JsonObject inputData = Json.parse(jsonString).asObject();

            HttpTransport httpTransport = new NetHttpTransport();
            HttpRequestFactory requestFactory = httpTransport.createRequestFactory();

            GenericUrl url = new GenericUrl(inputData.getString("url", "url not set"));
            JsonValue queryParams = inputData.get("queryParams");
            // Each array element must be an object with "key" and "value", and entries with an
            // empty key are skipped. An element that is not an object makes asObject throw, which
            // ends in the generic catch with statuscode -111.
            if (queryParams != null && queryParams.isArray()) {
                for (JsonValue entry : queryParams.asArray()) {
                    String key = entry.asObject().getString("key", "");
                    String value = entry.asObject().getString("value", "");
                    if (!Util.isEmptyString(key)) {
                        url.put(key, value);
                    }
                }
            }
            String method = inputData.getString("method", "GET");
            String contentType = inputData.getString("contentType", "text/plain");
            String rawData = inputData.getString("rawData", "");
            String contentEncoding = inputData.getString("contentEncoding", "");
            // A body is sent only when rawData is non-empty, encoded in the platform default
            // charset. The content object carries no type of its own; the contentType value is set
            // as a header below, and it defaults to "text/plain".
            HttpContent content = !Util.isEmptyString(rawData) ? new ByteArrayContent(null, rawData.getBytes()) : new EmptyContent();
            HttpRequest request = requestFactory.buildRequest(method, url, content);
            HttpHeaders httpHeaders = request.getHeaders();
            if (!Util.isEmptyString(contentType)) {
                httpHeaders.setContentType(contentType);
            }
            if (!Util.isEmptyString(contentEncoding)) {
                httpHeaders.setContentEncoding(contentEncoding);
            }
            JsonValue headers = inputData.get("headerData");
            if (headers != null && headers.isArray()) {
                // Same key/value layout as queryParams; entries with an empty key are skipped.
                for (JsonValue entry : headers.asArray()) {
                    String key = entry.asObject().getString("key", "");
                    String value = entry.asObject().getString("value", "");
                    if (!Util.isEmptyString(key)) {
                        httpHeaders.set(key, value);
                    }
                }
            }
            if (inputData.get("basicAuth") != null) {
                // basicAuth must be an object; a missing username or password becomes an empty
                // string.
                JsonObject basicAuth = inputData.get("basicAuth").asObject();
                httpHeaders.setBasicAuthentication(
                        basicAuth.getString("username", ""),
                        basicAuth.getString("password", "")
                );
            }
            // This runs after basicAuth, and both write the Authorization header, so a non-empty
            // "authorization" replaces the Basic credentials.
            String authorization = inputData.getString("authorization", "");
            if (!Util.isEmptyString(authorization)) {
                httpHeaders.setAuthorization(authorization);
            }

            HttpResponse response = request.execute();
            // The body is read in full before disconnect in the finally block releases the
            // connection, including when reading fails.
            try {
                jsonObjectresp = new JsonObject()
                        .add("statuscode", response.getStatusCode())
                        .add("content", parseAsString(response));
            } finally {
                response.disconnect();
            }
        } catch (HttpResponseException e) {
            // By default the Google client throws this for non-success statuses, so a 404 lands
            // here with its status and body text instead of in the normal path.
            jsonObjectresp = new JsonObject()
                    .add("statuscode", e.getStatusCode())
                    .add("content", e.getContent());
        } catch (Exception e) {
            // -111 marks failures that carry no HTTP status, such as invalid input JSON or network
            // errors, and the exception message becomes the content.
            jsonObjectresp = new JsonObject()
                    .add("statuscode", -111)
                    .add("content", e.getMessage());
        }
        return jsonObjectresp;
    }

    public static String parseAsString(HttpResponse response) throws IOException {
        InputStream content = response.getContent();
        if (content == null) {
            return "";
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOUtils.copy(content, out);
            // The whole body is buffered first and then decoded in one step with the chosen
            // charset.
            return out.toString(getContentCharset(response).name());
        }
    }

    public static Charset getContentCharset(HttpResponse response) {
        HttpMediaType mediaType = response.getMediaType();
        if (mediaType != null) {
            if (mediaType.getCharsetParameter() != null) {
                return mediaType.getCharsetParameter();
            }
            // "application/json" without a charset gives UTF-8, "text/html" without one gives
            // ISO-8859-1, and "text/html; charset=utf-8" gives the stated charset.
            if ("application".equals(mediaType.getType()) && "json".equals(mediaType.getSubType())) {
                return Charsets.UTF_8;
            }
        }
        return Charsets.ISO_8859_1;
    }
}
