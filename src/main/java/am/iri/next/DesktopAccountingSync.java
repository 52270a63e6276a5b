/*
 * Pairs a desktop computer with this device and then runs accounting commands that the desktop
 * queues on the server. A pairing record under the channel prefix binds the account, this device,
 * the computer, the desktop's device and a random AES key. poll walks those records and drops any
 * the server no longer lists. For each remaining pairing, poll fetches pending commands and passes
 * each to process, which decrypts, checks, applies and answers it. Each answer is kept under a
 * receipt key together with the command's hash, so a repeated command gets the same sealed reply.
 * Receipts older than two days are purged on the next poll.
 */
package am.iri.next;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Applies encrypted accounting commands from paired desktop computers and returns sealed results. */
final class DesktopAccountingSync {
    /**
     * The pairing is stored under CHANNEL plus the computer id. Results are stored under RECEIPT
     * plus the computer id, ":" and the command id.
     */
    private static final String CHANNEL = "accounting-channel417:";
    private static final String RECEIPT = "accounting-result417:";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Fields copied from a desktop "create" command into the new entry. */
    private static final java.util.Set<String> CREATE_FIELDS = java.util.Set.of(
        "id", "kind", "title", "date", "note", "amount", "currency",
        "direction", "employee", "project", "supplier", "debt");

    /**
     * Runs inside transport.accountingAtomic and hands the pairing out through a one-element
     * array. A stored pairing is reused only if matches agrees, so a computer already paired to
     * another desktop device throws Forbidden here.
     */
    static String snapshot(SignalTransport transport, String computer, String source)
        throws Exception {
        JSONObject[] pairing = new JSONObject[1];
        transport.accountingAtomic(() -> {
            String me = transport.account(false).getString("id");
            if (!HistoryExport.uuid(computer) || !HistoryExport.uuid(source))
                throw new Forbidden();
            JSONObject existing = transport.read(CHANNEL + computer);
            if (existing == null) {
                // 32 random bytes make an AES-256 key. The local array is zeroed, but its Base64
                // copy stays in the stored record.
                byte[] key = new byte[32];
                RANDOM.nextBytes(key);
                try {
                    existing = new JSONObject()
                        .put("v", 1).put("computer", computer).put("account", me)
                        .put("source", transport.deviceId).put("target", source)
                        .put("key", Base64.getEncoder().encodeToString(key));
                    // An existing pairing is reused and never replaced here.
                    transport.write(CHANNEL + computer, existing);
                } finally { Arrays.fill(key, (byte) 0); }
            }
            if (!matches(existing, me, transport.deviceId, computer, source))
                throw new Forbidden();
            pairing[0] = existing;
        });
        return AccountingDesktopSnapshot.encode(AccountingDesktopSnapshot.make(transport), pairing[0]);
    }

    /**
     * A missing field reads as an empty string, so it fails unless the compared value is empty
     * too.
     */
    private static boolean matches(JSONObject pairing, String me, String by,
                                   String computer, String source) {
        return pairing.optInt("v") == 1
            && me.equals(pairing.optString("account"))
            && by.equals(pairing.optString("source"))
            && computer.equals(pairing.optString("computer"))
            && source.equals(pairing.optString("target"));
    }

    static void poll(SignalTransport transport) throws Exception {
        ArrayList<String> channels = new ArrayList<>();
        // 172,800,000 ms is 48 hours. A receipt without "created" reads as 0 and is removed as
        // well.
        long stale = System.currentTimeMillis() - 172_800_000L;
        for (String key : transport.keys()) {
            if (key.startsWith(CHANNEL)) channels.add(key);
            else if (key.startsWith(RECEIPT)) {
                JSONObject old = transport.read(key);
                if (old != null && old.optLong("created") < stale) transport.removeApp(key);
            }
        }
        // With no pairings stored, no request is sent at all.
        if (channels.isEmpty()) return;
        JSONObject response = transport.sessionRequest("/api/computers/list", null);
        JSONArray computers = response.getJSONArray("computers");
        String me = transport.account(false).getString("id");
        channel:
        for (String key : channels) {
            String computer = key.substring(CHANNEL.length());
            JSONObject pairing = transport.read(key);
            if (pairing == null || !HistoryExport.uuid(computer)) continue;
            // A pairing survives only if the server lists this computer id with a deviceId equal
            // to the pairing's target. Otherwise the record is deleted and the computer is
            // skipped.
            boolean owned = false;
            for (int index = 0; index < computers.length(); index++) {
                JSONObject item = computers.getJSONObject(index);
                if (computer.equals(item.optString("id")) && matches(pairing, me, transport.deviceId,
                        computer, item.optString("deviceId"))) {
                    owned = true; break;
                }
            }
            if (!owned) { transport.removeApp(key); continue channel; }
            JSONObject pendingResponse = transport.sessionRequest(
                "/api/computers/accounting/pending", new JSONObject().put("computer", computer));
            JSONArray commands = pendingResponse.getJSONArray("commands");
            // More than ten pending commands throws out of poll, so the remaining computers are
            // not handled on this pass.
            if (commands.length() > 10) throw new Forbidden();
            for (int index = 0; index < commands.length(); index++) {
                JSONObject next = commands.getJSONObject(index);
                String id = next.getString("id");
                // Ids that fail the uuid check are skipped and get no reply.
                if (!HistoryExport.uuid(id)) continue;
                JSONObject receipt;
                try {
                    // A command that cannot be opened or answered is skipped without a reply;
                    // the remaining commands are still processed.
                    receipt = process(transport, pairing, computer, id, next.getJSONObject("packet"));
                } catch (GeneralSecurityException | org.json.JSONException | Forbidden | Conflict ignored) {
                    continue;
                }
                // Negative results are sealed too, so every command that reaches here gets a
                // reply. A failing request throws out of poll.
                transport.sessionRequest("/api/computers/accounting/reply",
                    new JSONObject().put("computer", computer).put("id", id).put("packet", receipt));
            }
        }
    }

