/*
 * Maps Contact entities to the contact table through the EntityDAO base. It declares the table's
 * columns, an index on the name column, two foreign keys into the ObletecUserDAO table and a
 * migration for databases older than version 7. getDBColumns and getEntity have to stay in step.
 * The reads at indexes 3 to 6 assume the base class's columns fill the earlier positions and that
 * this class's four columns follow in the order getDBColumns appends them.
 */
package com.obletec.howler.user;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;
import com.almworks.sqlite4java.SQLiteStatement;
import com.obletec.howler.EntityDAO;
import com.obletec.howler.db.SQLIndexQuery;
import com.obletec.howler.db.SQLQuery;
import com.obletec.howler.db.SQLSelectQuery;
import com.obletec.howler.db.SQLType;
import com.obletec.howler.db.column.BooleanColumn;
import com.obletec.howler.db.column.Column;
import com.obletec.howler.db.column.ForeignKey;
import com.obletec.howler.db.column.ForeignKeyAction;
import com.obletec.howler.db.column.TextColumn;
import com.obletec.howler.db.condition.Condition;

import java.util.List;

/**
 * Contact rows link user_id to contact_id; both reference the id column of ObletecUserDAO's table.
 */
public class ContactDAO extends EntityDAO<Contact> {
    public static final String TABLE_NAME = "contact";
    public static final String USER_ID = "user_id";
    public static final String CONTACT_ID = "contact_id";
    public static final String NAME = "name";
    public static final String IS_NEW_CONTACT = "is_new_contact";

    public ContactDAO(SQLiteQueue dbQueue) {
        super(dbQueue, Contact.class);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected void upgrade(SQLiteConnection connection, int oldVersion) throws SQLiteException {
        super.upgrade(connection, oldVersion);
        // Databases created before version 7 lack the flag column. DEFAULT 1 makes every existing
        // row count as a new contact.
        if (oldVersion < 7) {
            // add is_new_contact column
            connection.exec("ALTER TABLE contact ADD COLUMN is_new_contact "
                    + SQLType.BOOLEAN.getValue() + " DEFAULT 1");
        }
    }

    @Override
    protected List<Column> getDBColumns(Contact entity) {
        List<Column> columnList = super.getDBColumns(entity);
        // A null entity still produces the full column list, with null text values and a false
        // flag, so the set of columns does not depend on having an entity.
        columnList.add(new TextColumn(USER_ID, entity == null ? null : entity.getUserId()));
        columnList.add(new TextColumn(CONTACT_ID, entity == null ? null : entity.getContactId()));
        columnList.add(new TextColumn(NAME, entity == null ? null : entity.getName()));
        columnList.add(new BooleanColumn(IS_NEW_CONTACT, entity != null && entity.isNewContact()));
        return columnList;
    }

    @Override
    protected SQLIndexQuery[] getIndexQueries() {
        // One index, named from the table name plus the suffix, which gives "contact_name" on the
        // name column.
        return new SQLIndexQuery[]{new SQLIndexQuery(getTableName(), getTableName() + "_name")
                .addColumn(NAME)};
    }

    @Override
    protected ForeignKey[] getForeignKey() {
        return new ForeignKey[] {
                new ForeignKey(USER_ID, ObletecUserDAO.TABLE_NAME, "id", ForeignKeyAction.NONE),
                new ForeignKey(CONTACT_ID, ObletecUserDAO.TABLE_NAME, "id", ForeignKeyAction.NONE)
        };
    }

    @Override
    protected Contact getEntity(SQLiteStatement statement) throws Exception {
        Contact contact = super.getEntity(statement);
        // Indexes 3 to 6 must match the order of the add calls in getDBColumns; reordering either
        // one breaks the mapping.
        contact.setUserId(statement.columnString(3));
        contact.setContactId(statement.columnString(4));
        contact.setName(statement.columnString(5));
        // Any positive stored integer reads back as true, so both the DEFAULT 1 and the
        // BooleanColumn value count as new.
        contact.setNewContact(statement.columnInt(6) > 0);
        return contact;
    }

    public Contact getContact(String meUserId, String contactUserId) {
        // Looks up a single row by the pair of owning user and contact user.
        SQLSelectQuery query = SQLQuery.select("*")
                .from(getTableName()).where(Condition.eq(USER_ID, meUserId),
                        Condition.and(Condition.eq(CONTACT_ID, contactUserId)));
        return get(query);
    }

    public void markAllContactsAsOld() {
        // The update is queued on the database queue and the method returns without waiting for it
        // to run.
        dbQueue.execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection connection) throws Throwable {
                // There is no WHERE clause, so every row in the table is cleared, whatever its
                // user_id.
                connection.exec("UPDATE " + getTableName() + " SET " + IS_NEW_CONTACT + "=0");
                return null;
            }
        });
    }
}
