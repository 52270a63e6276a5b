/*
 * Publishes up to four chats as long-lived dynamic shortcuts in the SHARE_CHAT category and
 * removes them again. refresh builds a signature from the saved account plus each published chat's
 * id and name and skips publishing when it matches the last successful one. Both methods are
 * synchronized on the class because they share that signature.
 */
package am.iri.next;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShareTargets {
    /**
     * Empty means nothing is recorded as published, so the next refresh always publishes.
     */
    private static String published = "";
    synchronized static void refresh(Context c, JSONArray chats) {
        if (Build.VERSION.SDK_INT < 29) return;
        try {
            ShortcutManager m = c.getSystemService(ShortcutManager.class);
            ArrayList<ShortcutInfo> list = new ArrayList<>();
            StringBuilder signature = new StringBuilder(StageSession.savedAccount(c));
            // Stops at the smaller of four and the launcher's limit; skipped chats do not count
            // toward it.
            for (int i = 0; i < chats.length() && list.size() < Math.min(4, m.getMaxShortcutCountPerActivity()); i++) {
                JSONObject chat = chats.getJSONObject(i);
                if (chat.optBoolean("blocked") || chat.optBoolean("notes")) continue;
                String peer = chat.getString("id"), name = chat.optString("name", "ИРИ");
                // A non-UUID id throws, and the catch abandons the whole refresh, so nothing is
                // published that round.
                UUID.fromString(peer); signature.append(peer).append(name);
                Intent open = new Intent(c, MainActivity.class).setAction(Intent.ACTION_VIEW);
                list.add(new ShortcutInfo.Builder(c, peer).setShortLabel(name.isEmpty() ? "ИРИ" : name)
                        .setIcon(Icon.createWithResource(c, R.drawable.next_icon)).setIntent(open)
                        .setCategories(Collections.singleton("am.iri.next.SHARE_CHAT"))
                        .setLongLived(true).setRank(list.size()).build());
            }
            // Under rate limiting, published stays unchanged so a later call retries.
            if (signature.toString().equals(published) || m.isRateLimitingActive()) return;
            // The signature is stored only when the system accepts the list.
            if (m.setDynamicShortcuts(list)) published = signature.toString();
        } catch (Exception ignored) {}
    }
    synchronized static void clear(Context c) {
        try {
            ShortcutManager m = c.getSystemService(ShortcutManager.class);
            ArrayList<String> ids = new ArrayList<>();
            // Ids are collected before removal so that on API 30 and later their long-lived copies
            // can be removed too.
            for (ShortcutInfo s : m.getDynamicShortcuts()) ids.add(s.getId());
            m.removeAllDynamicShortcuts();
            if (Build.VERSION.SDK_INT >= 30) m.removeLongLivedShortcuts(ids);
            // Resetting lets the next refresh publish even an identical list.
            published = "";
        } catch (Exception ignored) {}
    }
}
