/*
 * Rebuilds its children in batches while reusing child views whose content is unchanged. Between
 * beginUpdate and endUpdate, added views are collected in order instead of being attached. reuse
 * re-adds a cached view when its key's signature still matches, and remember caches a newly added
 * view. endUpdate then makes the children match the collected order and forgets cached views whose
 * keys were not used in that pass.
 */
package am.iri.next;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class TimelineLayout extends LinearLayout {
    private final Map<String, View> cachedViews = new HashMap<>();
    private final Map<String, String> keySignatures = new HashMap<>();
    private ArrayList<View> pending;
    private Set<String> retainedKeys;

    TimelineLayout(Context c) {
        super(c);
    }

    void beginUpdate() {
        pending = new ArrayList<>();
        retainedKeys = new HashSet<>();
    }

    /**
     * Valid only between beginUpdate and endUpdate. A false result means the caller must build and
     * add a fresh view and then call remember.
     */
    boolean reuse(String key, String signature) {
        View cached = cachedViews.get(key);
        if (cached == null || !signature.equals(keySignatures.get(key))) return false;
        retainedKeys.add(key);
        // addView(View, LayoutParams) reaches the override below with index -1, so the cached view
        // is appended to pending.
        addView(cached, cached.getLayoutParams());
        return true;
    }

    // Caches the most recently added view under the key.
    void remember(String key, String signature) {
        if (pending == null || pending.isEmpty()) return;
        cachedViews.put(key, pending.get(pending.size() - 1));
        keySignatures.put(key, signature);
        retainedKeys.add(key);
    }

    // During an update, views are collected instead of attached.
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (pending == null) {
            super.addView(child, index, params);
            return;
        }
        if (child.getLayoutParams() != params) child.setLayoutParams(params);
        if (index >= 0 && index < pending.size()) pending.add(index, child);
        else pending.add(child);
    }

    void endUpdate() {
        ArrayList<View> next = pending;
        if (next == null) return;
        pending = null;
        suppressLayout(true);
        try {
            Set<View> active = new HashSet<>(next);
            // Children absent from the new list are removed first. Then each position is checked,
            // and a misplaced view is detached and reinserted. For example, with children A,B,C
            // and new order C,A, B is removed, C moves to index 0, and A already fits.
            for (int index = getChildCount() - 1; index >= 0; index--) {
                View child = getChildAt(index);
                if (!active.contains(child)) removeViewAt(index);
            }
            for (int i = 0; i < next.size(); i++) {
                View child = next.get(i);
                if (i >= getChildCount() || getChildAt(i) != child) {
                    if (child.getParent() == this) removeView(child);
                    super.addView(child, i, child.getLayoutParams());
                }
            }
            // Keys neither reused nor remembered in this pass are dropped, along with their views.
            cachedViews.keySet().retainAll(retainedKeys);
            keySignatures.keySet().retainAll(retainedKeys);
        } finally {
            suppressLayout(false);
        }
    }
}
