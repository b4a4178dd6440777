/*
 * Callback type that hands a checked Room to its registered receiver.
 */
package com.obletec.howler.ui.contacts;

import com.obletec.howler.room.Room;

public interface OnRoomCheckedListener {

    void onRoomChecked(Room room);

}
