/*
 * Sends the app's JSON, multipart and download requests through one shared AsyncHttpClient and
 * turns the library's callbacks into calls on the caller's HttpResponseHandler. Each relative URL
 * is built from baseURL, and getAbsoluteURL and urlWithAccessTokenIfAppropriate add the session's
 * access token when the host falls under the configured domain. Each request is logged to
 * Crashlytics first, with the token masked by redactAccessToken. Failures reported by the library
 * go through logError before the handler gets an HttpException. The setters only fill fields,
 * which are read when a URL is built or a failure callback arrives, so a value set later does not
 * change a URL that was already built.
 */
package com.obletec.howler.lib.http;

import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obletec.howler.auth.Session;
import com.obletec.howler.event.ForceUpdateEvent;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.service.http.HttpRequestHandle;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import static com.google.common.base.Preconditions.checkNotNull;

public class HttpClientImpl implements HttpClient {

    private static final String TAG = HttpClientImpl.class.getSimpleName();

    /**
     * Name of the injected string that becomes the User-Agent of every request.
     */
    public static final String USER_AGENT = "user_agent";
    /**
     * Status logged for failures raised on the device before any response exists; unlike 0 and
     * 401, logError still sends it to Crashlytics.
     */
    public static final int CLIENT_ERROR_STATUS_CODE = -1;

    /**
     * One client serves every request, so its timeout, retry and user-agent settings apply to all
     * of them.
     */
    private final AsyncHttpClient client;
    /**
     * Source of the access token; while it is null, no URL gets a token.
     */
    private Session session;
    private EventBus eventBus;
    private String baseURL;
    /**
     * Host suffix that decides whether a URL gets the token; null turns token appending off.
     */
    private String domainToAppendAccessToken;

    @Inject
    public HttpClientImpl(@Named(USER_AGENT) String customUserAgent) {
        client = new AsyncHttpClient();
        // 120 * 1000 = 120000 ms, used by the library for both connecting and waiting for the
        // response.
        client.setTimeout(120 * 1000);
        // Zero retries means a failed request is reported once instead of being sent again; 60000
        // ms is the pause the library would use between retries.
        client.setMaxRetriesAndTimeout(0, 60 * 1000);
        client.setUserAgent(customUserAgent);
    }

    @Override
    public void setSession(Session session) {
        this.session = session;
    }

    @Override
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void setBaseURL(String apiURL) {
        baseURL = apiURL;
    }

    @Override
    public void setDomainToAppendAccessTokenAutomatically(String domain) {
        domainToAppendAccessToken = domain;
    }

    /**
     * Sends body as a UTF-8 application/json entity, or sends no entity when body is null; if the
     * entity cannot be built, the handler gets an HttpException with status 0 and nothing is sent.
     */
    @Override
    public void post(String relativeURL, Map<String, String> queryString, JSONObject body, HttpResponseHandler responseHandler) {
        checkNotNull(relativeURL);
        checkNotNull(responseHandler);

        String absoluteURL = getAbsoluteURL(relativeURL, queryString);

        StringEntity bodyEntity = null;
        if (body != null) {
            try {
                bodyEntity = new StringEntity(body.toString(), "utf-8");
                bodyEntity.setContentType("application/json");
            } catch (UnsupportedEncodingException e) {
                logError(CLIENT_ERROR_STATUS_CODE, e, "");
                responseHandler.onResponse(new HttpException(0, e), null);
                return;
            }
        }

        Crashlytics.log(
                Log.DEBUG,
                TAG,
                String.format(
                        "[POST] %s\n==== POST BODY ====\n%s",
                        redactAccessToken(absoluteURL),
                        body == null ? "" : body.toString()));

        // The content type argument is null because the entity already carries application/json.
        client.post(null, absoluteURL, bodyEntity, null, new AppJsonResponseHandler(responseHandler));
    }

