/*
 * Maps Sticker objects to the sticker table through the EntityDAO base. getDBColumns lists the
 * base columns followed by five text columns, and getEntity reads them back in the same order,
 * starting at the base column offset. Lookups go by the sticker id column, and
 * insertOrUpdateSticker uses that lookup to choose between update and insert. The full list is
 * sorted by the base entity id.
 */
package com.obletec.howler.sticker;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteQueue;
import com.almworks.sqlite4java.SQLiteStatement;
import com.obletec.howler.EntityDAO;
import com.obletec.howler.db.SQLQuery;
import com.obletec.howler.db.Sort;
import com.obletec.howler.db.column.Column;
import com.obletec.howler.db.column.TextColumn;

import java.util.List;

/**
 * Stores stickers by their id. A reset keeps this table.
 */
public class StickerDAO extends EntityDAO<Sticker> {
    public static final String TABLE_NAME = "sticker";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String CACHE_IMAGE_FILE_NAME = "cache_image_file_name";
    public static final String ICON_FILE_PATH = "icon_file_path";
    public static final String SOUND_FILE_NAME = "sound_file_name";

    public StickerDAO(SQLiteQueue queue) {
        super(queue, Sticker.class);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Databases older than the sticker table get it here; an existing one is left alone.
     */
    @Override
    protected void upgrade(SQLiteConnection connection, int oldVersion) throws SQLiteException {
        createTableIfNeeded();
    }

    @Override
    protected List<Column> getDBColumns(Sticker sticker) {
        // A null sticker yields the same column names with null values. The order added here must
        // match the order in which getEntity reads.
        List<Column> columns = super.getDBColumns(sticker);
        columns.add(new TextColumn(ID, sticker == null ? null : sticker.getId(), true));
        columns.add(new TextColumn(NAME, sticker == null ? null : sticker.getName()));
        columns.add(new TextColumn(CACHE_IMAGE_FILE_NAME, sticker == null ? null : sticker.getCacheImageFileName()));
        columns.add(new TextColumn(ICON_FILE_PATH, sticker == null ? null : sticker.getIconFilePath()));
        columns.add(new TextColumn(SOUND_FILE_NAME, sticker == null ? null : sticker.getSoundFileName()));
        return columns;
    }

    @Override
    protected Sticker getEntity(SQLiteStatement st) throws Exception {
        // The base class reads its own columns first, and the sticker columns follow from this
        // offset in getDBColumns order. A new column has to be added at the same position in both
        // methods, or every later field would read the wrong value.
        int column = getBaseColumnOffset();
        Sticker sticker = super.getEntity(st);
        sticker.setId(st.columnString(column++));
        sticker.setName(st.columnString(column++));
        sticker.setCacheImageFileName(st.columnString(column++));
        sticker.setIconFilePath(st.columnString(column++));
        sticker.setSoundFileName(st.columnString(column));
        return sticker;
    }

    public Sticker getStickerById(String id) {
        // insertOrUpdateSticker treats a null result here as meaning no row is stored.
        return get(new TextColumn(ID, id));
    }

    public List<Sticker> getStickers() {
        // The list is sorted ascending by the base entity id, not by the sticker id column.
        return getEntities(SQLQuery.select("*").from(getTableName()).sort(new Sort.SortPair(ENTITY_ID, Sort.Order.ASC)));
    }

    /**
     * A sticker imported again after a reset takes over the row holding its id.
     */
    public void insertOrUpdateSticker(Sticker sticker) {
        Sticker stored = getStickerById(sticker.getId());
        if (stored != null) {
            // The stored row's entity id is copied onto the incoming sticker so that the update
            // targets that existing row rather than adding another one with the same sticker id.
            sticker.setEntityId(stored.getEntityId());
            update(sticker);
        } else {
            insertSync(sticker);
        }
    }
}
