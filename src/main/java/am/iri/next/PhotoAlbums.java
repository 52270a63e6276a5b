package am.iri.next;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Photos sent together share an "album" id. In a timeline an album is a run of consecutive rows
 * with the same non-empty album, the same direction and sender, each an image that is not deleted;
 * the first row draws the whole album as a grid and the others are skipped.
 */
final class PhotoAlbums {
    private static final List<String> PROGRESS = List.of("accepted", "delivered", "read");

    private PhotoAlbums() {}

    private static boolean photo(JSONObject row) {
        JSONObject file = ConversationFiles.attachment(row);
        return file != null && !row.optString("album").isEmpty() && !row.optBoolean("deleted") && !row.has("_call")
                && file.optString("mime").startsWith("image/");
    }

    private static boolean same(JSONObject previous, JSONObject row) {
        return previous != null && row != null && photo(previous) && photo(row)
                && previous.optString("album").equals(row.optString("album"))
                && previous.optBoolean("outgoing") == row.optBoolean("outgoing")
                && previous.optString("sender").equals(row.optString("sender"));
    }

    /** True when row index continues the album of the row before it. */
    static boolean follower(JSONArray rows, int index) {
        return index > 0 && index < rows.length() && same(rows.optJSONObject(index - 1), rows.optJSONObject(index));
    }

    /** The row at index and the rows that continue its album; a single row when it starts none. */
    static ArrayList<JSONObject> at(JSONArray rows, int index) {
        ArrayList<JSONObject> album = new ArrayList<>();
        JSONObject first = rows.optJSONObject(index);
        if (first == null) return album;
        album.add(first);
        for (int next = index + 1; next < rows.length() && same(rows.optJSONObject(next - 1), rows.optJSONObject(next)); next++)
            album.add(rows.optJSONObject(next));
        return album;
    }

    /**
     * One state for the album: the common state when all agree, "failed" when any failed,
     * "cancelled" when all were cancelled, "queued" while any is not yet accepted, else the least
     * advanced of accepted, delivered and read.
     */
    static String state(List<JSONObject> album) {
        Set<String> states = new HashSet<>();
        for (JSONObject item : album) states.add(item.optString("state"));
        if (states.size() == 1) return states.iterator().next();
        if (states.contains("failed")) return "failed";
        if (!PROGRESS.containsAll(states)) return "queued";
        for (String state : PROGRESS) if (states.contains(state)) return state;
        return "queued";
    }

    /**
     * A grid of the album's thumbnails, two per line (three from five photos on). A tap opens that
     * photo and a long press toggles its selection; the tag "album-grid" keeps the screens from
     * binding their own listeners over these.
     */
    static View grid(Activity activity, List<JSONObject> album, Consumer<JSONObject> open, Consumer<JSONObject> toggle) {
        float density = activity.getResources().getDisplayMetrics().density;
        int columns = album.size() <= 4 ? 2 : 3, width = Math.round(230 * density), gap = Math.round(2 * density);
        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setTag("album-grid");
        LinearLayout line = null;
        for (int index = 0; index < album.size(); index++) {
            JSONObject item = album.get(index);
            // The first line takes the remainder, so five photos in threes draw as 2 + 3.
            int first = album.size() % columns == 0 ? columns : album.size() % columns;
            if (index == 0 || (index >= first && (index - first) % columns == 0)) {
                line = new LinearLayout(activity);
                line.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(line, new LinearLayout.LayoutParams(width, -2));
            }
            int count = index < first ? first : columns;
            ImageView tile = new ImageView(activity);
            JSONObject file = ConversationFiles.attachment(item);
            tile.setImageBitmap(MediaTransfer.preview(file == null ? "" : file.optString("thumbnail")));
            tile.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tile.setBackgroundColor(0x22808080);
            tile.setContentDescription(file == null ? "Фото" : file.optString("name", "Фото"));
            tile.setOnClickListener(view -> open.accept(item));
            tile.setOnLongClickListener(view -> { toggle.accept(item); return true; });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, width / count, 1);
            params.setMargins(gap, gap, gap, gap);
            line.addView(tile, params);
        }
        return grid;
    }

    /**
     * For forwarding and sharing: a message that carries "_albumRows" stands for all of its
     * photos, so it is replaced by them; the order is kept and a row met twice (sender and id) is
     * taken once.
     */
    static List<JSONObject> expand(List<JSONObject> messages) {
        List<JSONObject> expanded = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (JSONObject message : messages) {
            JSONArray rows = message.optJSONArray("_albumRows");
            List<JSONObject> items = new ArrayList<>();
            if (rows == null) items.add(message);
            else for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i) != null) items.add(rows.optJSONObject(i));
            for (JSONObject item : items)
                if (seen.add(item.optString("sender") + ":" + item.optString("id"))) expanded.add(item);
        }
        return expanded;
    }
}
