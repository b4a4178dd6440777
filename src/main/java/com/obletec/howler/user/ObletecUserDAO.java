/*
 * Maps ObletecUser objects to rows of the obletec_user table and runs reads and writes on the
 * SQLite queue passed in. getDBColumns defines the schema and the values to write. getEntity turns
 * a result row back into a user by column position. The two joined queries, getUserById and
 * getContactUsers, reuse getEntity for the table columns and then read the contact name and
 * new-contact flag from the last two positions of each row. Each custom job prepares a statement,
 * binds the query parameters, steps through the rows and disposes the statement in a finally
 * block. complete() makes the caller wait for the job's result.
 */
package com.obletec.howler.user;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;
import com.almworks.sqlite4java.SQLiteStatement;
import com.obletec.howler.EntityDAO;
import com.obletec.howler.db.SQLIndexQuery;
import com.obletec.howler.db.SQLLiteBinder;
import com.obletec.howler.db.SQLQuery;
import com.obletec.howler.db.SQLSelectQuery;
import com.obletec.howler.db.Sort;
import com.obletec.howler.db.column.BooleanColumn;
import com.obletec.howler.db.column.Column;
import com.obletec.howler.db.column.IntColumn;
import com.obletec.howler.db.column.LongColumn;
import com.obletec.howler.db.column.TextColumn;
import com.obletec.howler.db.condition.Condition;
import com.obletec.howler.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the obletec_user table; rows are read back by column position, so the column
 * order in getDBColumns and the indices in getEntity must stay in step.
 */
public class ObletecUserDAO extends EntityDAO<ObletecUser> {

    public static String TABLE_NAME = "obletec_user";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String PHONE = "phone";
    public static final String AVATAR_URL = "avatar_url";
    public static final String STATUS = "status";
    public static final String DUMMY = "dummy";
    public static final String LAST_ACTIVITY_TIME = "last_activity_time";

    private static final String TAG = "ObletecUserDAO";

