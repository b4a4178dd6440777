/*
 * Keeps a persisted set of phone numbers in a private SharedPreferences file, using the same
 * constant as both file name and key. A number passed to add appears in later getList results, and
 * an empty TreeSet is returned before anything is added.
 */
package com.obletec.howler.invitation;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.TreeSet;

// 已婉拒或忽略的联系人
public class BlackList {
    private static final String BLACK_LIST = "black_list";
    public Set<String> getList(final Context context) {
        final SharedPreferences blackList = context.getSharedPreferences(BLACK_LIST, Context.MODE_PRIVATE);
        return blackList.getStringSet(BLACK_LIST, new TreeSet<String>());
    }

    public void add(final Context context, final String phone) {
        final SharedPreferences blackList = context.getSharedPreferences(BLACK_LIST, Context.MODE_PRIVATE);
        // 复制一份，直接修改返回的集合不会被持久化
        final Set<String> phones = new TreeSet<String>(blackList.getStringSet(BLACK_LIST, new TreeSet<String>()));
        phones.add(phone);
        blackList.edit().putStringSet(BLACK_LIST, phones).apply();
    }
}
