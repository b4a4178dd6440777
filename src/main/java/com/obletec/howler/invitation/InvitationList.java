/*
 * Records, for each phone number as a key, the epoch-millisecond time of its last recorded
 * invitation in a private SharedPreferences file. A number never recorded reads as 0, so the time
 * elapsed since then is huge.
 */
package com.obletec.howler.invitation;

import android.content.Context;
import android.content.SharedPreferences;

// 已在该app发过加入邀请的联系人
public class InvitationList {
    private static final String INVITATION_LIST = "invitation_list";

    public long getLastInvitationTime(final Context context, final String phone) {
        final SharedPreferences invitationList = context.getSharedPreferences(INVITATION_LIST, Context.MODE_PRIVATE);
        return invitationList.getLong(phone, 0);
    }

    public void recordPhoneInvitation(final Context context, final String phone) {
        final SharedPreferences invitationList = context.getSharedPreferences(INVITATION_LIST, Context.MODE_PRIVATE);
        invitationList.edit().putLong(phone, System.currentTimeMillis()).apply();
    }
}
