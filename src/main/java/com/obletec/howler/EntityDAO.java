/*
 * Base data-access class that maps one entity type to one SQLite table and runs every read and
 * write as a job on a shared SQLiteQueue, which executes jobs one at a time on its own connection.
 * Subclasses supply the table name and can extend getDBColumns, getEntity and the index or
 * foreign-key hooks. The private builders turn those columns into create, insert, update and
 * delete queries, all keyed on entity_id. Writes return Futures, while get, getEntities and count
 * block on complete(). Rows are read back by position, so the column order fixed at table creation
 * must match what getEntity and setSharedProperty read.
 */
package com.obletec.howler;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;
import com.almworks.sqlite4java.SQLiteStatement;
import com.obletec.howler.db.SQLCreateTableQuery;
import com.obletec.howler.db.SQLDeleteQuery;
import com.obletec.howler.db.SQLIndexQuery;
import com.obletec.howler.db.SQLInsertQuery;
import com.obletec.howler.db.SQLLiteBinder;
import com.obletec.howler.db.SQLQuery;
import com.obletec.howler.db.SQLSelectQuery;
import com.obletec.howler.db.SQLUpdateQuery;
import com.obletec.howler.db.column.Column;
import com.obletec.howler.db.column.ForeignKey;
import com.obletec.howler.db.column.LongColumn;
import com.obletec.howler.db.column.PrimaryKeyColumn;
import com.obletec.howler.db.condition.Condition;
import com.obletec.howler.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public abstract class EntityDAO<T extends Entity> {

    /**
     * Primary-key column. getCreateTableQuery adds it as the first column, and every update,
     * delete and id lookup uses it as the key.
     */
    public static final String ENTITY_ID = "entity_id";
    public static final String CREATED_TIME = "created_time";
    public static final String MODIFIED_TIME = "modified_time";
    private static final String TAG = "EntityDAO";

    /**
     * Every job in this class is queued here, so database work runs on the queue's thread in
     * submission order rather than on the caller's thread.
     */
    protected SQLiteQueue dbQueue;

    /**
     * Kept so getEntity can construct entities reflectively.
     */
    private Class<T> entityClass;

    public EntityDAO(SQLiteQueue queue, Class<T> entityClass) {
        dbQueue = queue;
        this.entityClass = entityClass;
    }

    /**
     * Used as-is in every built query and in the raw DELETE of clearData.
     */
    protected abstract String getTableName();

    protected SQLiteQueue getDBQueue() {
        return dbQueue;
    }

    /** Runs a COUNT(*) query on the queue and waits for its number. */
    protected int count(final SQLSelectQuery query) {
        // Blocks until the job has run. The query is expected to yield one row whose column 0
        // holds the count.
        return dbQueue.execute(new SQLiteJob<Integer>() {
            @Override
            protected Integer job(SQLiteConnection connection) throws Throwable {
                SQLiteStatement st = connection.prepare(query.toSQL());
                try {
                    query.bind(new SQLLiteBinder(st));
                    st.step();
                    return st.columnInt(0);
                } finally {
                    st.dispose();
                }
            }
        }).complete();
    }

    /**
     * Builds the table definition and attaches any foreign keys before rendering it to SQL, then
     * creates the indexes only after the table exists.
     */
    public Future<Void> createTableIfNeeded() {
        return dbQueue.execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection sqLiteConnection) throws Throwable {
                SQLCreateTableQuery createTableQuery = getCreateTableQuery();
                for ( ForeignKey foreignKey : getForeignKey() ) {
                    createTableQuery.addForeignKey(foreignKey);
                }
                sqLiteConnection.exec(createTableQuery.toSQL());

                for (SQLIndexQuery indexQuery : getIndexQueries()) {
                    sqLiteConnection.exec(indexQuery.toSQL());
                }

                return null;
            }
        });
    }

    /**
     * Hook for subclasses. The base class has no indexes and no foreign keys.
     */
    protected SQLIndexQuery[] getIndexQueries() { return new SQLIndexQuery[0]; }

    protected ForeignKey[] getForeignKey() {
        return new ForeignKey[0];
    }

    /**
     * Runs the subclass upgrade hook on the queue's connection, passing the schema version being
     * upgraded from. The base hook does nothing.
     */
    public Future<Void> upgradeTable(final int oldVersion) {
        return dbQueue.execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection sqLiteConnection) throws Throwable {
                upgrade(sqLiteConnection, oldVersion);
                return null;
            }
        });
    }

    protected void upgrade(SQLiteConnection sqLiteConnection, int oldVersion) throws SQLiteException {
        // do nothing
    }

    /**
     * Chooses by isInserted. An inserted entity is updated by entity_id and anything else is
     * inserted, so the Future yields a Boolean or a Long respectively.
     */
    public Future insertOrUpdate(final T entity) {
        if (entity.isInserted()) {
            return update(entity);
        } else {
            return insert(entity);
        }
    }

    /**
     * Executes the insert, then reads the row id SQLite assigned and writes it back to the entity
     * before returning it. The queue runs one job at a time on its connection, so no other insert
     * can run between the step and getLastInsertId.
     */
    public Future<Long> insert(final T entity) {
        return dbQueue.execute(new SQLiteJob<Long>() {
            @Override
            protected Long job(SQLiteConnection sqLiteConnection) throws Throwable {
                SQLiteStatement st = null;
                try {
                    st = executeQuery(sqLiteConnection, getInsertQuery(entity));
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }
                long entityId = sqLiteConnection.getLastInsertId();
                entity.setEntityId(entityId);
                return entityId;
            }
        });
    }

    public Future<Void> insert(final List<T> entities) {
        return dbQueue.execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection sqLiteConnection) throws Throwable {
                // One transaction wraps all rows so they are committed together. Unlike the single
                // insert, entity ids are not written back to the entities here.
                sqLiteConnection.exec("BEGIN TRANSACTION");
                for ( T entity : entities) {
                    SQLiteStatement st = null;
                    try {
                        st = executeQuery(sqLiteConnection, getInsertQuery(entity));
                    } finally {
                        if (st != null) {
                            st.dispose();
                        }
                    }
                }
                sqLiteConnection.exec("COMMIT TRANSACTION");

                return null;
            }
        });
    }

    /**
     * Blocks on the insert Future. Any failure, including interruption, is logged and rethrown
     * unchecked.
     */
    public void insertSync(T entity) {
        try {
            insert(entity).get();
        } catch (Exception e) {
            Log.severe(TAG, "Fail to insert entity with error: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public T get(long entityId) {
        SQLSelectQuery query = getSelectQuery(entityId);
        return get(query);
    }

    public T get(Column column) {
        // The column's value must be a String, because it is cast before the equality condition on
        // the column's name is built.
        SQLSelectQuery query = SQLQuery.select("*").from(getTableName()).where(Condition.eq(column.getName(), (String) column.getValue()));
        return get(query);
    }

    /**
     * Returns only the entity from the first matching row, or null when nothing matches. Errors
     * while preparing, binding or reading are logged and rethrown as RuntimeException.
     */
    public T get(final SQLSelectQuery query) {
        return dbQueue.execute(new SQLiteJob<T>() {
            @Override
            protected T job(SQLiteConnection sqLiteConnection) throws Throwable {
                SQLiteStatement st = null;
                try {
                    st = sqLiteConnection.prepare(query.toSQL());
                    query.bind(new SQLLiteBinder(st));
                    if (st.step()) {
                        return getEntity(st);
                    }
                } catch (Exception e) {
                    Log.severe(TAG, "Fail to get entity");
                    throw new RuntimeException(e);
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }

                return null;
            }
        }).complete();
    }

    /**
     * Hook for loading related data into an entity. The base implementation does nothing.
     */
    public void loadRelation(T entity) {}

    /**
     * Collects every returned row in the order SQLite yields them. A query with no matches gives
     * an empty list, not null.
     */
    public List<T> getEntities(final SQLSelectQuery query) {
        Log.finest(this, query.toSQL());
        return dbQueue.execute(new SQLiteJob<List<T>>() {
            @Override
            protected List<T> job(SQLiteConnection sqLiteConnection) throws Throwable {
                SQLiteStatement st = null;
                List<T> entities = new ArrayList<T>();
                try {
                    st = sqLiteConnection.prepare(query.toSQL());
                    query.bind(new SQLLiteBinder(st));
                    while (st.step()) {
                        T entity = getEntity(st);
                        entities.add(entity);
                    }
                } catch (Exception e) {
                    Log.severe(TAG, "Fail to get entity");
                    throw new RuntimeException(e);
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }

                return entities;
            }
        }).complete();
    }

    /**
     * Prepares, binds and steps the query once, which is all an insert, update or delete needs.
     * The caller owns the returned statement and must dispose it.
     */
    private SQLiteStatement executeQuery(SQLiteConnection connection, SQLQuery query) throws Exception {
        Log.finest(this, query.toString());
        SQLiteStatement st = connection.prepare(query.toSQL());
        query.bind(new SQLLiteBinder(st));
        st.step();
        return st;
    }

    /**
     * The statement is prepared from the first entity's update SQL and then only reset and rebound
     * for the rest. Every entity must therefore produce the same SQL text, with only the bound
     * values differing.
     */
    public Future<Void> update(final List<T> entities) {
        return dbQueue.execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection sqLiteConnection) throws Throwable {
                SQLiteStatement st = null;
                try {
                    for ( T entity : entities) {
                        SQLQuery query = getUpdateQuery(entity);
                        if (st == null) {
                            st = sqLiteConnection.prepare(query.toSQL());
                        } else {
                            st.reset();
                        }
                        query.bind(new SQLLiteBinder(st));
                        st.step();
                    }
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }

                return null;
            }
        });
    }

    /**
     * Returns true once the update statement has stepped without throwing, even if no row matched.
     * Any exception, including one raised while building the query, is swallowed and yields false.
     */
    public Future<Boolean> update(final T entity) {
        return dbQueue.execute(new SQLiteJob<Boolean>() {
            @Override
            protected Boolean job(SQLiteConnection sqLiteConnection) throws Throwable {
                boolean success = false;
                SQLiteStatement st = null;
                try {
                    st = executeQuery(sqLiteConnection, getUpdateQuery(entity));
                    success = true;
                } catch (Exception e) {
                    // failure is reported through the returned flag
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }
                return success;
            }
        });
    }

    /**
     * Same result contract as update(T), but uses a delete keyed on entity_id.
     */
    public Future<Boolean> remove(final T entity) {
        return dbQueue.execute(new SQLiteJob<Boolean>() {
            @Override
            protected Boolean job(SQLiteConnection sqLiteConnection) throws Throwable {
                boolean success = false;
                SQLiteStatement st = null;
                try {
                    st = executeQuery(sqLiteConnection, getDeleteQuery(entity));
                    success = true;
                } catch (Exception e) {
                    // failure is reported through the returned flag
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }
                return success;
            }
        });
    }

    /**
     * Base columns shared by every table. They fix result positions 1 and 2. A null entity is
     * passed when only column definitions are needed, as in getCreateTableQuery, and then both
     * values are 0.
     */
    protected List<Column> getDBColumns(T entity) {
        List<Column> columnList = new ArrayList<Column>();
        columnList.add(new LongColumn(CREATED_TIME, entity == null ? 0 : entity.getCreatedTime()));
        columnList.add(new LongColumn(MODIFIED_TIME, entity == null ? 0 : entity.getModifiedTime()));
        return columnList;
    }

    /**
     * entity_id goes first and getDBColumns(null) follows, so the table order is entity_id,
     * created_time, modified_time, then any columns a subclass appends.
     */
    private SQLCreateTableQuery getCreateTableQuery() {
        SQLCreateTableQuery query = SQLQuery.createTable(getTableName());
        query.addColumn(new PrimaryKeyColumn(ENTITY_ID));
        for (Column column : getDBColumns(null) ) {
            query.addColumn(column);
        }

        return query;
    }

    private SQLInsertQuery getInsertQuery(T entity) {
        SQLInsertQuery query = SQLQuery.insertInto(getTableName());
        for (Column column : getDBColumns(entity) ) {
            query.addColumnValue(column);
        }

        return query;
    }

    protected SQLSelectQuery getSelectQuery(long entityId) {
        return SQLQuery.select("*").from(getTableName()).where(Condition.eq(ENTITY_ID, entityId));
    }

    private SQLUpdateQuery getUpdateQuery(T entity) {
        SQLUpdateQuery query = SQLQuery.updateFrom(getTableName());
        for (Column column : getDBColumns(entity) ) {
            query.setColumnValue(column);
        }
        // getEntityId() is unboxed here, so the entity must already carry an id.
        query.where(Condition.eq(ENTITY_ID, entity.getEntityId().longValue()));

        return query;
    }

    private SQLDeleteQuery getDeleteQuery(T entity) {
        return SQLQuery.deleteFrom(getTableName()).where(Condition.eq(ENTITY_ID, entity.getEntityId().longValue()));
    }

    /**
     * 3 is the number of leading base columns: entity_id at 0, created_time at 1, modified_time at
     * 2. Columns a subclass appends start at this index in a SELECT * row.
     */
    protected int getBaseColumnOffset() {
        return 3;
    }

    /**
     * The entity class needs a public no-argument constructor, because getConstructor finds only
     * public ones. This base version fills in only the shared fields.
     */
    protected T getEntity(SQLiteStatement st) throws Exception {
        final Constructor<T> entityConstructor = entityClass.getConstructor();
        T entity = entityConstructor.newInstance();
        setSharedProperty(st, entity);

        return entity;
    }

    /**
     * Deletes every row but keeps the table and its indexes. Returns the queued job, which callers
     * can wait on.
     */
    public SQLiteJob<Void> clearData() {
        return dbQueue.execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection sqLiteConnection) throws Throwable {
                sqLiteConnection.exec("DELETE FROM " + getTableName());
                return null;
            }
        });
    }

    /**
     * Reads by position, relying on SELECT * returning columns in the order the table was created
     * with.
     */
    protected void setSharedProperty(SQLiteStatement st, T entity) throws SQLiteException {
        entity.setEntityId(st.columnLong(0));
        entity.setCreatedTime(st.columnLong(1));
        entity.setModifiedTime(st.columnLong(2));
    }

    /**
     * stop(true) lets jobs already queued finish before the queue stops, and join waits for that.
     * If the thread is interrupted, the stack trace is printed and the method returns without
     * waiting further.
     */
    public void close() {
        try {
            dbQueue.stop(true).join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