    /**
     * Forbidden and GeneralSecurityException from open and from the id checks are not caught here,
     * so such commands get no reply. Example: a packet whose inner id differs from its outer id is
     * dropped silently.
     */
    static JSONObject process(SignalTransport transport, JSONObject pairing, String computer,
                              String id, JSONObject packet) throws Exception {
        JSONObject command = open(pairing, id, packet);
        if (!id.equals(command.optString("id"))
            || !computer.equals(command.optString("computer417"))) throw new Forbidden();
        String key = RECEIPT + computer + ":" + id;
        String hash = AccountingOwner.hash(command);
        JSONObject[] sealed = new JSONObject[1];
        try {
            transport.accountingAtomic(() -> {
                sealed[0] = previous(transport, key, hash);
                if (sealed[0] != null) return;
                // The pairing is read again in the same atomic step. If it was replaced or removed
                // after poll read it, the command is refused.
                JSONObject current = transport.read(CHANNEL + computer);
                if (current == null || !AccountingOwner.hash(pairing)
                    .equals(AccountingOwner.hash(current))) throw new Forbidden();
                apply(transport, command);
                sealed[0] = save(transport, pairing, id, key, hash, "");
            });
        } catch (Conflict | Forbidden | IllegalArgumentException | JSONException failed) {
            // A rejected change is answered with a sealed negative result.
            String error = failed instanceof Conflict ? "changed"
                : failed instanceof Forbidden ? "forbidden" : "invalid";
            transport.accountingAtomic(() -> {
                sealed[0] = previous(transport, key, hash);
                if (sealed[0] == null) sealed[0] = save(transport, pairing, id, key, hash, error);
            });
        }
        return sealed[0];
    }

    /** Returns the stored result for a duplicate and refuses command id reuse. */
    private static JSONObject previous(SignalTransport transport, String key, String hash)
        throws Exception {
        // Same key and same digest return the stored packet, while same key with another digest
        // means a reused id and throws Conflict.
        JSONObject previous = transport.read(key);
        if (previous == null) return null;
        if (!hash.equals(previous.getString("digest"))) throw new Conflict();
        return previous.getJSONObject("packet");
    }

    private static JSONObject save(SignalTransport transport, JSONObject pairing, String id,
                                   String key, String hash, String error) throws Exception {
        // An empty error means ok is true. The reply carries a fresh snapshot taken after the
        // change.
        JSONObject result = seal(pairing, id, new JSONObject().put("id", id)
            .put("ok", error.isEmpty()).put("error", error)
            .put("snapshot", AccountingDesktopSnapshot.encode(AccountingDesktopSnapshot.make(transport), pairing)));
        // The "created" time is what the 48-hour purge in poll compares against.
        transport.write(key, new JSONObject().put("digest", hash).put("packet", result)
            .put("created", System.currentTimeMillis()));
        return result;
    }