    public ObletecUserDAO(SQLiteQueue dbQueue) {
        super(dbQueue, ObletecUser.class);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected void upgrade(SQLiteConnection sqLiteConnection, int fromVersion) throws SQLiteException {
        // Databases older than version 4 still have the table under the name "user", so it is
        // renamed before anything uses the current name.
        if (fromVersion < 4) {
            sqLiteConnection.exec("ALTER TABLE user RENAME TO " + getTableName());
        }
    }

    @Override
    protected List<Column> getDBColumns(ObletecUser user) {
        // The superclass columns come first, followed by these seven in this order. A null user
        // yields the same columns with empty defaults (null text, 0 and false), so the call can
        // describe the schema without an entity.
        List<Column> columns = super.getDBColumns(user);
        columns.add(new TextColumn(ID, user == null ? null : user.getId(), true));
        columns.add(new TextColumn(NAME, user == null ? null : user.getProfileName()));
        columns.add(new TextColumn(PHONE, user == null ? null : user.getPhone(), true));
        columns.add(new TextColumn(AVATAR_URL, user == null ? null : user.getAvatarURL()));
        columns.add(new IntColumn(STATUS, user == null ? 0 : user.getStatus().getValue()));
        columns.add(new BooleanColumn(DUMMY, user != null && user.isDummy()));
        columns.add(new LongColumn(LAST_ACTIVITY_TIME, user == null ? 0 : user.getLastActivityTime()));

        return columns;
    }

    @Override
    protected SQLIndexQuery[] getIndexQueries() {
        // Creates a single index, named obletec_user_name, on the name column.
        return new SQLIndexQuery[]{
                new SQLIndexQuery(getTableName(), getTableName() + "_name").addColumn(NAME)
        };
    }

    @Override
    protected ObletecUser getEntity(SQLiteStatement st) throws Exception {
        ObletecUser user = super.getEntity(st);
        // Positions 3 to 9 match the seven columns added in getDBColumns, in the same order.
        // Adding or reordering a column there means shifting these indices.
        user.setId(st.columnString(3));
        user.setName(st.columnString(4));
        user.setPhone(st.columnString(5));
        user.setAvatarURL(st.columnString(6));
        // The status is stored as its integer value and turned back into a Status through parse.
        user.setStatus(User.Status.parse(st.columnInt(7)));
        user.setDummy(st.columnInt(8) > 0);
        user.setLastActivityTime(st.columnLong(9));
        return user;
    }

    public ObletecUser getUserById(String userId) {
        // The two contact columns follow every obletec_user column, so they are read from the end
        // of the row. The left outer join still returns a user with no contact row.
        final SQLQuery query = SQLQuery.select(TABLE_NAME + ".*, contact.name as contact_name, contact.is_new_contact as is_new_contact")
                .from(getTableName())
                .join(SQLSelectQuery.JOIN_TYPE.LEFT_OUTER, "contact", Condition.columnEq(TABLE_NAME + ".id", "contact.contact_id"))
                .where(Condition.eq(TABLE_NAME + ".id", userId));

        return dbQueue.execute(new SQLiteJob<ObletecUser>() {

            @Override
            protected ObletecUser job(SQLiteConnection sqLiteConnection) throws Throwable {
                SQLiteStatement st = null;
                ObletecUser user;
                try {
                    st = sqLiteConnection.prepare(query.toSQL());
                    query.bind(new SQLLiteBinder(st));
                    // Only the first row is used. When no user has this id, null is returned and
                    // the finally block still disposes the statement.
                    if (st.step()) {
                        user = getEntity(st);

                        // columnCount() - 2 and columnCount() - 1 point at contact_name and
                        // is_new_contact, whatever the number of table columns.
                        String contactName = st.columnString(st.columnCount() - 2);
                        boolean isNewContact = st.columnInt(st.columnCount() - 1) > 0;

                        user.setContactName(contactName);
                        user.setNewContact(isNewContact);

                    } else {
                        return null;
                    }
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }

                return user;
            }

        }).complete();
    }

    public List<Long> getUserEntityIdsFromUserId(final List<String> userIds) {
        return dbQueue.execute(new SQLiteJob<List<Long>>() {
            @Override
            protected List<Long> job(SQLiteConnection connection) throws Throwable {
                // The query is built inside the job, on the queue's thread. Only entity_id is
                // selected, so each row is read at position 0.
                final SQLQuery query = SQLQuery.select("entity_id")
                        .from(getTableName())
                        .where(Condition.in(ID, userIds));

                SQLiteStatement st = null;
                List<Long> userEntityIds = new ArrayList<>();
                try {
                    st = connection.prepare(query.toSQL());
                    query.bind(new SQLLiteBinder(st));
                    while (st.step()) {
                        userEntityIds.add(st.columnLong(0));
                    }
                } catch (Exception e) {
                    Log.severe(TAG, "Fail to get user entityIds from user id");
                    throw new RuntimeException(e);
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }
                return userEntityIds;
            }
        }).complete();
    }

    public List<ObletecUser> getUsersByIds(List<String> userIds) {
        SQLSelectQuery sqlQuery =
                SQLQuery.select("*").from(getTableName())
                        .where(Condition.in(ID, userIds));

        // Uses the plain table without the contact join, so these users never get a contact name
        // or new-contact flag set.
        return getEntities(sqlQuery);
    }

    public void insertOrUpdateUser(ObletecUser user) {
        // The lookup by the string id decides whether to insert or update. On update, the stored
        // entity id is copied over so that update writes to the existing row instead of one keyed
        // by the new object's default id.
        ObletecUser oldUser = getUserById(user.getId());
        if (oldUser == null) {
            insert(user);
        } else {
            user.setEntityId(oldUser.getEntityId());
            update(user);
        }
    }

    public List<ObletecUser> getContactUsers(String myId) {
        // The inner join keeps only users who have a contact row. The where clause limits the rows
        // to contacts owned by myId and leaves out myId itself. Results are sorted by status in
        // descending order, then by contact name ignoring case, then by user name ignoring case.
        final SQLQuery query = SQLQuery.select(TABLE_NAME + ".*, contact.name as contact_name,contact.is_new_contact as is_new_contact")
                .from(getTableName())
                .join(SQLSelectQuery.JOIN_TYPE.INNER, "contact", Condition.columnEq(TABLE_NAME + ".id", "contact.contact_id"))
                .where(Condition.eq("user_id", myId), Condition.and(Condition.notEq("contact.contact_id", myId)))
                .sort(new Sort.SortPair("status", Sort.Order.DESC),
                        new Sort.SortPair("contact_name", Sort.Order.ASC, Sort.Collate.NO_CASE),
                        new Sort.SortPair("name", Sort.Order.ASC, Sort.Collate.NO_CASE));

        return dbQueue.execute(new SQLiteJob<List<ObletecUser>>() {

            @Override
            protected List<ObletecUser> job(SQLiteConnection sqLiteConnection) throws Throwable {
                SQLiteStatement st = null;
                List<ObletecUser> users = new ArrayList<>();
                try {
                    st = sqLiteConnection.prepare(query.toSQL());
                    query.bind(new SQLLiteBinder(st));

                    while (st.step()) {
                        ObletecUser user = getEntity(st);

                        // The last two positions hold contact_name and is_new_contact, the same
                        // layout getUserById reads.
                        String contactName = st.columnString(st.columnCount() - 2);
                        user.setContactName(contactName);

                        int isNewContact = st.columnInt(st.columnCount() - 1);
                        // Any stored value above 0 counts as a new contact.
                        user.setNewContact(isNewContact > 0);

                        users.add(user);
                    }
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }

                return users;
            }

        }).complete();
    }

    public ObletecUser getUserByPhone(String phone) {
        // Matches the stored phone text exactly. get returns one user built from the result.
        SQLSelectQuery query =
                SQLQuery.select("*")
                        .from(getTableName())
                        .where(Condition.eq(PHONE, phone));

        return get(query);
    }
}
