/*
 * Stores Room objects in the "room" SQLite table through the EntityDAO base class. getDBColumns
 * describes the columns and their values for writing, and getEntity reads a row back into a Room.
 * Members are written as one blob and deserialized back into a List. The query helpers look up a
 * room by id, list all rooms in a given sort order, and count group rooms.
 */
package com.obletec.howler.room;

import com.almworks.sqlite4java.SQLiteQueue;
import com.almworks.sqlite4java.SQLiteStatement;
import com.obletec.howler.EntityDAO;
import com.obletec.howler.db.SQLQuery;
import com.obletec.howler.db.SQLSelectQuery;
import com.obletec.howler.db.Sort;
import com.obletec.howler.db.column.BlobColumn;
import com.obletec.howler.db.column.Column;
import com.obletec.howler.db.column.LongColumn;
import com.obletec.howler.db.column.TextColumn;
import com.obletec.howler.db.condition.Condition;
import com.obletec.howler.util.ObjectSerializer;

import java.util.List;

public class RoomDAO extends EntityDAO<Room> {

    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String AVATAR_URL = "avatar_url";
    public static final String USERS = "users";
    public static final String TYPE = "type";
    public static final String LAST_MESSAGE_TIME = "last_message_time";

    /**
     * Not final, so other code may change the table name; getTableName reads it on each call.
     */
    public static String TABLE_NAME = "room";

    public RoomDAO(SQLiteQueue queue) {
        super(queue, Room.class);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected List<Column> getDBColumns(Room room) {
        // A null room yields only column names with null or 0 values, which the base class can use
        // to describe the table without an entity.
        List<Column> cols = super.getDBColumns(room);
        cols.add(new TextColumn(RoomDAO.ID, room == null ? null : room.getId(), true));
        cols.add(new TextColumn(RoomDAO.NAME, room == null ? null : room.getName()));
        cols.add(new TextColumn(RoomDAO.AVATAR_URL, room == null ? null : room.getAvatarURL()));
        cols.add(new TextColumn(RoomDAO.TYPE, room == null ? null : room.getType()));
        // The whole member list goes into a single blob, so members cannot be queried with SQL
        // conditions.
        cols.add(new BlobColumn(RoomDAO.USERS, room == null ? null : room.getMembers()));
        cols.add(new LongColumn(RoomDAO.LAST_MESSAGE_TIME, room == null ? 0 : room.getLastMessageTime()));
        return cols;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Room getEntity(SQLiteStatement st) throws Exception {
        Room room = super.getEntity(st);
        // Indices 3 through 8 follow the order in which columns are added in getDBColumns after
        // the base columns, which super.getEntity reads; reordering either side shifts the
        // mapping.
        room.setId(st.columnString(3));
        room.setName(st.columnString(4));
        room.setAvatarURL(st.columnString(5));
        // A null stored type keeps Room's default of unknown.
        if(st.columnString(6) != null){
            room.setType(st.columnString(6));
        }
        // The unchecked cast trusts that the blob holds a List of RoomMember as written by
        // getDBColumns.
        room.setMembers((List<RoomMember>) ObjectSerializer.deserialize(st.columnBlob(7), List.class));
        room.setLastMessageTime(st.columnLong(8));
        return room;
    }

    public Room getRoomById(String roomId) {
        return get(new TextColumn(ID, roomId));
    }

    public List<Room> getRooms(Sort.SortPair... sortPairs) {
        SQLSelectQuery selectQuery = SQLQuery.select("*").from(getTableName()).sort(sortPairs);
        return getEntities(selectQuery);
    }

    public Boolean hasGroupTypeRoom(){
        // True when at least one stored room has type ROOM_TYPE_GROUP; an empty table gives false.
        return count(SQLQuery.select("COUNT(*)").from(getTableName())
                .where(Condition.eq(TYPE, Room.ROOM_TYPE_GROUP))) != 0;
    }
}
