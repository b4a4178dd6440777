package com.obletec.howler.task;

import com.obletec.howler.Entity;
import com.obletec.howler.HowlerService;

import org.json.JSONObject;

/**
 * A stored unit of background work. Tasks are ordered by entity id, so they run in the order they
 * were saved and a later task never gets ahead of the one running.
 */
public abstract class Task extends Entity implements Comparable<Task> {

    /**
     * Stored by name; every type needs a case in TaskDAO.getEntity.
     */
    public enum TaskType { SEND_MESSAGE }

    public interface TaskCompletedHandler {
        void onTaskCompleted(Task task, boolean cancel, Exception error);
    }

    private boolean retry;

    public abstract void execute(HowlerService service, TaskCompletedHandler handler);

    public abstract void cancel();

    public abstract void setError(HowlerService service, Exception e);

    public abstract boolean needRetry();

    public abstract TaskType getTaskType();

    public abstract JSONObject getTaskMeta();

    public boolean isRetry() {
        return retry;
    }

    public void setRetry() {
        this.retry = true;
    }

    @Override
    public int compareTo(Task other) {
        return getEntityId().compareTo(other.getEntityId());
    }
}