    /**
     * Builds a multipart request with the JSON body as a part named json and each map entry as a
     * file part under its key; the returned handle can cancel the upload, and progressHandler,
     * when not null, gets upload progress.
     */
    @Override
    public HttpRequestHandle post(String relativeURL, JSONObject body, Map<String, File> fileMap,
            HttpResponseHandler responseHandler, HttpProgressHandler progressHandler) {
        checkNotNull(relativeURL);
        checkNotNull(responseHandler);

        String absoluteURL = getAbsoluteURL(relativeURL, null);

        RequestParams requestParams = new RequestParams();

        if (body != null) {
            InputStream jsonStream = new ByteArrayInputStream(body.toString().getBytes());
            // The final true lets the library close the in-memory stream once it has been sent.
            requestParams.put("json", jsonStream, "json", "application/json", true);
        }

        String fileInfos = "";
        if (fileMap != null) {
            for (String key : fileMap.keySet()) {

                try {
                    File file = fileMap.get(key);
                    // The paths are collected only for the debug log below.
                    fileInfos += file.getAbsolutePath();

                    requestParams.put(key, file);
                } catch (FileNotFoundException e) {
                    logError(CLIENT_ERROR_STATUS_CODE, e, "");
                    responseHandler.onResponse(new HttpException(0, e), null);
                    // The first file that cannot be opened ends the call before any request is
                    // sent; the returned handle has no native request, so cancelling it does
                    // nothing.
                    return new HttpRequestHandleImpl();
                }
            }

        }

        Crashlytics.log(
                Log.DEBUG,
                TAG,
                String.format(
                        "[POST] %s\n==== POST BODY ====\n%s\n==== FILE ====\n%s",
                        redactAccessToken(absoluteURL),
                        body == null ? "" : body.toString(),
                        fileInfos));

        RequestHandle requestHandle = client.post(absoluteURL, requestParams,
                new AppJsonResponseHandler(responseHandler, progressHandler));

        return new HttpRequestHandleImpl(requestHandle);
    }