    private static void apply(SignalTransport transport, JSONObject command) throws Exception {
        String table = command.getString("book");
        String action = command.getString("action");
        String id = command.optString("entry");
        // The book is looked up among the books in a fresh snapshot. An unknown book may only be
        // created, by a "book" action with no basis and no stored "accounting-book:" record.
        if (!HistoryExport.uuid(table)) throw new Forbidden();
        Accounting accounting = new Accounting(transport);
        JSONArray visible = AccountingDesktopSnapshot.make(transport).getJSONArray("books");
        JSONObject current = null;
        for (int index = 0; index < visible.length(); index++) {
            if (table.equals(visible.getJSONObject(index).optString("id"))) {
                current = visible.getJSONObject(index); break;
            }
        }
        if (current == null) {
            if (!"book".equals(action) || command.has("basis")
                || transport.read("accounting-book:" + table) != null) throw new Forbidden();
        } else {
            if (!current.optBoolean("editable417")) throw new Forbidden();
            // The command's basis must equal the book's current basis. Otherwise the desktop
            // worked from an older state and Conflict is raised.
            if (!current.getString("basis").equals(command.optString("basis")))
                throw new Conflict();
        }
        // "values" is needed by every action, even deletes. Without it getJSONObject throws
        // JSONException and the result is "invalid".
        JSONObject data = command.getJSONObject("values");
        if ("book".equals(action)) {
            accounting.saveBook(table, data.getString("title")); return;
        }
        if ("create".equals(action)) {
            JSONObject entry = new JSONObject();
            // Only listed fields are copied; book, author and created are always set here and
            // overwrite any sent values.
            for (String field : CREATE_FIELDS) if (data.has(field)) entry.put(field, data.get(field));
            entry.put("book", table).put("author", transport.deviceId)
                .put("created", System.currentTimeMillis());
            // A missing, non-uuid or already-stored entry id raises Conflict.
            if (!HistoryExport.uuid(entry.getString("id")) || transport.read(
                    "accounting-book-entry:" + table + ":" + entry.getString("id")) != null)
                throw new Conflict();
            if ("debt_addition".equals(entry.getString("kind"))) {
                // The amount is read as a whole number of hundredths, e.g. 12345 becomes "123.45",
                // and the entry goes to OwnerBook instead of accounting.save.
                entry.put("amount", java.math.BigDecimal.valueOf(entry.getLong("amount"), 2).toPlainString());
                new OwnerBook(transport).apply(new JSONObject().put("book", table),
                    new JSONObject().put("action", "create").put("record", entry),
                    transport.deviceId);
                return;
            }
            accounting.save(entry); return;
        }
        // A delete without an entry id deletes the whole book.
        if ("delete".equals(action) && id.isEmpty()) { accounting.deleteBook(table); return; }
        AccountingCatalog catalog = new AccountingCatalog(accounting);
        if ("supplierName".equals(action)) {
            catalog.supplier(table, data.getString("project"), data.getString("supplier")); return;
        }
        if ("supplierPayment".equals(action)) {
            // Only RUB supplier payments with a note of at most 2000 characters are accepted.
            if (!"RUB".equals(data.optString("currency"))
                || data.optString("note").length() > 2000) throw new IllegalArgumentException();
            catalog.pay(table, data.getString("project"), data.getString("id"),
                data.getString("supplier"), data.getString("amount"), data.getString("date"),
                data.optString("note")); return;
        }
        if ("supplierDelete".equals(action)) {
            catalog.removePayment(table, data.getString("project"), id); return;
        }
        // The remaining actions need a uuid entry id, and a command carrying "table" is refused.
        if (!HistoryExport.uuid(id) || command.has("table")) throw new Forbidden();
        JSONObject entry = accounting.entry(table, id);
        switch (action) {
            case "expense" -> {
                // The expense and employee actions check the stored kind, but "text" edits any
                // kind.
                if (!"expense".equals(entry.optString("kind"))) throw new Forbidden();
                accounting.save(entry.put("title", data.getString("title"))
                    .put("date", data.getString("date"))
                    .put("amount", Accounting.money(data.getString("amount")))
                    .put("currency", data.getString("currency"))
                    .put("supplier", data.optString("supplier"))
                    .put("note", data.optString("note")));
            }
            case "employee" -> {
                if (!"employee".equals(entry.optString("kind"))) throw new Forbidden();
                accounting.save(entry.put("title", data.getString("title"))
                    .put("note", data.optString("note")));
            }
            case "contact" -> {
                JSONObject contact = new JSONObject().put("id", id).put("operation", "employeeContact")
                    .put("phone", data.optString("phone")).put("email", data.optString("email"))
                    .put("contact", data.optString("contact"));
                new OwnerBook(transport).apply(new JSONObject().put("book", table),
                    new JSONObject().put("action", "settings354").put("record", contact),
                    transport.deviceId);
            }
            case "text" -> accounting.save(entry.put("title", data.getString("title"))
                .put("note", data.optString("note")));
            case "delete" -> {
                // Payment and debt-addition entries are reversed through
                // AccountingDebtCorrection with their stored amount, and other kinds are only
                // hidden.
                if (java.util.Set.of("payment", "debt_addition").contains(entry.optString("kind")))
                    new AccountingDebtCorrection(transport).apply(table, id,
                        entry.getLong("amount"), entry.optString("note"), true, transport.deviceId);
                else accounting.hide(table, id);
            }
            case "debtChange" -> new AccountingDebtCorrection(transport).apply(table, id,
                Accounting.money(data.getString("amount")), data.optString("note"),
                false, transport.deviceId);
            case "archive" -> accounting.archive(table, id, data.optBoolean("archived", true));
            case "rate" -> accounting.rate(table, id, data.getString("amount"),
                data.getString("date"), data.optString("note"));
            default -> throw new Forbidden();
        }
    }

