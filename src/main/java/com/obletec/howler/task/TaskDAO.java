/*
 * Persists tasks in the task table and rebuilds them as concrete Task subclasses. getDBColumns
 * appends type, metadata and retry columns after the base entity columns, and getEntity reads them
 * back in that same order from the offset the base class reports, so the two methods must stay in
 * step. getTasks loads every row through the database queue, and getTaskCounts counts the rows of
 * one type.
 */
package com.obletec.howler.task;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;
import com.almworks.sqlite4java.SQLiteStatement;
import com.obletec.howler.EntityDAO;
import com.obletec.howler.db.SQLQuery;
import com.obletec.howler.db.SQLSelectQuery;
import com.obletec.howler.db.column.BooleanColumn;
import com.obletec.howler.db.column.Column;
import com.obletec.howler.db.column.TextColumn;
import com.obletec.howler.db.condition.Condition;

import java.util.ArrayList;
import java.util.List;

public class TaskDAO extends EntityDAO<Task> {
    public static final String TABLE_NAME = "task";
    public static final String IS_RETRY = "retry";
    public static final String TYPE = "type";
    public static final String TASK_META = "task_meta";

    public TaskDAO(SQLiteQueue dbQueue) {
        super(dbQueue, Task.class);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected List<Column> getDBColumns(Task entity) {
        // Starts from the base class columns, then appends this table's three columns in the order
        // getEntity expects.
        List<Column> columnList = super.getDBColumns(entity);

        // A null entity yields null or false values, so the column list keeps the same shape
        // without an entity.
        columnList.add(new TextColumn(TYPE,
                entity == null ? null : entity.getTaskType().toString()));
        // The metadata JSON is stored as text and passed back unchanged to the subclass's string
        // constructor.
        columnList.add(new TextColumn(TASK_META,
                entity == null ? null : entity.getTaskMeta().toString()));
        columnList.add(new BooleanColumn(IS_RETRY,
                entity != null && entity.isRetry()));

        return columnList;
    }

    @Override
    protected Task getEntity(SQLiteStatement st) throws Exception {
        int columnOffset = getBaseColumnOffset();
        // valueOf throws IllegalArgumentException for a stored name that is not in TaskType.
        Task.TaskType taskType = Task.TaskType.valueOf(st.columnString(columnOffset));
        String taskMeta = st.columnString(columnOffset + 1);
        // The retry flag is read back as an integer: 1 means true and any other value means false.
        boolean isRetry = st.columnInt(columnOffset + 2) == 1;

        Task task = null;
        // Each stored type maps to its class here; SEND_MESSAGE rebuilds a SendMessageTask from
        // its metadata.
        switch (taskType) {
            case SEND_MESSAGE:
                task = new SendMessageTask(taskMeta);
                break;
        }

        if (isRetry) {
            task.setRetry();
        }

        // Fills the base entity fields from the leading columns of the same row.
        setSharedProperty(st, task);
        return task;
    }

    public List<Task> getTasks() {
        // The query runs inside a SQLiteJob because sqlite4java uses a connection only on its
        // queue's own thread.
        class SelectTasksJob extends SQLiteJob<List<Task>> {
            @Override
            protected List<Task> job(SQLiteConnection connection)
                    throws Throwable {
                SQLSelectQuery query =
                        SQLQuery.select("*")
                                .from(getTableName());
                SQLiteStatement st = connection.prepare(query.toSQL());
                List<Task> taskList = new ArrayList<>();

                try {
                    while (st.step()) {
                        Task task = getEntity(st);
                        taskList.add(task);
                    }
                } finally {
                    // The statement is disposed even if building a task throws, and the exception
                    // then propagates out of the job.
                    st.dispose();
                }

                return taskList;
            }
        }

        // complete() blocks the calling thread until the queued job finishes, then returns its
        // list.
        return getDBQueue()
                .execute(new SelectTasksJob())
                .complete();
    }

    public int getTaskCounts(final Task.TaskType taskType) {
        return count(SQLQuery.select("COUNT(*)")
                .from(getTableName())
                .where(Condition.eq(TaskDAO.TYPE, taskType.toString())));
    }
}