    /**
     * Same flow as the JSON post, except that a failure to build the UTF-8 entity is thrown to the
     * caller as a RuntimeException instead of being passed to responseHandler.
     */
    @Override
    public void put(String relativeURL, Map<String, String> queryString, JSONObject body, HttpResponseHandler responseHandler) {
        checkNotNull(relativeURL);
        checkNotNull(responseHandler);

        String absoluteURL = getAbsoluteURL(relativeURL, queryString);

        StringEntity bodyEntity = null;
        if (body != null) {
            try {
                bodyEntity = new StringEntity(body.toString(), "utf-8");
                bodyEntity.setContentType("application/json");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        Crashlytics.log(
                Log.DEBUG,
                TAG,
                String.format(
                        "[PUT] %s\n==== PUT BODY ====\n%s",
                        redactAccessToken(absoluteURL),
                        body == null ? "" : body.toString()));

        client.put(null, absoluteURL, bodyEntity, null, new AppJsonResponseHandler(responseHandler));
    }


    /**
     * Sends a multipart PUT with an optional json part and an optional part named file, which is
     * always declared as image/jpg.
     */
    @Override
    public void put(String relativeURL, Map<String, String> queryString, JSONObject body, File file, HttpResponseHandler responseHandler) {
        checkNotNull(relativeURL);
        checkNotNull(responseHandler);
        String absoluteURL = getAbsoluteURL(relativeURL, queryString);
        RequestParams params = new RequestParams();
        if (body != null) {
            InputStream jsonStream = new ByteArrayInputStream(body.toString().getBytes());
            params.put("json", jsonStream, "json", "application/json");
        }
        if (file != null) {
            try {
                params.put("file", file, "image/jpg");
            } catch (FileNotFoundException e) {
                // The unopenable file goes only to logcat, not through logError, before the
                // handler gets status 0.
                Log.e(TAG, "Couldn't add file " + file.getAbsolutePath());
                responseHandler.onResponse(new HttpException(0, e), null);
                return;
            }
        }
        Crashlytics.log(
                Log.DEBUG,
                TAG,
                String.format(
                        "[PUT] %s with file====\n JSON: %s \n RequestParams: %s",
                        redactAccessToken(absoluteURL),
                        body == null ? "" : body.toString(),
                        params.toString()));
        try {
            // The multipart entity is built from params up front so it can go through the entity
            // form of put; building it can throw IOException, which reaches the handler with
            // status 0.
            client.put(null, absoluteURL, params.getEntity(new AppJsonResponseHandler(responseHandler)), null, new AppJsonResponseHandler(responseHandler));
        } catch (IOException e) {
            logError(CLIENT_ERROR_STATUS_CODE, e, "");
            responseHandler.onResponse(new HttpException(0, e), null);
        }

    }

    /**
     * Writes every failure to logcat; for example, CLIENT_ERROR_STATUS_CODE (-1) or a 500 is also
     * sent to Crashlytics together with the error string and the throwable.
     */
    private void logError(int statusCode, Throwable throwable, String errorString) {
        Log.e(TAG, String.format("[%d] %s", statusCode, errorString), throwable);

        // don't report status 0 or 401 to Crashlytics
        if (statusCode != 0 && statusCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
            Crashlytics.log(errorString);
            Crashlytics.logException(throwable);
        }
    }

    /**
     * Builds the URL with its query and any token, then sends a GET whose parsed JSON reaches
     * responseHandler through AppJsonResponseHandler.
     */
    @Override
    public void get(String relativeURL, Map<String, String> queryString, HttpResponseHandler responseHandler) {
        checkNotNull(relativeURL);

        String absoluteURL = getAbsoluteURL(relativeURL, queryString);

        Crashlytics.log(Log.DEBUG, TAG, "[GET] " + redactAccessToken(absoluteURL));

        client.get(absoluteURL, new AppJsonResponseHandler(responseHandler));
    }

    /**
     * targetURL must be absolute because baseURL is not prepended, though the token is still added
     * when the host matches; the returned DownloadJob gets onResponse(null) on success or an
     * HttpException on failure.
     */
    @Override
    public DownloadJob download(String targetURL, Map<String, String> queryString, String saveTo) {
        checkNotNull(targetURL);

        targetURL = urlWithAccessTokenIfAppropriate(targetURL, queryString);

        Crashlytics.log(Log.DEBUG, TAG, "Download file [GET] " + redactAccessToken(targetURL) + " to " + saveTo);

        final DownloadJob downloadJob = new DownloadJob(targetURL, saveTo);

        // The handler treats responses whose content type matches none of these as failures.
        String[] allowedTypes = new String[] { "audio/m4a", "audio/mp4" };

        client.get(targetURL, new BinaryHttpResponseHandler(allowedTypes) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

                FileOutputStream out = null;
                try {

                    Log.d(TAG, "Download file success");
                    // false overwrites any existing file at saveTo rather than appending to it.
                    out = new FileOutputStream(saveTo, false);

                    out.write(binaryData);

                    // null tells the job the download succeeded; a later failure to close the
                    // stream is only logged and does not change that.
                    downloadJob.onResponse(null);
                } catch (IOException e) {
                    Log.e(TAG, "Write to file failed", e);
                    // Status 0 marks a local write failure, and since logError is not called here,
                    // it stays out of Crashlytics.
                    downloadJob.onResponse(new HttpException(0, e));
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Write to file failed", e);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                // The server status is passed on unchanged, so 0 or 401 stay out of Crashlytics.
                logError(statusCode, error, "Download file error");

                HttpException httpException = new HttpException(statusCode, error);
                downloadJob.onResponse(httpException);
            }
        });

        return downloadJob;
    }

    /**
     * Like get, this request has no body, so its parameters travel only in the query string.
     */
    @Override
    public void delete(String relativeURL, Map<String, String> queryString, HttpResponseHandler responseHandler) {
        checkNotNull(relativeURL);

        String absoluteURL = getAbsoluteURL(relativeURL, queryString);

        Crashlytics.log(Log.DEBUG, TAG, "[DELETE] " + redactAccessToken(absoluteURL));

        client.delete(absoluteURL, new AppJsonResponseHandler(responseHandler));
    }

    private String getAbsoluteURL(String relativeURL, Map<String, String> queryString) {
        String targetURL = baseURL + relativeURL;

        return urlWithAccessTokenIfAppropriate(targetURL, queryString);
    }

    // Masks the access token so it does not end up in crash logs.
    private static String redactAccessToken(String url) {
        // For example, ?a=1&access_token=abc&b=2 becomes ?a=1&access_token=***&b=2, because the
        // masked value ends at the next & or at the end of the string.
        return url == null ? null : url.replaceAll("access_token=[^&]*", "access_token=***");
    }

    /**
     * Adds access_token when both session and the domain are set and the host matches, then
     * appends the parameters to targetURL. When queryString is supplied, the token is written into
     * the caller's own map.
     */
    private String urlWithAccessTokenIfAppropriate(String targetURL, Map<String, String> queryString) {
        if (session != null && domainToAppendAccessToken != null) {
            // Only a URL whose host is the domain or one of its subdomains gets the token; the
            // test ignores case.
            String host = Uri.parse(targetURL).getHost();
            String domain = domainToAppendAccessToken.toLowerCase();
            // With domain example.com, host API.example.com matches through the dot suffix and
            // example.com matches exactly, but badexample.com fails because the suffix must start
            // with a dot.
            boolean shouldAppendAccessToken = host != null
                    && (host.toLowerCase().equals(domain) || host.toLowerCase().endsWith("." + domain));
            if (shouldAppendAccessToken) {
                if (queryString == null) {
                    queryString = new HashMap<>();
                }
                queryString.put("access_token", session.getAccessToken());
            }
        }

        RequestParams requestParams = new RequestParams(queryString);
        // false leaves targetURL itself unencoded, and the encoded parameters are appended after ?
        // or &.
        return AsyncHttpClient.getUrlWithQueryString(false, targetURL, requestParams);
    }

    /**
     * Bridges the library's JSON callbacks to the app's handler: success delivers the parsed
     * object, failure delivers an HttpException, and upload progress goes to the optional progress
     * handler.
     */
    private class AppJsonResponseHandler extends JsonHttpResponseHandler {

        private final HttpResponseHandler responseHandler;
        private HttpProgressHandler httpProgressHandler;

        public AppJsonResponseHandler(HttpResponseHandler responseHandler) {
            this.responseHandler = responseHandler;
        }

        public AppJsonResponseHandler(HttpResponseHandler responseHandler, HttpProgressHandler httpProgressHandler) {
            this(responseHandler);
            this.httpProgressHandler = httpProgressHandler;
        }

        @Override
        public boolean getUseSynchronousMode() {
            // Returning false asks the library to deliver these callbacks asynchronously rather
            // than on the worker thread that ran the request.
            return false;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            Log.d(TAG, "Response\n" + response);

            // A null exception tells the caller the request succeeded.
            responseHandler.onResponse(null, response);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            logError(statusCode, throwable, errorResponse == null ? "" : errorResponse.toString());

            HttpException httpException = new HttpException(statusCode, throwable, errorResponse);
            responseHandler.onResponse(httpException, null);
            // This runs after the caller's handler, so the caller sees the failure before any
            // force-update event is posted.
            checkAndHandleForceUpdate(httpException);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Logs the raw response string of a failure without a JSON body.
            logError(statusCode, throwable, responseString == null ? "" : responseString);

            // Unlike the JSON variant, the raw string is not kept in the exception and no
            // force-update check is made.
            responseHandler.onResponse(new HttpException(statusCode, throwable), null);
        }

        @Override
        public void onProgress(int bytesWritten, int totalSize) {
            // Progress is dropped for every request except the multipart post, since only that one
            // passes a progress handler.
            if (httpProgressHandler != null) {
                httpProgressHandler.onProgress(bytesWritten, totalSize);
            }
        }

        @Override
        protected Object parseResponse(byte[] responseBody) throws JSONException {
            // A null body yields null without any parse attempt.
            if (responseBody == null) {
                return null;
            }
            Object result = null;
            String jsonString = getResponseString(responseBody, getCharset());
            if (!jsonString.isEmpty()) {
                // Non-empty text goes to the library parser unchanged.
                result = super.parseResponse(responseBody);
            } else {
                // If responseBody is an empty string, JSONTokener() would throw a JSONException.
                // Therefore return an empty JSONObject instead to avoid handling this JSONException.
                result = new JSONObject();
            }
            return result;
        }

        /**
         * eventBus is used without a null check, so setEventBus must have been called before a
         * failure with error code 41000 can arrive.
         */
        private void checkAndHandleForceUpdate(HttpException httpException) {
            // check force update error code
            if (httpException.getErrorCode() == 41000) {
                eventBus.post(new ForceUpdateEvent());
            }
        }
    }
}
