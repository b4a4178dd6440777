/*
 * Shows the rooms through an inner adapter that holds only the latest room list and unread-count
 * map, both replaced whole by refreshRoomList. Every room, message and user event, and each
 * onResume, runs that same full re-read from RoomManager and MessageManager rather than patching
 * one row. Listeners are held from onStart to onStop, and the adapter is built in onCreateView,
 * which the fragment lifecycle runs before onStart. Row taps go to the host activity, and long
 * presses build a one-entry dialog through DialogFactory.
 */
package com.obletec.howler.ui.contacts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obletec.howler.R;
import com.obletec.howler.auth.Session;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.ui.DialogFactory;
import com.obletec.howler.user.ObletecUser;
import com.obletec.howler.user.ObletecUserManager;
import com.obletec.howler.util.FileUtils;
import com.obletec.howler.util.TimeUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import roboguice.fragment.RoboFragment;

/**
 * The "Recent" tab: the user's rooms, newest first, with their unread counts. A tap opens the room
 * through the host activity; a long press offers to mark it read. The list follows room, message
 * and user events.
 */
public class RecentRoomsFragment extends RoboFragment implements RoomManager.RoomUpdateListener,
        RoomManager.RoomDeleteListener, MessageManager.MessageArriveEventListener,
        MessageManager.MessageUpdateListener, ObletecUserManager.UserUpdateListener {

    @Inject
    RoomManager roomManager;

    @Inject
    MessageManager messageManager;

    @Inject
    ObletecUserManager obletecUserManager;

    @Inject
    DialogFactory dialogFactory;

    @Inject
    Session session;

    private ListView roomListView;

    private RoomListAdapter roomListAdapter;

    /**
     * Takes no arguments, because everything the fragment needs is injected.
     */
    public static RecentRoomsFragment newInstance() {
        return new RecentRoomsFragment();
    }

    /**
     * Events are followed only while the screen is shown; onResume reads the list again.
     */
    @Override
    public void onStart() {
        super.onStart();
        roomManager.addRoomUpdateListener(this);
        roomManager.addRoomDeleteListener(this);
        messageManager.addMessageArriveEventListener(this);
        messageManager.addMessageUpdateListener(this);
        obletecUserManager.addUserUpdateListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each of the five listeners added in onStart is removed here, so the managers do not call
        // into a stopped fragment or keep a reference to it.
        roomManager.removeRoomUpdateListener(this);
        roomManager.removeRoomDeleteListener(this);
        messageManager.removeMessageArriveEventListener(this);
        messageManager.removeMessageUpdateListener(this);
        obletecUserManager.removeUserUpdateListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recent_rooms, container, false);
        roomListView = v.findViewById(R.id.room_list_view);
        // The ListView shows this hint on its own whenever the adapter reports a count of zero.
        roomListView.setEmptyView(v.findViewById(R.id.room_list_empty_hint));
        // The adapter starts with an empty list, so rows appear only after the first
        // refreshRoomList from onResume.
        roomListAdapter = new RoomListAdapter(getActivity());
        roomListView.setAdapter(roomListAdapter);
        roomListView.setOnItemClickListener((parent, view, position, id) ->
                handleRoomListItemClick(position));
        // Returning true consumes the long press, so the plain item click does not also fire and
        // open the room.
        roomListView.setOnItemLongClickListener((parent, view, position, id) -> {
            handleRoomListItemLongClick(view, position);
            return true;
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rooms read in bulk elsewhere, or changed while the screen was hidden, send it no event,
        // so the list is read again on return.
        refreshRoomList();
    }

    public ListView getRoomListView() {
        return roomListView;
    }

    /**
     * The cast throws if the host activity does not implement OnRoomCheckedListener, and position
     * indexes the adapter's current list.
     */
    public void handleRoomListItemClick(int position) {
        ((OnRoomCheckedListener) getActivity()).onRoomChecked(roomListAdapter.getItem(position));
    }

    public void handleRoomListItemLongClick(View view, int position) {
        // The room is captured before the dialog opens, so the action marks the room that was
        // pressed even if a refresh reorders the list meanwhile.
        final Room room = roomListAdapter.getItem(position);
        ArrayAdapter<String> actions = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1,
                Collections.singletonList(getString(R.string.recent_rooms_mark_as_read)));
        // The dialog has a single entry, so the handler ignores which and always marks the whole
        // room read.
        dialogFactory.createListDialog(getActivity(), roomManager.getDisplayName(room), actions,
                (dialog, which) -> roomManager.markAllRead(room)).show();
    }

    /**
     * Does nothing before the view exists.
     */
    private void refreshRoomList() {
        if (roomListAdapter != null) {
            // Both the rooms and the unread map are read fresh on each call, so an event of any
            // kind redraws every visible row.
            roomListAdapter.setRooms(roomManager.getRooms(), messageManager.getUnreadCountForAllRooms());
        }
    }

    @Override
    public void onRoomUpdate(Room room) {
        refreshRoomList();
    }

    @Override
    public void onRoomDelete(Room room, boolean isMe) {
        refreshRoomList();
    }

    @Override
    public void onMessageArrive(Message message) {
        refreshRoomList();
    }

    @Override
    public void onMessageUpdate(Message message) {
        refreshRoomList();
    }

    @Override
    public void onUserUpdate(ObletecUser user) {
        refreshRoomList();
    }

    private class RoomListAdapter extends BaseAdapter {
        private final Context context;
        private final LayoutInflater layoutInflater;
        /**
         * Empty defaults let getCount and getView run before the first setRooms.
         */
        private List<Room> rooms = new ArrayList<>();
        private Map<String, Integer> unreadCounts = Collections.emptyMap();

        RoomListAdapter(Context context) {
            this.context = context;
            layoutInflater = LayoutInflater.from(context);
        }

        /**
         * Keeps the given list and map as they are and asks the ListView to redraw its visible
         * rows.
         */
        void setRooms(List<Room> rooms, Map<String, Integer> unreadCounts) {
            this.rooms = rooms;
            this.unreadCounts = unreadCounts;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rooms.size();
        }

        @Override
        public Room getItem(int position) {
            return rooms.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so an id does not follow a room across refreshes that
            // reorder the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated and its views looked up once, and otherwise
            // the holder stored in the tag is reused.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.recent_room_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Room room = getItem(position);
            holder.nameTextView.setText(roomManager.getDisplayName(room));
            // A time of 0 or less clears the text, which also wipes any value left in a recycled
            // row.
            holder.timeTextView.setText(room.getLastMessageTime() > 0
                    ? TimeUtils.timeStampToDateFormat(room.getLastMessageTime()) : "");

            // A room missing from the map, or with 0 unread, hides the badge, while 3 unread shows
            // "3"; both branches are needed because recycled rows keep their old state.
            Integer unread = unreadCounts.get(room.getId());
            if (unread != null && unread > 0) {
                holder.unreadTextView.setText(String.valueOf(unread));
                holder.unreadTextView.setVisibility(View.VISIBLE);
            } else {
                holder.unreadTextView.setVisibility(View.GONE);
            }

            // Group rooms fall back to the group avatar, and every other type falls back to the
            // default photo.
            int placeholder = Room.ROOM_TYPE_GROUP.equals(room.getType())
                    ? R.drawable.avatar_group : R.drawable.default_photo;
            String avatarURL = roomManager.getRoomAvatarURL(room);
            // Cancelling any load still bound to this recycled view stops an earlier room's avatar
            // from landing in this row.
            Picasso.with(context).cancelRequest(holder.avatarImageView);
            if (avatarURL == null || avatarURL.isEmpty()) {
                holder.avatarImageView.setImageResource(placeholder);
            } else {
                // Loads the small variant of the avatar with the session token as the access_token
                // query parameter, scaled to fit the view.
                Picasso.with(context)
                        .load(String.format("%s?access_token=%s",
                                FileUtils.generateSmallPhoto(avatarURL), session.getAccessToken()))
                        .fit()
                        .placeholder(placeholder)
                        .into(holder.avatarImageView);
            }
            return convertView;
        }
    }

    /**
     * Holds the four row views, looked up once per inflated row and stored as its tag.
     */
    private static class ViewHolder {
        final ImageView avatarImageView;
        final TextView nameTextView;
        final TextView timeTextView;
        final TextView unreadTextView;

        ViewHolder(View rootView) {
            avatarImageView = rootView.findViewById(R.id.avatar_image_view);
            nameTextView = rootView.findViewById(R.id.name_text_view);
            timeTextView = rootView.findViewById(R.id.last_message_time_text_view);
            unreadTextView = rootView.findViewById(R.id.unread_count_text_view);
        }
    }
}
