/*
 * Checks that send-message tasks written to SQLite can be read back with their retry flag and
 * metadata, and that the order the Task class gives them puts the first saved task first. It also
 * checks that removal returns true and leaves the other row, and that counting tasks releases its
 * lock so a second connection can delete. Each test opens a fresh temporary file.
 */
package com.obletec.howler.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.almworks.sqlite4java.SQLiteQueue;
import com.obletec.howler.TestDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.PriorityQueue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskDAOTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file;
    private SQLiteQueue queue;
    private TaskDAO taskDAO;

    @Before
    public void setUp() throws Exception {
        // Kept so the second test can open another connection on the same file.
        file = folder.newFile("howler.db");
        queue = TestDatabase.open(file);
        taskDAO = new TaskDAO(queue);
        TestDatabase.createTables(taskDAO);
    }

    @After
    public void tearDown() throws Exception {
        TestDatabase.close(queue);
    }

    @Test
    public void tasksSurviveARestartInTheOrderTheyWereSaved() throws Exception {
        // The numbers are message entity ids, stored in each task's metadata under
        // MESSAGE_ENTITY_ID.
        Task first = new SendMessageTask(42);
        Task second = new SendMessageTask(7);
        taskDAO.insert(first).get();
        taskDAO.insert(second).get();
        // The retry flag only reaches the database through the update that follows.
        first.setRetry();
        taskDAO.update(first).get();
        assertEquals(2, taskDAO.getTaskCounts(Task.TaskType.SEND_MESSAGE));

        // Reloaded, like TaskManager.loadTasksFromDisk: the head is the task saved first.
        PriorityQueue<Task> reloaded = new PriorityQueue<>();
        // The rows are added in reverse, so the order polled out comes from the tasks' own
        // ordering, not from the order they were added.
        reloaded.add(taskDAO.getTasks().get(1));
        reloaded.add(taskDAO.getTasks().get(0));
        Task head = reloaded.poll();
        assertEquals(first, head);
        assertTrue(head.isRetry());
        // 42 is the id the first task was created with, so the metadata survived the round trip.
        assertEquals(42, head.getTaskMeta().getLong(SendMessageTask.MESSAGE_ENTITY_ID));
        Task next = reloaded.poll();
        assertFalse(next.isRetry());
        assertEquals(7, next.getTaskMeta().getLong(SendMessageTask.MESSAGE_ENTITY_ID));

        // Removing the head leaves only the second task, which shows that remove deletes just the
        // matching row.
        assertTrue(taskDAO.remove(head).get());
        List<Task> left = taskDAO.getTasks();
        assertEquals(1, left.size());
        assertEquals(second, left.get(0));
    }

    @Test
    public void countingTasksLeavesTheDatabaseFreeToWrite() throws Exception {
        taskDAO.insert(new SendMessageTask(1)).get();
        // The count runs first, so any lock it still held would block the delete below.
        assertEquals(1, taskDAO.getTaskCounts(Task.TaskType.SEND_MESSAGE));
        // A statement left undisposed keeps its read lock: another connection could not write.
        TestDatabase.execElsewhere(file, "DELETE FROM task");
    }
}
