/*
 * Shows a searchable, letter-indexed list of people reachable on the service and opens a chat or a
 * call sheet for the one tapped. The list merges peers returned by forwardPeers with device
 * contacts whose e-mail addresses match a remote user. onCreate builds the views; once contacts
 * permission is granted, load reads the contacts provider on the contactScan executor, publishes
 * the raw list, then checks each e-mail remotely in turn and fills in peer on the UI thread.
 * render rebuilds the whole list from people, frequentPeers and the search text on every change,
 * and alphabetIndex binds the side bar to the section headers render just added.
 */
package am.iri.next;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContactDirectoryActivity extends Activity {
    /**
     * One row of the directory. peer is the matched remote user and checked marks that the remote
     * check for this contact has finished. Both sets keep insertion order, so the first e-mail's
     * match becomes peer.
     */
    static final class Person {
        String id, name, photo = ""; Set<String> emails = new java.util.LinkedHashSet<>(), phones = new java.util.LinkedHashSet<>(); JSONObject peer; boolean checked;

        /**
         * Expects query already trimmed and lowercased, as render passes it. The text side
         * includes the sets' toString, brackets and commas included. The fallback compares digits
         * only: query "900-12" gives "90012", which is inside phone "+7 900 123" (digits
         * "7900123"). An empty query matches everything, because contains("") is true.
         */
        boolean matches(String query) {
            String text = (name + " " + emails + " " + phones).toLowerCase(Locale.ROOT);
            String digits = query.replaceAll("[^0-9]", "");
            return text.contains(query) || !digits.isEmpty() && phones.stream().anyMatch(phone -> phone.replaceAll("[^0-9]", "").contains(digits));
        }
    }

    /**
     * Mutated only on the UI thread; the scan builds its own list and hands it over through
     * runOnUiThread.
     */
    final ArrayList<Person> people = new ArrayList<>();
    final ArrayList<JSONObject> frequentPeers = new ArrayList<>();
    /**
     * Maps each section letter to its header view. It is cleared and refilled by every render, so
     * the index bar always points at current views.
     */
    final LinkedHashMap<String, View> alphabet = new LinkedHashMap<>();
    ScrollView contactScroll;
    /**
     * busy stops overlapping scans and searching stops overlapping lookups. calls switches the
     * screen to call mode. lastLoaded drives the refresh in onResume.
     */
    LinearLayout list, indexBar; EditText search; TextView status; boolean busy, searching, calls; long lastLoaded; int green = 0xff008069;
    /**
     * A single thread, so frequent-peer fetches and open calls run one at a time. They are kept
     * off contactScan so a long scan with pauses does not delay opening a contact.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final ExecutorService contactScan = Executors.newSingleThreadExecutor();
    /**
     * Converts dp to pixels with rounding, e.g. dp(16) at density 2.75 gives 44.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    TextView text(String s, int sp) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); return t; }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // The launching intent's forCall extra decides whether a tap opens call choices or a chat.
        calls = getIntent().getBooleanExtra("forCall", false);
        LinearLayout w = new LinearLayout(this); w.setOrientation(LinearLayout.VERTICAL); w.setBackgroundColor(CabinetStyle.background(this));
        w.addView(DirectoryStyle.header(this, calls ? "Новый звонок" : "Новый чат", this::finish));
        search = new EditText(this); search.setHint("Имя, @ник, номер или почта"); DirectoryStyle.search(search); w.addView(search);
        status = DirectoryStyle.text(this, "", 13, DirectoryStyle.muted(this)); status.setPadding(dp(20), 0, dp(20), 0); w.addView(status);
        contactScroll = new ScrollView(this);
        contactScroll.setClipToPadding(false); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(0, 0, 0, dp(24)); contactScroll.addView(list);
        // Zero width with weight 1 lets the scroll view take all width left beside the 22dp index
        // bar.
        LinearLayout body = new LinearLayout(this); body.addView(contactScroll, new LinearLayout.LayoutParams(0, -1, 1));
        indexBar = new LinearLayout(this); indexBar.setOrientation(LinearLayout.VERTICAL); indexBar.setGravity(Gravity.CENTER); body.addView(indexBar, new LinearLayout.LayoutParams(dp(22), -1));
        w.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        // Pads the root by the safe insets so the header and list stay clear of system bars and
        // cutouts.
        w.setOnApplyWindowInsetsListener((view, insets) -> { Rect r = SafeInsets.read(insets, true); view.setPadding(r.left, r.top, r.right, r.bottom); return insets; });
        setContentView(w);
        // Every edit only re-filters local data; a remote search runs only on the keyboard action
        // or the search option.
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int c, int d) {} public void onTextChanged(CharSequence s, int a, int c, int d) {} public void afterTextChanged(Editable s) { render(); } });
        search.setOnEditorActionListener((v, action, event) -> { lookup(); return true; });
        // The first render shows the fixed options before any contacts or peers arrive.
        render();
        loadFrequentPeers();
        // Request code 29 is the one checked in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 29); else load();
    }
    /**
     * Without the permission no scan happens, so only remote lookup and frequent peers fill the
     * list.
     */
    @Override public void onRequestPermissionsResult(int c, String[] p, int[] r) { super.onRequestPermissionsResult(c, p, r); if (c == 29) if (r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED) load(); else status.setText("Доступ к контактам не разрешён. Можно найти по почте или номеру."); }
    /**
     * Rescans when more than 60 000 ms have passed since the last scan started. If the scan has
     * not run yet, lastLoaded is still 0, so load is called. Without permission it then only
     * refetches frequent peers and returns.
     */
    @Override public void onResume() { super.onResume(); if (list != null && System.currentTimeMillis() - lastLoaded > 60_000) load(); }

    void load() {
        // Runs before the guard so frequent peers refresh even when the scan is skipped.
        loadFrequentPeers();
        if (busy || checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return;
        busy = true; lastLoaded = System.currentTimeMillis(); status.setText("Обновление…");
        // Snapshots earlier results by id on the UI thread, so the background task never reads the
        // live list.
        java.util.Map<String, Person> checkedById = new java.util.HashMap<>();
        for (Person old : people) checkedById.put(old.id, old);
        contactScan.execute(() -> {
            try {
                java.util.LinkedHashMap<String, Person> found = new java.util.LinkedHashMap<>();
                // Gives every contact, even one with no e-mail or phone, with a placeholder name
                // when the display name is null.
                try (Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI}, null, null, null)) {
                    while (c != null && c.moveToNext()) { Person p = new Person(); p.id = c.getString(0); p.name = c.getString(1) == null ? "Контакт" : c.getString(1); p.photo = c.getString(2); found.put(p.id, p); }
                }
                // Reads e-mail and phone data rows together. Email.ADDRESS is the generic data
                // column, which holds the number on phone rows. Rows whose contact was not in the
                // first query are added here.
                try (Cursor c = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.Data.PHOTO_THUMBNAIL_URI}, ContactsContract.Data.MIMETYPE + " IN (?,?)", new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null)) {
                    // E-mails are trimmed and lowercased so they work as cache keys; phones are
                    // kept as typed.
                    while (c != null && c.moveToNext()) { String id = c.getString(0); Person p = found.get(id); if (p == null) { p = new Person(); p.id = id; p.name = c.getString(1) == null ? "Контакт" : c.getString(1); p.photo = c.getString(4); found.put(id, p); } String value = c.getString(3); if (value == null) continue; if (c.getString(2).equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) p.emails.add(value.trim().toLowerCase(Locale.ROOT)); else p.phones.add(value); }
                }
                java.util.ArrayList<Person> result = new java.util.ArrayList<>(found.values());
                // Reuses an earlier match only when the e-mail set is unchanged, so an edited
                // contact is checked again rather than showing a stale user.
                for (Person p : result) { Person old = checkedById.get(p.id); if (old != null && old.emails.equals(p.emails)) { p.peer = old.peer; p.checked = old.checked; } }
                // Publishing before the remote checks replaces extra entries from the previous
                // scan. Contacts whose match was carried over show at once.
                runOnUiThread(() -> { if (isDestroyed()) return; people.clear(); people.addAll(result); render(); });
                // Both collections last one scan, so an e-mail shared by two contacts costs one
                // remote call. Known misses are not retried.
                java.util.Map<String, JSONObject> cache = new java.util.HashMap<>();
                java.util.Set<String> missing = new java.util.HashSet<>();
                for (Person p : result) {
                    // Set by shutdownNow in onDestroy; the sleep also ends by throwing, which
                    // lands in the catch below.
                    if (Thread.currentThread().isInterrupted()) return;
                    java.util.ArrayList<JSONObject> matches = new java.util.ArrayList<>();
                    for (String email : p.emails) {
                        if (cache.containsKey(email)) matches.add(cache.get(email));
                        // each remote lookup is followed by a pause
                        else if (!missing.contains(email)) { JSONObject peer = find(email); if (peer != null) { cache.put(email, peer); matches.add(peer); } else missing.add(email); Thread.sleep(2_200); }
                    }
                    // The first match in e-mail order becomes the contact's own peer.
                    JSONObject first = matches.isEmpty() ? null : matches.get(0);
                    // Written on the UI thread because render reads these fields there.
                    runOnUiThread(() -> { p.peer = first; p.checked = true; });
                    // Seeding with the first match keeps it from also becoming an extra entry.
                    java.util.Set<String> addedPeers = new java.util.HashSet<>();
                    if (first != null) addedPeers.add(first.optString("id"));
                    for (JSONObject peer : matches) {
                        if (addedPeers.add(peer.optString("id"))) {
                            // Extra users found for one contact get their own rows. If Anna's
                            // second e-mail matches user u2, a row "Anna · <u2's e-mail>" is added
                            // with id "<contactId>:u2".
                            Person entry = new Person(); entry.id = p.id + ':' + peer.optString("id"); entry.name = p.name + " · " + peer.optString("email"); entry.emails.addAll(p.emails); entry.phones.addAll(p.phones); entry.photo = p.photo; entry.peer = peer; entry.checked = true;
                            runOnUiThread(() -> { people.add(entry); render(); });
                        }
                    }
                    // Re-renders after each contact, so matches appear one by one during the slow
                    // scan.
                    runOnUiThread(this::render);
                }
                // Reached only when every contact was checked; any failure or interruption shows
                // the retry message instead. finally clears busy so a later load can start.
                runOnUiThread(() -> status.setText(""));
            } catch (Exception e) { runOnUiThread(() -> status.setText("Не все контакты проверены. Нажмите ↻.")); }
            finally { busy = false; }
        });
    }
    /**
     * Opens a fresh transport for each lookup and returns the first match, or null when the array
     * is empty.
     */
    JSONObject find(String email) throws Exception {
        try (SignalTransport transport = new SignalTransport(this, true)) { JSONArray a = transport.findMatches(email); return a.length() == 0 ? null : a.getJSONObject(0); }
    }

    void lookup() {
        // searching is both set and reset on the UI thread, so only one lookup runs at a time.
        String query = search.getText().toString().trim(); if (query.isEmpty() || searching) return; searching = true; status.setText("Поиск…");
        new Thread(() -> { try (SignalTransport transport = new SignalTransport(this, true)) {
            // A leading '+' selects phone search with only '+' and digits kept, e.g. "+7 (900)
            // 123" becomes "+7900123"; anything else is searched lowercased.
            JSONArray matches = query.startsWith("+") ? transport.findPhone(query.replaceAll("[^+0-9]", "")) : transport.findMatches(query.toLowerCase(Locale.ROOT));
            // Results replace earlier "search:" rows. Each stores the query as an e-mail, so
            // matches() keeps it visible while the same text stays in the box.
            runOnUiThread(() -> { if (isDestroyed()) return; people.removeIf(p -> p.id.startsWith("search:")); for (int i = 0; i < matches.length(); i++) { JSONObject p = matches.optJSONObject(i); Person result = new Person(); result.id = "search:" + p.optString("id"); result.name = p.optString("name"); result.emails.add(query.toLowerCase(Locale.ROOT)); result.peer = p; result.checked = true; people.add(result); } status.setText(matches.length() == 0 ? "Пользователь не найден" : "Выберите контакт"); render(); });
        } catch (Exception ignored) { runOnUiThread(() -> { if (!isDestroyed()) status.setText("Не удалось проверить. Повторите позже."); }); } finally { runOnUiThread(() -> searching = false); } }).start();
    }

    /**
     * Maps empty or null names and names starting with a non-letter to "#", e.g. "7 Eleven" gives
     * "#".
     */
    String letter(String value) { if (value == null || value.isEmpty()) return "#"; String letter = value.substring(0, 1).toUpperCase(Locale.ROOT); return Character.isLetter(letter.charAt(0)) ? letter : "#"; }

    void alphabetIndex() {
        indexBar.removeAllViews(); ArrayList<String> letters = new ArrayList<>(alphabet.keySet());
        for (String l : letters) { TextView item = DirectoryStyle.text(this, l, 10, green); item.setGravity(Gravity.CENTER); indexBar.addView(item, new LinearLayout.LayoutParams(-1, dp(16))); }
        // Letters are centred vertically in 16dp cells, so the touched index is (y − top) / cell,
        // clamped. With a height of 800px, five letters and 44px cells, top is 290, and y 400
        // gives index 2. Blocking parent interception keeps a drag from scrolling the page
        // instead.
        indexBar.setOnTouchListener((v, e) -> { if (letters.isEmpty()) return false; switch (e.getActionMasked()) { case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_MOVE: v.getParent().requestDisallowInterceptTouchEvent(true); int itemHeight = dp(16); int top = (v.getHeight() - letters.size() * itemHeight) / 2; int i = Math.max(0, Math.min(letters.size() - 1, (int) ((e.getY() - top) / itemHeight))); View target = alphabet.get(letters.get(i)); if (target != null) contactScroll.scrollTo(0, target.getTop()); return true; case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: v.getParent().requestDisallowInterceptTouchEvent(false); return true; default: return false; } });
    }

    void render() {
        // Rebuilds every view from scratch; any view references kept from earlier renders are
        // stale.
        if (isDestroyed()) return; int visibleFrequent = 0; list.removeAllViews(); alphabet.clear(); String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) { if (!calls) list.addView(DirectoryStyle.option(this, "people", "Новая группа", "", () -> startActivity(new Intent(this, GroupActivity.class)))); list.addView(DirectoryStyle.option(this, "plus", "Новый контакт", "", this::newContact)); }
        else list.addView(DirectoryStyle.option(this, "search", "Найти в ИРИ", query, this::lookup));
        java.util.LinkedHashMap<String, Person> verified = new java.util.LinkedHashMap<>();
        // Frequent peers are keyed by peer id before device contacts, so a contact matched to the
        // same user is dropped by putIfAbsent below. With no query, at most six get the top
        // section, and the header is added when the first is shown. They also appear again in the
        // alphabetical list.
        for (JSONObject peer : frequentPeers) { Person frequent = new Person(); frequent.id = peer.optString("id"); frequent.name = peer.optString("name", "Контакт"); frequent.peer = peer; frequent.emails.add(peer.optString("email")); frequent.emails.add(peer.optString("username")); frequent.phones.add(peer.optString("phone")); if (!frequent.matches(query)) continue; verified.put(frequent.id, frequent); if (query.isEmpty() && visibleFrequent++ < 6) { if (visibleFrequent == 1) DirectoryStyle.section(list, "Часто общаетесь"); list.addView(DirectoryStyle.person(this, frequent.name, "", peer.optString("avatar"), null, null, () -> open(peer))); } }
        // Device contacts without a matched peer are never listed.
        for (Person p : people) if (p.peer != null && p.matches(query)) verified.putIfAbsent(p.peer.optString("id"), p);
        // A Russian-locale collator sorts Cyrillic names in alphabet order rather than by code
        // point.
        ArrayList<Person> result = new ArrayList<>(verified.values()); java.text.Collator collator = java.text.Collator.getInstance(new Locale("ru")); result.sort((a, b) -> collator.compare(a.name, b.name)); String current = "";
        // The header's position is noted before section adds it, so the map points at the header
        // view that the index bar scrolls to.
        for (Person p : result) { String nextLetter = letter(p.name); if (!nextLetter.equals(current)) { int markerPosition = list.getChildCount(); DirectoryStyle.section(list, nextLetter); current = nextLetter; alphabet.put(current, list.getChildAt(markerPosition)); } list.addView(DirectoryStyle.person(this, p.name, "", p.peer.optString("avatar"), p.photo, null, () -> open(p.peer))); }
        if (!query.isEmpty() && result.isEmpty()) DirectoryStyle.section(list, "Совпадений в контактах нет"); if (query.isEmpty()) list.addView(DirectoryStyle.option(this, "refresh", "Обновить контакты", "", this::load)); alphabetIndex();
    }

    void loadFrequentPeers() {
        // Group and notes entries are dropped, and the rest are sorted by frequency, highest
        // first. On failure the previous list stays.
        io.execute(() -> { try (SignalTransport transport = new SignalTransport(this, true)) { JSONArray a = transport.forwardPeers(); ArrayList<JSONObject> reachable = new ArrayList<>(); for (int i = 0; i < a.length(); i++) { JSONObject peer = a.getJSONObject(i); if (!peer.optBoolean("group") && !peer.optBoolean("notes")) reachable.add(peer); } reachable.sort((x, y) -> Integer.compare(y.optInt("frequency"), x.optInt("frequency"))); runOnUiThread(() -> { if (isDestroyed()) return; frequentPeers.clear(); frequentPeers.addAll(reachable); render(); }); } catch (Exception ignored) {} }); }

    void newContact() {
        EditText value = new EditText(this); value.setSingleLine(); value.setHint("@ник, почта или +номер телефона"); DirectoryStyle.search(value);
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(16), dp(12), dp(16), dp(20));
        form.addView(DirectoryStyle.text(this, "Найдите зарегистрированного пользователя ИРИ", 14, DirectoryStyle.muted(this))); form.addView(value);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Новый контакт").setView(form).setNegativeButton("Отмена", null).setPositiveButton("Найти", null).create();
        // The positive button is wired in onShowListener so a tap does not auto-dismiss the
        // dialog, and it stays disabled while a search runs. Tapping a suggestion saves it off the
        // UI thread, then closes both dialogs and refetches frequent peers so the new contact
        // shows. The one-element array lets click handlers reach the sheet created after them.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(search -> { String query = value.getText().toString().trim(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); new Thread(() -> { try (SignalTransport transport = new SignalTransport(this, true)) { JSONArray matches = query.startsWith("+") ? transport.findPhone(query.replaceAll("[^+0-9]", "")) : transport.findMatches(query.toLowerCase(Locale.ROOT)); runOnUiThread(() -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); if (matches.length() == 0) { value.setError("Пользователь не найден"); return; } LinearLayout suggestions = new LinearLayout(this); suggestions.setOrientation(LinearLayout.VERTICAL); Dialog[] sheet = new Dialog[1]; for (int i = 0; i < matches.length(); i++) { JSONObject peer = matches.optJSONObject(i); suggestions.addView(DirectoryStyle.person(this, peer.optString("name"), "Нажмите, чтобы добавить", peer.optString("avatar"), null, null, () -> new Thread(() -> { try (SignalTransport save = new SignalTransport(this, true)) { save.rememberContact(peer); runOnUiThread(() -> { sheet[0].dismiss(); dialog.dismiss(); loadFrequentPeers(); }); } catch (Exception ignored) { runOnUiThread(() -> value.setError("Не удалось сохранить")); } }).start())); } ScrollView body = new ScrollView(this); body.addView(suggestions); sheet[0] = DirectoryStyle.sheet(this, "Добавить контакт", body); }); } catch (Exception ignored) { runOnUiThread(() -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); value.setError("Проверьте email, номер и соединение"); }); } }).start(); }));
        dialog.show();
    }

    void callChoices(JSONObject peer) {
        LinearLayout x = new LinearLayout(this); x.setOrientation(LinearLayout.VERTICAL); x.addView(DirectoryStyle.person(this, peer.optString("name"), peer.optString("email"), peer.optString("avatar"), null, null, () -> {}));
        Dialog[] dialog = new Dialog[1];
        // Builds the audio option and then the video option; v is passed as the video extra.
        for (boolean v : new boolean[]{false, true}) x.addView(DirectoryStyle.option(this, v ? "video" : "phone", v ? "Видеозвонок" : "Аудиозвонок", v ? "Разговор с камерой" : "Только звук", () -> {
            // Refuses to start while a personal or group call is active.
            if (PersonalCalls.get(this).active || GroupCalls.get(this).active) { Toast.makeText(this, "Сначала завершите текущий звонок", Toast.LENGTH_SHORT).show(); return; }
            dialog[0].dismiss(); startActivity(new Intent(this, CallActivity.class).putExtra("remote", peer.optString("id")).putExtra("name", peer.optString("name")).putExtra("video", v)); }));
        // Fixes the sheet to full width and 350dp high.
        dialog[0] = DirectoryStyle.sheet(this, "Позвонить", x); dialog[0].getWindow().setLayout(-1, dp(350));
    }

    /**
     * shutdownNow interrupts running tasks; the scan checks the interrupt flag, and UI callbacks
     * check isDestroyed.
     */
    @Override public void onDestroy() { io.shutdownNow(); contactScan.shutdownNow(); super.onDestroy(); }

    void invite() {
        String invite = ""; if (invite.isEmpty()) { status.setText("Ссылка приглашения пока недоступна"); return; }
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Присоединяйся ко мне в ИРИ: " + invite), "Пригласить в ИРИ"));
    }

    void open(JSONObject peer) {
        // Remembers the contact before navigating, and navigates only if that succeeded. In call
        // mode it shows call choices; otherwise it opens the chat with the peer's id.
        io.execute(() -> { try (SignalTransport transport = new SignalTransport(this, true)) { transport.rememberContact(peer); runOnUiThread(() -> { if (calls) callChoices(peer); else startActivity(new Intent(this, NetworkChatActivity.class).putExtra("peerId", peer.optString("id"))); }); } catch (Exception e) { runOnUiThread(() -> status.setText("Не удалось открыть контакт")); } });
    }
}
