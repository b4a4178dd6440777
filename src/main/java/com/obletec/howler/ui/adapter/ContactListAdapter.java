/*
 * Backs a sticky-header contact list that splits users into four ordered sections: new active
 * contacts, other non-local users, up to five top-relevance suggested local users, and the
 * remaining local users. setupUserList wraps each User in a UserInfo carrying a selection flag,
 * then setupSectionedUserResultList builds resultUserList, the rows actually displayed, and
 * sectionHeaderRows, the start row of each section. getHeaderId maps a row to its section from
 * those start rows, and getHeaderView turns the section number into a title. filter replaces the
 * rows with a flat name match under a single header id, or rebuilds the sections when the keyword
 * is empty.
 */
package com.obletec.howler.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletec.howler.R;
import com.obletec.howler.user.LocalUser;
import com.obletec.howler.user.Me;
import com.obletec.howler.user.User;
import com.obletec.howler.util.FileUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    /**
     * Suggestions appear only when there are more than three times this many local users (over
     * 15); then exactly this many are taken.
     */
    private static final int MAX_SUGGESTED_USERS = 5;

    private final Context context;
    private final LayoutInflater layoutInflater;

    /**
     * Every wrapped user in input order; resultUserList holds these same UserInfo objects, so
     * selection flags survive filtering.
     */
    private final List<UserInfo> allUserList = new ArrayList<>();
    /**
     * Rows currently displayed; positions in getView, getItem and getHeaderId all index this list.
     */
    private final List<UserInfo> resultUserList = new ArrayList<>();
    /**
     * Start row of each of the four sections in order; a section is empty when its start equals
     * the next section's start.
     */
    private final List<Integer> sectionHeaderRows = new ArrayList<>();
    /**
     * False while a keyword filter is active, which puts every row under header id 0.
     */
    private boolean shouldShowSections = true;

    private Me me;
    private boolean showUserStatus;
    private List<UserInfo> newObletecUserList;

    public ContactListAdapter(Context context, List<User> userList) {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Builds the sectioned rows immediately, so the adapter has content before any filter
        // call.
        setupUserList(userList);
    }

    /**
     * Fresh UserInfo objects are created, so all earlier selection is discarded; this method does
     * not call notifyDataSetChanged.
     */
    public void setupUserList(List<User> userList) {
        allUserList.clear();

        for (User user : userList) {
            UserInfo userInfo = new UserInfo(user);
            allUserList.add(userInfo);
        }

        setupSectionedUserResultList();
    }

    private void setupSectionedUserResultList() {
        resultUserList.clear();
        sectionHeaderRows.clear();

        List<UserInfo> obletecUserInfos = new ArrayList<>();
        List<UserInfo> newObletecUserInfos = new ArrayList<>();
        List<UserInfo> localUserInfos = new ArrayList<>();
        for (UserInfo userInfo : allUserList) {
            // Local users are classified first, so a LocalUser never lands in the new or regular
            // sections whatever its status.
            if (userInfo.getUser() instanceof LocalUser) {
                localUserInfos.add(userInfo);
            } else if (userInfo.getUser().getStatus() == User.Status.ACTIVE && userInfo.getUser().isNewContact()) {
                newObletecUserInfos.add(userInfo);
            } else {
                obletecUserInfos.add(userInfo);
            }
        }

        List<UserInfo> suggestedUserInfos = new ArrayList<>(localUserInfos);
        // Sorts by descending relevance because rhs is compared against lhs: a score of 90 comes
        // before 40.
        Collections.sort(suggestedUserInfos, new Comparator<UserInfo>() {
            @Override
            public int compare(UserInfo lhs, UserInfo rhs) {
                LocalUser lhsUser = (LocalUser) lhs.getUser();
                LocalUser rhsUser = (LocalUser) rhs.getUser();
                return Long.compare(rhsUser.getRelevanceScore(), lhsUser.getRelevanceScore());
            }
        });

        resultUserList.addAll(newObletecUserInfos);
        resultUserList.addAll(obletecUserInfos);

        int numberOfSuggestedUsers = 0;
        List<UserInfo> suggestedUserInfosResult = new ArrayList<>();
        // Example: with 16 local users the top 5 by relevance form the suggested section and the
        // other 11 follow in input order; with 15 or fewer there is no suggested section.
        if (localUserInfos.size() > MAX_SUGGESTED_USERS * 3) {
            numberOfSuggestedUsers = MAX_SUGGESTED_USERS;
            suggestedUserInfosResult = suggestedUserInfos.subList(0, numberOfSuggestedUsers);

            resultUserList.addAll(suggestedUserInfosResult);
        }

        for (UserInfo userInfo : suggestedUserInfosResult) {
            // Removal matches the same UserInfo objects, as UserInfo does not override equals, so
            // suggested users are not listed twice.
            localUserInfos.remove(userInfo);
        }

        resultUserList.addAll(localUserInfos);

        // Example with 2 new, 3 regular and 5 suggested users: start rows are [0, 2, 5, 10], so
        // rows 0-1, 2-4, 5-9 and 10 onward form the four sections.
        sectionHeaderRows.add(0);
        sectionHeaderRows.add(newObletecUserInfos.size());
        sectionHeaderRows.add(newObletecUserInfos.size() + obletecUserInfos.size());
        sectionHeaderRows.add(newObletecUserInfos.size() + obletecUserInfos.size() + numberOfSuggestedUsers);

        // Kept for getNewObletecUserCount. Filtering does not change it.
        newObletecUserList = newObletecUserInfos;
    }

    public int getNewObletecUserCount() {
        // Counts the new section from the last unfiltered rebuild, not the rows now visible.
        return newObletecUserList.size();
    }


    @Override
    public int getCount() {
        return resultUserList.size();
    }

    @Override
    public UserInfo getItem(int position) {
        // Out-of-range positions return null rather than throwing.
        return position < resultUserList.size() ? resultUserList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids shift whenever filtering changes the rows.
        return position;
    }

    public void setMe(Me me) {
        this.me = me;
    }

    @Override
    public View getView(int position, View rootView, ViewGroup parent) {
        UserInfo userInfo = resultUserList.get(position);

        ViewHolder viewHolder;
        // Recycled rows reuse the ViewHolder stored in their tag instead of looking up child views
        // again.
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.room_contact_item, parent, false);
            viewHolder = new ViewHolder(rootView);
            rootView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rootView.getTag();
        }

        if (userInfo.isSelected()) {
            viewHolder.checkImageView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkImageView.setVisibility(View.INVISIBLE);
        }

        User user = userInfo.getUser();
        String avatarUrl = FileUtils.generateSmallPhoto(user.getAvatarURL());
        String name = user.getName();

        viewHolder.nameTextView.setText(name);

        // Cancels any load still pending on a recycled view, so an earlier row's avatar cannot
        // arrive after this row's is set.
        Picasso.with(context).cancelRequest(viewHolder.avatarImageView);
        if (TextUtils.isEmpty(avatarUrl)) {
            viewHolder.avatarImageView.setImageResource(R.drawable.default_photo);
        } else {
            Picasso.with(context).load(avatarUrl)
                    .fit()
                    .placeholder(R.drawable.default_photo)
                    .into(viewHolder.avatarImageView);
        }

        // The status icon shows only when enabled through setShowUserStatus and the user is
        // ACTIVE; GONE also removes its space from the row.
        if (showUserStatus && user.getStatus() == User.Status.ACTIVE) {
            viewHolder.userStatusImageView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.userStatusImageView.setVisibility(View.GONE);
        }

        return rootView;
    }

    public List<User> getSelectedUsers() {
        List<User> checkedUsers = new ArrayList<>();

        // Walks only the displayed rows, so users selected but hidden by the current filter are
        // not returned.
        for (UserInfo userInfo : resultUserList) {
            if (userInfo.isSelected()) {
                checkedUsers.add(userInfo.getUser());
            }
        }

        return checkedUsers;
    }

    public int getAllUserListSize() {
        return allUserList.size();
    }

    public boolean isUsersSelected() {
        return getSelectedUsers().size() > 0;
    }

    public void clearAllSelected() {
        // Clears every user, including filtered-out ones; the list is not notified, so callers
        // refresh the view themselves.
        for (UserInfo info : allUserList) {
            info.setSelected(false);
        }
    }

    public void setShowUserStatus(boolean showUserStatus) {
        this.showUserStatus = showUserStatus;
    }

    public void filter(String keyword) {
        // Matching is a case-insensitive substring test on the trimmed name, e.g. the keyword "
        // Ann" matches "Joanne".
        keyword = keyword.trim().toLowerCase();
        resultUserList.clear();
        if (TextUtils.isEmpty(keyword)) {
            // An empty keyword restores the full sectioned order rather than showing an empty
            // list.
            setupSectionedUserResultList();
            shouldShowSections = true;
        } else {
            for (UserInfo userInfo : allUserList) {
                // Users without a name never match a non-empty keyword.
                if (userInfo.user.getName() != null && userInfo.user.getName().trim().toLowerCase().contains(keyword)) {
                    resultUserList.add(userInfo);
                }
            }
            shouldShowSections = false;
        }

        /* it's important to inform listView that adapter is changed */
        notifyDataSetChanged();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder viewHolder;
        long section = getHeaderId(position);
        if (convertView == null) {
            viewHolder = new HeaderViewHolder();
            convertView = layoutInflater.inflate(R.layout.listview_section_header, parent, false);
            viewHolder.sectionTitle = convertView.findViewById(R.id.section_header_title);
            viewHolder.dividerView = convertView.findViewById(R.id.divider_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HeaderViewHolder) convertView.getTag();
        }

        String headerText;
        if (section == 0) {
            headerText = context.getString(R.string.fragment_contact_section_new_contacts);
        } else if (section == 1) {
            headerText = context.getString(R.string.fragment_contact_section_obletec_users);
        } else if (section == 2) {
            headerText = context.getString(R.string.fragment_contact_section_suggested_users);
        } else {
            headerText = context.getString(R.string.fragment_contact_section_addressbook);
        }
        // The divider is hidden only above the header at row 0.
        viewHolder.dividerView.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        viewHolder.sectionTitle.setText(headerText);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        if (!shouldShowSections) {
            return 0;
        }

        int section;
        // Advances while a next section exists and the row is at or past its start, so empty
        // sections are skipped: with starts [0, 0, 5, 5], row 0 gets section 1 and row 5 gets
        // section 3.
        for (section = 0; (section + 1) < sectionHeaderRows.size() && position >= sectionHeaderRows.get(section + 1); section++) {
        }
        return section;
    }


    private static class ViewHolder {
        ViewGroup layout;
        TextView nameTextView;
        RoundedImageView avatarImageView;
        ImageView checkImageView;
        ImageView userStatusImageView;

        public ViewHolder(View rootView) {
            layout = rootView.findViewById(R.id.layout);
            nameTextView = rootView.findViewById(R.id.name_text_view);
            avatarImageView = rootView.findViewById(R.id.avatar_image_view);
            checkImageView = rootView.findViewById(R.id.check_image_view);
            userStatusImageView = rootView.findViewById(R.id.user_status_image_view);
        }
    }

    private static class HeaderViewHolder {
        TextView sectionTitle;
        View dividerView;
    }

    /**
     * Pairs a User with its selection flag so that selection stays attached to the user when rows
     * are filtered or rebuilt.
     */
    public static class UserInfo {
        private final User user;
        private boolean selected;

        public UserInfo(User user) {
            this.user = user;
            this.selected = false;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
            clearSelectedPhoneIfUnSelected();
        }

        public void toggleSelect() {
            this.selected = !this.selected;
            clearSelectedPhoneIfUnSelected();
        }

        public User getUser() {
            return user;
        }

        private void clearSelectedPhoneIfUnSelected() {
            // Deselecting a local user also resets the phone on that LocalUser to empty, so a
            // phone set while it was selected does not outlast the deselection.
            if (!selected && user.isLocal()) {
                ((LocalUser) user).setPhone("");
            }
        }
    }
}
