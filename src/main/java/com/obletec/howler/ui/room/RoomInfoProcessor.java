/*
 * Contract for room info screens: an implementation holds either a member list for a new room or
 * an existing room, saves the entered name and avatar through RoomManager, sets up the avatar
 * view, and hands the result back to the activity.
 */
package com.obletec.howler.ui.room;

import android.app.Activity;
import android.widget.ImageView;

import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.user.User;

import java.io.File;
import java.util.List;

public interface RoomInfoProcessor{

	// set member for create room
	void setRoom(List<User> memberList, String meUserId);

	// set room for edit room info
	void setRoom(Room room);

	Room getRoom();

	void save(Activity activity, RoomManager roomManager, String roomName, File avatarImage, OnRoomInfoSaveListener handler);

	void handleAvatar(Activity activity, ImageView avatar);

	void handleResult(Activity activity);

	List<User> getMemberList();
}
