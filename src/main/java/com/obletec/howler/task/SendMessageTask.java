/*
 * Sends one stored message to the server as a retryable background task, identified only by its
 * message entity id so the task can be saved as JSON metadata and rebuilt later. execute reads the
 * message, builds the request body, checks that every attached file is still on disk, then posts
 * to /messages. The response callback decides through the shared needRetry flag whether the task
 * should run again, then reports back through the completion handler. cancel sets the same flags
 * and aborts the request whose handle execute stored.
 */
package com.obletec.howler.task;

import com.obletec.howler.HowlerService;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.service.http.HttpRequestHandle;
import com.obletec.howler.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageTask extends Task {
    /**
     * Key under which getTaskMeta writes the entity id and the string constructor reads it back,
     * so both sides use the same key.
     */
    public static final String MESSAGE_ENTITY_ID = "message_entity_id";

    private final long messageEntityId;
    private HttpRequestHandle requestHandle;
    private boolean cancelled = false;
    /**
     * Starts true, so a run that ends without a definite outcome, such as a transport error or a
     * 5xx status, is run again; it is set false on success, on a 4xx status, on a missing file or
     * on cancel.
     */
    private boolean needRetry = true;

    public SendMessageTask(long messageEntityId) {
        this.messageEntityId = messageEntityId;
    }

    /**
     * Rebuilds a task from the JSON produced by getTaskMeta, e.g. {"message_entity_id":42} gives
     * entity id 42; a missing key throws JSONException.
     */
    public SendMessageTask(String taskMeta) throws JSONException {
        this.messageEntityId = new JSONObject(taskMeta).getLong(MESSAGE_ENTITY_ID);
    }

    @Override
    public void execute(final HowlerService howlerService, final TaskCompletedHandler handler) {
        final MessageManager messageManager = howlerService.getMessageManager();
        final HttpClient httpClient = howlerService.getHttpClient();
        final Message message = messageManager.getMessage(messageEntityId);

        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("client_id", message.getRequestId());
            // Tells the server whether this is a repeat attempt; the flag comes from the base
            // class, which TaskManager sets after the first execution.
            requestJson.put("retry", isRetry());
            requestJson.put("type", message.getType());
            requestJson.put("to", message.getTo());
            requestJson.put("metadata", message.getRawMeta());
        } catch (JSONException ex) {
            // A failure to build the body is rethrown unchecked instead of being reported through
            // the handler, so it does not take the retry path.
            throw new RuntimeException(ex);
        }

        // Check file exists
        final Map<String, File> fileMap = message.getFileMap();
        for (String fileName : fileMap.keySet()) {
            final File file = fileMap.get(fileName);
            // A missing attachment cannot succeed on a later attempt, so the task is marked final
            // and completed with a FileNotFoundException before any request is made; requestHandle
            // stays unset in that case.
            if (!file.exists()) {
                needRetry = false;
                handler.onTaskCompleted(this, false, new FileNotFoundException("Path " + file.getPath()));
                return;
            }
        }

        requestHandle = httpClient.post("/messages", requestJson, fileMap,
                new HttpClient.HttpResponseHandler() {
                    @Override
                    public void onResponse(HttpException error, JSONObject response) {
                        if (error == null) {
                            try {
                                // A failure to process the response is logged, but the send still
                                // counts as done because no HTTP error was returned.
                                messageManager.processMessageSentResponse(message, response);
                            } catch (JSONException e) {
                                ExceptionLogger.getInstance().log(e);
                                Log.severe(this, "Process message response failed", e);
                            }

                            needRetry = false;
                        } else if (error.getStatusCode() >= 400 && error.getStatusCode() < 500) {
                            needRetry = false;
                        }

                        // The second argument is the cancelled flag, not success; error carries
                        // the failure and is null on success.
                        handler.onTaskCompleted(SendMessageTask.this, cancelled, error);
                    }
                },
                new HttpClient.HttpProgressHandler() {
                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {

                    }
                });
    }

    @Override
    public void cancel() {
        this.cancelled = true;
        this.needRetry = false;
        // needRetry is cleared before aborting, so if completion is reported after this,
        // TaskManager removes the task instead of running it again.
        requestHandle.cancel();
    }

    @Override
    public void setError(HowlerService howlerService, Exception e) {
        MessageManager messageManager = howlerService.getMessageManager();
        messageManager.notifySentMessageError(this.messageEntityId, e);
    }

    @Override
    public boolean needRetry() {
        return needRetry;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.SEND_MESSAGE;
    }

    @Override
    public JSONObject getTaskMeta() {
        JSONObject metadata = new JSONObject();
        try {
            metadata.put(MESSAGE_ENTITY_ID, messageEntityId);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return metadata;
    }
}
