/*
 * Maps LocalUser entities to rows of the local_user table and back, on top of the queued SQLite
 * access that EntityDAO provides. getDBColumns decides which values are written and in what order,
 * getEntity reads them back by position in that same order, and upgrade adds newer columns to
 * older databases. Phone and relationship lists are stored as JSON text, and labelled lists are
 * stored as serialized blobs. Deletes and score updates build their own statements and run them as
 * jobs on the shared SQLiteQueue. Reads either sort by name or pick the highest relevance scores.
 */
package com.obletec.howler.user;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;
import com.almworks.sqlite4java.SQLiteStatement;
import com.obletec.howler.EntityDAO;
import com.obletec.howler.db.SQLDeleteQuery;
import com.obletec.howler.db.SQLIndexQuery;
import com.obletec.howler.db.SQLLiteBinder;
import com.obletec.howler.db.SQLQuery;
import com.obletec.howler.db.SQLSelectQuery;
import com.obletec.howler.db.SQLType;
import com.obletec.howler.db.SQLUpdateQuery;
import com.obletec.howler.db.Sort;
import com.obletec.howler.db.column.BlobColumn;
import com.obletec.howler.db.column.BooleanColumn;
import com.obletec.howler.db.column.Column;
import com.obletec.howler.db.column.IntColumn;
import com.obletec.howler.db.column.LongColumn;
import com.obletec.howler.db.column.TextColumn;
import com.obletec.howler.db.condition.Condition;
import com.obletec.howler.util.ObjectSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class LocalUserDAO extends EntityDAO<LocalUser> {

    public static String TABLE_NAME = "local_user";

    /**
     * Column names. Where each column sits in a row is set by the order in which getDBColumns and
     * getEntity use these names, not by the order they are listed here.
     */
    public static final String NAME = "name";
    public static final String PHONE = "phone";
    public static final String AVATAR_URL = "avatar_url";
    public static final String STATUS = "status";
    public static final String DUMMY = "dummy";
    public static final String LAST_ACTIVITY_TIME = "last_activity_time";
    public static final String ID = "id";
    public static final String PHONES = "phones";
    public static final String CONTACT_ID = "contact_id";
    public static final String RELATIONSHIPS = "relationships";
    public static final String RELEVANCE_SCORE = "relevance_score";
    public static final String PHONES_WITH_LABEL = "phones_with_label";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String RELATIONS_WITH_LABEL = "relations_with_label";
    public static final String DIRTY = "dirty";

    public LocalUserDAO(SQLiteQueue queue) {
        super(queue, LocalUser.class);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected void upgrade(SQLiteConnection sqLiteConnection, int oldVersion) throws SQLiteException {
        if (oldVersion < 3) {
            sqLiteConnection.exec("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + RELATIONSHIPS + " " + SQLType.TEXT.getValue());
            sqLiteConnection.exec("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + RELEVANCE_SCORE + " " + SQLType.LONG.getValue());
        }
        if (oldVersion < 5) {
            sqLiteConnection.exec("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + PHONES_WITH_LABEL + " " + SQLType.BLOB.getValue());
            sqLiteConnection.exec("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIRST_NAME + " " + SQLType.TEXT.getValue());
            sqLiteConnection.exec("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + LAST_NAME + " " + SQLType.TEXT.getValue());
            sqLiteConnection.exec("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + RELATIONS_WITH_LABEL + " " + SQLType.BLOB.getValue());
            // This must run after the ALTER statements above, because it writes into the
            // phones_with_label column they create.
            migratePhones(sqLiteConnection);
        }

        if (oldVersion < 6) {
            sqLiteConnection.exec("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + DIRTY + " " + SQLType.BOOLEAN.getValue());
        }
    }

    /**
     * Copies each row's JSON phone list into phones_with_label as a list of Phone objects whose
     * first two fields are empty strings. For example, the text ["123","456"] becomes two Phone
     * entries holding those numbers. All rows are read into memory and the select statement is
     * disposed before any update is issued.
     */
    private void migratePhones(SQLiteConnection sqLiteConnection) throws SQLiteException {
        Map<Long, List<Phone>> phoneMap = new HashMap<>();
        SQLiteStatement st = null;
        try {
            st = sqLiteConnection.prepare(
                    SQLQuery.select("entity_id", PHONES).from(TABLE_NAME).toSQL());
            while (st.step()) {
                long entityId = st.columnLong(0);
                String phonesJson = st.columnString(1);
                try {
                    JSONArray jsonArray = new JSONArray(phonesJson);
                    List<Phone> phones = new ArrayList<>(jsonArray.length());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String phone = jsonArray.getString(i);
                        phones.add(new Phone("", "", phone));
                    }
                    phoneMap.put(entityId, phones);
                } catch (JSONException e) {
                    // A row whose phones text is not a JSON array aborts the whole upgrade with an
                    // unchecked exception.
                    throw new RuntimeException(e);
                }
            }
        } finally {
            if (st != null) {
                st.dispose();
                st = null;
            }
        }

        // Issues one update per row, matched by entity_id, and prepares, binds and disposes each
        // statement on its own.
        for (Long entityId : phoneMap.keySet()) {
            SQLUpdateQuery updateQuery = SQLQuery.updateFrom(TABLE_NAME)
                    .where(Condition.eq("entity_id", entityId))
                    .setColumnValue(new BlobColumn(PHONES_WITH_LABEL, phoneMap.get(entityId)))
            ;
            try {
                st = sqLiteConnection.prepare(updateQuery.toSQL());
                updateQuery.bind(new SQLLiteBinder(st));
                st.step();
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                if (st != null) {
                    st.dispose();
                }
            }
        }
    }

    @Override
    protected List<Column> getDBColumns(LocalUser entity) {
        List<Column> columns = super.getDBColumns(entity);
        columns.add(new TextColumn(ID, entity == null ? null : entity.getId(), true));
        columns.add(new TextColumn(NAME, entity == null ? null : entity.getName()));
        columns.add(new TextColumn(PHONE, entity == null ? null : entity.getPhone()));
        columns.add(new TextColumn(AVATAR_URL, entity == null ? null : entity.getAvatarURL()));
        columns.add(new IntColumn(STATUS, entity == null ? 0 : entity.getStatus().getValue()));
        // dummy and last_activity_time are always written as false and 0 whatever the entity
        // holds, and getEntity skips over them.
        columns.add(new BooleanColumn(DUMMY, false));
        columns.add(new LongColumn(LAST_ACTIVITY_TIME, 0L));
        String phones;
        if (entity == null) {
            phones = null;
        } else {
            // A null phone list is stored as the text [] so that getEntity, which parses this
            // column without a null check, always finds a JSON array.
            phones = new JSONArray(entity.getPhones() == null ? Collections.emptyList() : entity.getPhones()).toString();
        }
        columns.add(new TextColumn(PHONES, phones));
        columns.add(new TextColumn(CONTACT_ID, entity == null ? null : entity.getContactId()));
        String relationships;
        if (entity == null) {
            relationships = null;
        } else {
            relationships = new JSONArray(entity.getRelationships() == null ? Collections.emptyList() : entity.getRelationships()).toString();
        }
        columns.add(new TextColumn(RELATIONSHIPS, relationships));
        columns.add(new LongColumn(RELEVANCE_SCORE, entity == null ? 0L : entity.getRelevanceScore()));
        // Labelled lists are written as blobs, and getEntity turns them back into raw Lists
        // through ObjectSerializer.
        columns.add(new BlobColumn(PHONES_WITH_LABEL, entity == null ? null : entity.getPhonesWithLabel()));
        columns.add(new TextColumn(FIRST_NAME, entity == null ? null : entity.getFirstName()));
        columns.add(new TextColumn(LAST_NAME, entity == null ? null : entity.getLastName()));
        columns.add(new BlobColumn(RELATIONS_WITH_LABEL, entity == null ? null : entity.getRelationsWithLabel()));
        columns.add(new BooleanColumn(DIRTY, entity != null && entity.isDirty()));
        return columns;
    }

    @Override
    protected SQLIndexQuery[] getIndexQueries() {
        return new SQLIndexQuery[]{
                new SQLIndexQuery(getTableName(), getTableName() + "_name").addColumn(NAME)
        };
    }

    @Override
    protected LocalUser getEntity(SQLiteStatement st) throws Exception {
        // Reading starts at index 3, right after the columns read by super.getEntity. Each
        // column++ then walks the SELECT * result in the table's column order. Adding a column
        // means changing getDBColumns, upgrade and this method together.
        int column = 3;
        LocalUser localUser = super.getEntity(st);
        localUser.setId(st.columnString(column++));
        localUser.setName(st.columnString(column++));
        localUser.setPhone(st.columnString(column++));
        localUser.setAvatarURL(st.columnString(column++));
        localUser.setStatus(User.Status.parse(st.columnInt(column++)));
        // skip the dummy and last_activity_time columns
        column += 2;
        JSONArray jsonArray = new JSONArray(st.columnString(column++));
        List<String> phones = new ArrayList<>(jsonArray.length());
        for (int i = 0, len = jsonArray.length(); i < len; i++) phones.add(jsonArray.getString(i));
        localUser.setPhones(phones);
        localUser.setContactId(st.columnString(column++));
        JSONArray relationshipsArray;
        // Rows that existed before the relationships column was added hold NULL here, so NULL is
        // read as an empty list.
        if (st.columnString(column) != null) {
            relationshipsArray = new JSONArray(st.columnString(column));
        } else {
            relationshipsArray = new JSONArray("[]");
        }
        column++;
        List<String> relationships = new ArrayList<>(relationshipsArray.length());
        for (int i = 0, len = relationshipsArray.length(); i < len; i++)
            relationships.add(relationshipsArray.getString(i));
        localUser.setRelationships(relationships);
        localUser.setRelevanceScore(st.columnLong(column++));
        // The cast to a raw List comes from ObjectSerializer, so the element type is not checked
        // at this point.
        localUser.setPhonesWithLabel(ObjectSerializer.deserialize(st.columnBlob(column++), List.class));
        localUser.setFirstName(st.columnString(column++));
        localUser.setLastName(st.columnString(column++));
        localUser.setRelationsWithLabel(ObjectSerializer.deserialize(st.columnBlob(column++), List.class));
        // Only a stored 1 marks the user dirty. NULL, which rows from before version 6 hold, reads
        // as 0 and gives not dirty.
        localUser.setDirty(st.columnInt(column++) == 1);

        return localUser;
    }

    /**
     * Returns the matching rows sorted by name, ascending and ignoring case, so "bob" sorts
     * between "Alice" and "Carol".
     */
    public List<LocalUser> getLocalUsers(Condition... where) {
        SQLSelectQuery query = SQLQuery.select("*").from(getTableName())
                .sort(new Sort.SortPair(NAME, Sort.Order.ASC, Sort.Collate.NO_CASE))
                .where(where);
        return this.getEntities(query);
    }

    public LocalUser getLocalUserByContactId(String contactId) {
        return get(new TextColumn(CONTACT_ID, contactId));
    }

    /**
     * Runs the delete on the DB queue and blocks until it completes. A result of true means the
     * statement ran, not that any row matched. Any exception is swallowed and reported as false.
     */
    public Boolean removeLocalUserByContactId(final String contactId) {
        SQLiteJob<Boolean> sqLiteJob = new SQLiteJob<Boolean>() {
            @Override
            protected Boolean job(SQLiteConnection connection) throws Throwable {
                Boolean success = false;
                SQLiteStatement st = null;
                try {
                    SQLDeleteQuery sqlDeleteQuery = new SQLDeleteQuery(getTableName());
                    sqlDeleteQuery.where(Condition.eq(CONTACT_ID, contactId));
                    st = connection.prepare(sqlDeleteQuery.toSQL());
                    sqlDeleteQuery.bind(new SQLLiteBinder(st));
                    st.step();
                    success = true;
                } catch (Exception e) {
                    /* Ignore */
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }
                return success;
            }
        };
        return getDBQueue().execute(sqLiteJob).complete();
    }

    /**
     * Queues the update and returns without waiting for it. Every row with this contactId gets the
     * new score. A failure surfaces inside the queued job rather than to the caller.
     */
    public void updateScore(final String contactId, final long score) {
        getDBQueue().execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection connection) throws Throwable {
                SQLUpdateQuery updateQuery = SQLQuery.updateFrom(TABLE_NAME)
                        .setColumnValue(new LongColumn(RELEVANCE_SCORE, score))
                        .where(Condition.eq(CONTACT_ID, contactId));

                SQLiteStatement st = null;
                try {
                    st = connection.prepare(updateQuery.toSQL());
                    updateQuery.bind(new SQLLiteBinder(st));
                    st.step();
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
     * Returns the rows flagged dirty, ordered by name like getLocalUsers.
     */
    public List<LocalUser> getDirtyUsers() {
        return getLocalUsers(Condition.eq(DIRTY, true));
    }

    /**
     * Returns at most five users, those with the highest relevance_score first. The order among
     * equal scores is not fixed by this query.
     */
    public List<LocalUser> getSuggestionLocalUsers() {
        SQLSelectQuery query = SQLQuery.select("*").from(getTableName())
                .sort(new Sort.SortPair(RELEVANCE_SCORE, Sort.Order.DESC))
                .limit(0, 5);
        return this.getEntities(query);
    }
}
