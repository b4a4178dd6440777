/*
 * Builds the member list and room for a room that does not exist yet, then creates it through the
 * room manager when the user saves. The list-based setRoom must run before save, because save
 * passes the stored member list to createRoom. On a successful create, the new room's id goes back
 * to the calling activity under "room_id" and that activity finishes. The save listener is
 * notified whether the create succeeded or failed.
 */
package com.obletec.howler.ui.room;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.obletec.howler.R;
import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.room.RoomMember;
import com.obletec.howler.user.User;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CreateRoomInfoProcessor implements RoomInfoProcessor, Serializable {
	private Room room;
	private List<User> memberList;

	/**
	 * Each user whose id equals meUserId becomes OWNER and every other user becomes MEMBER; for
	 * example, three users including me give one OWNER and two MEMBER entries. meUserId must be
	 * non-null because equals is called on it.
	 */
	@Override
	public void setRoom(List<User> memberList, String meUserId){
		this.memberList = memberList;
		List<RoomMember> roomMembers = new ArrayList<RoomMember>(memberList.size());
		for(User user : memberList){
			if(meUserId.equals(user.getId())){
				roomMembers.add(new RoomMember(user.getId(), RoomMember.MemberRole.OWNER));
			}else{
				roomMembers.add(new RoomMember(user.getId(), RoomMember.MemberRole.MEMBER));
			}
		}
		room = new Room();
		room.setMembers(roomMembers);
	}

	/**
	 * Only the room is replaced here; memberList keeps whatever the list-based setRoom stored, and
	 * that list is what save sends to createRoom.
	 */
	@Override
	public void setRoom(Room room){
		this.room = room;
	}

	@Override
	public Room getRoom(){
		return room;
	}

	@Override
	public void save(final Activity activity, RoomManager roomManager, String roomName, File avatarImage, final OnRoomInfoSaveListener handler){
		// A null or empty name is reported through the handler as an exception carrying the
		// localized message, and the room manager is not called.
		if(TextUtils.isEmpty(roomName)){
			handler.onSaveFinished(new Exception(activity.getString(R.string.create_room_name_must)));
		}else {
			roomManager.createRoom(memberList, roomName, new RoomManager.CreateRoomHandler() {
				@Override
				public void onRoomCreate(Exception ex, Room room) {
					// Only on success is the id handed back and the activity finished; the handler
					// below runs in both cases, with a null exception meaning success.
					if (ex == null) {
						Intent intent = new Intent();
						Bundle bundleBack = new Bundle();
						bundleBack.putString("room_id", room.getId());
						intent.putExtras(bundleBack);
						activity.setResult(Activity.RESULT_OK, intent);
						activity.finish();
					}
					handler.onSaveFinished(ex);
				}
			});
		}
	}

	@Override
	public void handleAvatar(Activity activity, ImageView avatar){
		avatar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Sends back the same "room_id" result that save sends after a create, taken from whichever
	 * room is currently held, so a room must be set first.
	 */
	@Override
	public void handleResult(final Activity activity){
		Intent intent = new Intent();
		Bundle bundleBack = new Bundle();
		bundleBack.putString("room_id", room.getId());
		intent.putExtras(bundleBack);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	@Override
	public List<User> getMemberList(){
		return memberList;
	}
}
