/*
 * Runs persisted tasks one at a time. Tasks are stored before they are queued, and the head of the
 * priority queue is the task that runs. onTaskCompleted either runs that task again or removes it
 * from both the table and the queue, then starts the next one. Every public method except
 * getTasksCount is synchronized, so adds and completions do not interleave on the queue.
 */
package com.obletec.howler.task;

import com.obletec.howler.HowlerService;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.util.Log;

import java.util.PriorityQueue;
import java.util.concurrent.ExecutionException;

public class TaskManager implements Task.TaskCompletedHandler {
    private final PriorityQueue<Task> taskQueue = new PriorityQueue<>();
    private final TaskDAO taskDAO;
    private final HowlerService service;

    public TaskManager(TaskDAO taskDAO, HowlerService service) {
        this.taskDAO = taskDAO;
        this.service = service;
    }

    public synchronized void loadTasksFromDisk() {
        // Only the head is started here; the rest wait for completions.
        taskQueue.addAll(taskDAO.getTasks());
        executeNextTask();
    }

    public synchronized void add(Task task) {
        // Tasks loaded from disk are already inserted, so only new tasks are written; get() waits
        // for the insert, so the row exists before the task runs.
        if (!task.isInserted()) {
            try {
                taskDAO.insert(task).get();
            } catch (InterruptedException | ExecutionException e) {
                Log.severe(this, "Insert task failed", e);
                task.setError(service, e);
                return;
            }
        }

        // An empty queue means nothing is running, so the new task starts now; otherwise it waits
        // until the running task completes.
        boolean shouldExecuteImmediately = taskQueue.isEmpty();
        taskQueue.add(task);
        if (shouldExecuteImmediately) {
            executeTask(task);
        } else {
            Log.fine(this, "Task is executing, enqueue task " + task);
        }
    }

    private void executeTask(Task task) {
        Log.fine(this, "Execute task " + task);
        task.execute(this.service, this);
        // The task is marked as a retry right after it starts and is saved, so a task reloaded
        // after the app stops mid-send reports itself as a retry.
        task.setRetry();
        taskDAO.update(task);
    }

    @Override
    public synchronized void onTaskCompleted(Task task, boolean cancel, Exception error) {
        if (error != null) {
            ExceptionLogger.getInstance().log(error);
        }

        Log.fine(this, String.format("%s completed, cancelled: %s, error: %s",
                task, cancel, error));
        // A task that asks to be retried runs again at once, with no delay between attempts.
        if (task.needRetry()) {
            executeTask(task);
        } else {
            taskDAO.remove(task);
            // Removes the queue head, which is the task that was running.
            taskQueue.remove();
            executeNextTask();
        }
    }

    private void executeNextTask() {
        Task nextTask = taskQueue.peek();
        if (nextTask != null) {
            executeTask(nextTask);
        }
    }

    public int getTasksCount(Task.TaskType taskType) {
        return taskDAO.getTaskCounts(taskType);
    }
}