    /**
     * Builds AES-GCM with a 128-bit tag, a 32-byte key and a 12-byte nonce. The associated data
     * binds a fixed label, the pairing's four ids, the command id and the message type, so a
     * "result" packet cannot be opened as a "command". The decoded key is zeroed on every exit.
     */
    private static Cipher cipher(JSONObject pairing, String id, String messageType,
                                 int mode, byte[] nonce) throws Exception {
        byte[] key = Base64.getDecoder().decode(pairing.getString("key"));
        try {
            if (key.length != 32 || nonce.length != 12) throw new Forbidden();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(new org.json.JSONArray().put("iri-accounting417")
                .put(pairing.getString("computer")).put(pairing.getString("account"))
                .put(pairing.getString("source")).put(pairing.getString("target"))
                .put(id).put(messageType)
                .toString().getBytes(StandardCharsets.UTF_8));
            return cipher;
        } finally { Arrays.fill(key, (byte) 0); }
    }

    private static JSONObject open(JSONObject pairing, String id, JSONObject packet) throws Exception {
        return open(pairing, id, "command", packet);
    }

    static JSONObject open(JSONObject pairing, String id, String messageType, JSONObject packet)
        throws Exception {
        // Lengths are checked on the Base64 text before decoding and again on the decoded body.
        // The command limits are 86,000 characters and 64,000 bytes; other types allow 1,500,000
        // and 1,100,000.
        if (packet.optInt("v") != 1 || packet.optString("ciphertext").length() > (
                "command".equals(messageType) ? 86_000 : 1_500_000))
            throw new Forbidden();
        try {
            Base64.Decoder decoder = Base64.getDecoder();
            byte[] nonce = decoder.decode(packet.getString("nonce"));
            byte[] tag = decoder.decode(packet.getString("tag"));
            byte[] body = decoder.decode(packet.getString("ciphertext"));
            if (tag.length != 16 || body.length > (
                    "command".equals(messageType) ? 64_000 : 1_100_000))
                throw new Forbidden();
            // The cipher expects the tag after the ciphertext, so the two are joined. A wrong tag
            // raises a GeneralSecurityException, which poll catches.
            byte[] joined = Arrays.copyOf(body, body.length + 16);
            System.arraycopy(tag, 0, joined, body.length, 16);
            byte[] raw = cipher(pairing, id, messageType, Cipher.DECRYPT_MODE, nonce).doFinal(joined);
            try { return new JSONObject(new String(raw, StandardCharsets.UTF_8)); }
            finally { Arrays.fill(raw, (byte) 0); }
        } catch (IllegalArgumentException invalidpacket) {
            throw new Forbidden();
        }
    }

    static JSONObject seal(JSONObject pairing, String id, JSONObject response) throws Exception {
        return seal(pairing, id, "result", response);
    }

    static JSONObject seal(JSONObject pairing, String id, String messageType,
                           JSONObject response) throws Exception {
        // Each message gets a fresh random nonce. The 16-byte tag that doFinal appends is split
        // off into its own field, mirroring open.
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        byte[] raw = response.toString().getBytes(StandardCharsets.UTF_8);
        try {
            byte[] joined = cipher(pairing, id, messageType, Cipher.ENCRYPT_MODE, nonce).doFinal(raw);
            Base64.Encoder encoder = Base64.getEncoder();
            return new JSONObject().put("v", 1).put("nonce", encoder.encodeToString(nonce))
                .put("ciphertext", encoder.encodeToString(Arrays.copyOf(joined, joined.length - 16)))
                .put("tag", encoder.encodeToString(Arrays.copyOfRange(joined, joined.length - 16, joined.length)));
        } finally { Arrays.fill(raw, (byte) 0); }
    }

    /**
     * Checked exceptions used only as signals, and process maps them to "forbidden" and "changed".
     */
    private static final class Forbidden extends Exception {}
    private static final class Conflict extends Exception {}
}
