package com.obletec.howler.service.http;

import com.google.common.eventbus.EventBus;
import com.obletec.howler.auth.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON requests to the API, relative to the base URL, and downloads from absolute URLs. The
 * session's token is added to URLs on the access-token domain.
 */
public interface HttpClient {
    /**
     * Either the error or the response is null.
     */
    interface HttpResponseHandler {
        void onResponse(HttpException error, JSONObject response);
    }

    interface HttpProgressHandler {
        void onProgress(int bytesWritten, int totalSize);
    }

    /**
     * One download to a local file. Completion handlers run once, on the thread that ends it, or at
     * once if it has already ended.
     */
    class DownloadJob {
        public interface DownloadCompletionHandler {
            void onDownloadCompleted(HttpException error);
        }

        private final List<DownloadCompletionHandler> completionHandlers = new ArrayList<>();
        private boolean finished;
        private HttpException error;

        /**
         * The URL and file are those of the request; the job only tracks its outcome.
         */
        public DownloadJob(String url, String saveTo) {
        }

        /**
         * A null error means the file was written.
         */
        public void onResponse(HttpException error) {
            List<DownloadCompletionHandler> handlers;
            synchronized (this) {
                this.error = error;
                finished = true;
                handlers = new ArrayList<>(completionHandlers);
                completionHandlers.clear();
            }
            for (DownloadCompletionHandler handler : handlers) {
                handler.onDownloadCompleted(error);
            }
        }

        public void addCompletionHandler(DownloadCompletionHandler handler) {
            synchronized (this) {
                if (!finished) {
                    completionHandlers.add(handler);
                    return;
                }
            }
            handler.onDownloadCompleted(error);
        }
    }

    void setSession(Session session);

    void setEventBus(EventBus eventBus);

    void setBaseURL(String baseURL);

    void setDomainToAppendAccessTokenAutomatically(String domain);

    void get(String relativeURL, Map<String, String> queryString, HttpResponseHandler responseHandler);

    void post(String relativeURL, Map<String, String> queryString, JSONObject body, HttpResponseHandler responseHandler);

    /**
     * Multipart: the body as part "json", and one part per file, named by its key.
     */
    HttpRequestHandle post(String relativeURL, JSONObject body, Map<String, File> fileMap,
            HttpResponseHandler responseHandler, HttpProgressHandler progressHandler);

    void put(String relativeURL, Map<String, String> queryString, JSONObject body, HttpResponseHandler responseHandler);

    /**
     * Multipart: the body, if any, as part "json" and the file, if any, as part "file".
     */
    void put(String relativeURL, Map<String, String> queryString, JSONObject body, File file,
            HttpResponseHandler responseHandler);

    void delete(String relativeURL, Map<String, String> queryString, HttpResponseHandler responseHandler);

    DownloadJob download(String absoluteURL, Map<String, String> queryString, String saveTo);
}
