package com.obletec.howler.ui.room;

/**
 * Told once a room info save has finished; the error is null on success.
 */
public interface OnRoomInfoSaveListener {

    void onSaveFinished(Exception error);
}
