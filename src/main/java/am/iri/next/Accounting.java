/*
 * Keeps accounting books and their entries in the SignalTransport key-value store. Keys are
 * "accounting-book:<id>", "accounting-book-entry:<book>:<id>", plus salary rates, shares and
 * archive lists. Nothing is removed when deleted: hide and deleteBook write an
 * "accounting-hidden-…" marker, and books, book and entries skip anything marked. Amounts are
 * longs in hundredths. save checks an entry by its kind, then writes it through accountingWrite
 * with its previous value and, for an overpaid debt, a reverse debt. Methods that change data lock
 * on the transport.
 */
package am.iri.next;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Accounting {
    /**
     * Both fields hold the same transport.
     */
    final SignalTransport t, transport;

    Accounting(SignalTransport transport) {
        this.t = this.transport = transport;
    }

    /**
     * Spaces are removed and a comma becomes a point, then the value is scaled to hundredths.
     * Example: "1 234,5" becomes 123450, while "1,234" has a third decimal, so longValueExact
     * throws. Any failure, including the 1 to 100_000_000_000 range, ends in the same message.
     */
    static long money(String value) {
        try {
            long amount = new BigDecimal(value.trim().replace(" ", "").replace(",", ".")).movePointRight(2).longValueExact();
            if (amount <= 0 || amount > 100_000_000_000L) throw new IllegalArgumentException();
            return amount;
        } catch (Exception e) {
            throw new IllegalArgumentException("Введите положительную сумму, не более двух знаков после запятой");
        }
    }

    /**
     * Example: 123450 becomes "1234.50", then "1234,50".
     */
    static String amount(long value) {
        return java.math.BigDecimal.valueOf(value, 2).toPlainString().replace('.', ',');
    }

    static String id() {
        return UUID.randomUUID().toString();
    }

    /**
     * The 2000 limit counts the untrimmed length.
     */
    static void required(String value) {
        if (value.trim().isEmpty() || value.length() > 2000) throw new IllegalArgumentException("Заполните название");
    }

    /**
     * Only ISO dates such as 2024-01-31 parse.
     */
    static void date(String value) {
        try {
            LocalDate.parse(value);
        } catch (Exception e) {
            throw new IllegalArgumentException("Проверьте дату");
        }
    }

    /**
     * Revision keys are skipped and unreadable keys dropped. Items without "created" sort as 0, so
     * they come first. The prefix "accounting-book:" does not match "accounting-book-entry:" keys,
     * because the character after "book" differs.
     */
    ArrayList<JSONObject> scan(String prefix) throws Exception {
        t.validateSession();
        ArrayList<JSONObject> items = new ArrayList<>();
        for (String key : t.keys()) {
            if (!key.startsWith(prefix) || key.contains(":revision:")) continue;
            JSONObject item = t.read(key);
            if (item != null) items.add(item);
        }
        items.sort(Comparator.comparingLong(item -> item.optLong("created")));
        return items;
    }

    ArrayList<JSONObject> books() throws Exception {
        ArrayList<JSONObject> books = new ArrayList<>();
        for (JSONObject book : scan("accounting-book:")) {
            if (t.read("accounting-hidden-book:" + book.getString("id")) == null) books.add(book);
        }
        return books;
    }

    /**
     * A missing book and a hidden one give the same error, and other methods call this only as
     * that check.
     */
    JSONObject book(String id) throws Exception {
        JSONObject book = t.read("accounting-book:" + id);
        if (book == null || t.read("accounting-hidden-book:" + id) != null) throw new IllegalArgumentException("Учёт недоступен");
        return book;
    }

    /**
     * A rename keeps the first "created". The 80-character limit is checked before trimming.
     */
    void saveBook(String id, String title) throws Exception {
        t.validateSession();
        required(title);
        if (title.length() > 80) throw new IllegalArgumentException("Название учёта — до 80 символов");
        JSONObject old = t.read("accounting-book:" + id);
        t.write("accounting-book:" + id, new JSONObject().put("id", id).put("title", title.trim())
                .put("created", old == null ? System.currentTimeMillis() : old.getLong("created")));
    }

    /**
     * The trailing colon in the prefix keeps book "a" from picking up entries of book "ab".
     */
    ArrayList<JSONObject> entries(String bookId) throws Exception {
        book(bookId);
        ArrayList<JSONObject> entries = new ArrayList<>();
        for (JSONObject entry : scan("accounting-book-entry:" + bookId + ":")) {
            if (t.read("accounting-hidden-entry:" + bookId + ":" + entry.getString("id")) == null) entries.add(entry);
        }
        return entries;
    }

    JSONObject entry(String bookId, String entryId) throws Exception {
        for (JSONObject entry : entries(bookId)) if (entry.getString("id").equals(entryId)) return entry;
        throw new IllegalArgumentException("Запись недоступна");
    }

    /**
     * Example: a debt of 1000, then a payment of 1500 with appliedAmount 1000, then a
     * debt_addition of 200, gives 1000 − 1000 + 200 = 200. Exact arithmetic throws on overflow
     * instead of wrapping.
     */
    long remaining(String bookId, String debtId) throws Exception {
        long value = entry(bookId, debtId).getLong("amount");
        for (JSONObject item : entries(bookId)) {
            if (!debtId.equals(item.optString("debt"))) continue;
            if (item.optString("kind").equals("payment"))
                value = Math.subtractExact(value, item.optLong("appliedAmount", item.optLong("amount")));
            if (item.optString("kind").equals("debt_addition")) value = Math.addExact(value, item.getLong("amount"));
        }
        return value;
    }

    JSONObject record(String bookId, String kind, String id, String title, String date, String comment)
            throws Exception {
        return new JSONObject().put("id", id).put("book", bookId).put("kind", kind)
                .put("title", title.trim()).put("date", date).put("note", comment)
                .put("created", System.currentTimeMillis()).put("author", t.deviceId);
    }

    /**
     * Locking on the transport serializes saves with hide, archive and rate. A non-empty author
     * other than this device passes only if the stored entry already has that same author.
     */
    void save(JSONObject data) throws Exception {
        synchronized (t) {
            t.validateSession();
            String bookId = data.getString("book");
            String kind = data.getString("kind");
            String id = data.getString("id");
            book(bookId);
            UUID.fromString(id);
            JSONObject old = t.read("accounting-book-entry:" + bookId + ":" + id);
            if (!data.optString("author", t.deviceId).equals(t.deviceId)
                    && (old == null || !old.optString("author", t.deviceId).equals(data.optString("author", t.deviceId))))
                throw new IllegalArgumentException("Нет права записывать от имени другого пользователя");
            required(data.getString("title"));
            if (data.getString("title").length() > 160) throw new IllegalArgumentException("Наименование — до 160 символов");
            date(data.getString("date"));
            if (data.optString("note").length() > 2000) throw new IllegalArgumentException("Комментарий слишком длинный");
            // The results of the AccountingValues calls are not kept here, so only what they throw
            // affects an expense save.
            if (kind.equals("expense")) { String[] q = AccountingValues.quantity(data.optString("note"));
                AccountingValues.note(data.optString("note"), q[0], q[1], AccountingValues.mark(data.optString("note")), data.getString("title")); }
            // An unknown kind is refused with no message.
            if (!Arrays.asList("employee","salary","debt","payment","object","expense").contains(kind)) throw new IllegalArgumentException();
            old = t.read("accounting-book-entry:" + bookId + ":" + id);
            // An existing entry keeps its author, kind and "created". Saved payments cannot
            // change. A debt that any entry points to through "debt" may change only its name,
            // date and note.
            if (old != null) {
                if (!old.optString("author", t.deviceId).equals(data.optString("author", t.deviceId)))
                    throw new IllegalArgumentException("Нет права изменять автора");
                if (!old.getString("kind").equals(kind)) throw new IllegalArgumentException();
                data.put("created", old.getLong("created"));
                if (kind.equals("payment")) throw new IllegalArgumentException("Сохранённый платёж нельзя менять");
                if (kind.equals("debt")) for (JSONObject other : entries(bookId)) if (id.equals(other.optString("debt"))
                        && (data.getLong("amount") != old.getLong("amount") || !data.getString("direction").equals(old.getString("direction"))))
                            throw new IllegalArgumentException("У долга есть платежи: можно исправить имя, дату и комментарий");
            }
            // Employees and objects carry no amount. Other kinds use the same range as money, and
            // their currency is RUB by default, with only RUB or AMD allowed.
            if (!kind.equals("employee") && !kind.equals("object")) {
                long amount = data.getLong("amount");
                if (amount <= 0 || amount > 100_000_000_000L) throw new IllegalArgumentException("Некорректная сумма");
                if (!data.has("currency")) data.put("currency", "RUB");
                if (!Arrays.asList("RUB","AMD").contains(data.optString("currency"))) throw new IllegalArgumentException("Неподдерживаемая валюта");
            }
            if (kind.equals("salary") && !entry(bookId, data.getString("employee")).getString("kind").equals("employee")) throw new IllegalArgumentException("Выберите сотрудника");
            if (kind.equals("expense") && !data.optString("project").isEmpty() && !entry(bookId, data.getString("project")).getString("kind").equals("object")) throw new IllegalArgumentException();
            if (kind.equals("debt") && !Arrays.asList("we_owe", "owed_to_us").contains(data.optString("direction"))) throw new IllegalArgumentException();
            // A debt shared with any roles must be paid through the shared operations instead.
            if (kind.equals("payment")) {
                JSONObject share = new AccountingOwner(t).find(bookId, "debt", data.getString("debt"));
                if (share != null && share.getJSONObject("roles").length() > 0)
                    throw new IllegalArgumentException("Используйте общие операции: требуется подтверждение второй стороны");
            }
            JSONObject reverse = null;
            if (kind.equals("payment")) {
                String debtId = data.getString("debt");
                JSONObject debt = entry(bookId, debtId);
                if (!data.optString("currency").equals(debt.optString("currency")))
                    throw new IllegalArgumentException("Валюта платежа должна совпадать с долгом");
                if (!debt.getString("kind").equals("debt")) throw new IllegalArgumentException();
                // A debt already at or below zero counts as 0 open. Example: 300 open and 500 paid
                // stores appliedAmount 300, plus a 200 debt in the opposite direction. Its id is
                // derived from the payment id, and originDebt carries over the first debt of the
                // chain.
                long open = Math.max(0, remaining(bookId, debtId));
                long paid = data.getLong("amount");
                if (paid > open) {
                    // The overpaid part is booked as a debt in the opposite direction
                    data.put("appliedAmount", open);
                    reverse = record(bookId, "debt", id + "", debt.getString("title"), data.getString("date"),
                            "Переплата по платежу от " + data.getString("date")).put("id", UUID.nameUUIDFromBytes((id + ":reverse").getBytes(StandardCharsets.UTF_8)).toString())
                            .put("amount", paid - open).put("currency", debt.getString("currency"))
                            .put("direction", debt.getString("direction").equals("we_owe") ? "owed_to_us" : "we_owe")
                            .put("originDebt", debt.optString("originDebt", debtId)).put("originPayment", id);
                }
            }
            // The entry key, its previous value, and the reverse debt's key and data, if any, go
            // to accountingWrite in one call.
            t.accountingWrite("accounting-book-entry:" + bookId + ":" + id, data, old,
                    reverse == null ? null : "accounting-book-entry:" + bookId + ":" + reverse.getString("id"), reverse);
            if (kind.equals("expense")) { AccountingCatalog catalog = new AccountingCatalog(this);
                catalog.remember("names", data.getString("title")); catalog.remember("suppliers", data.optString("supplier")); }
        }
    }

    /**
     * data is the version the caller last saw, and expected is the new one. Inside
     * accountingAtomic, the stored entry must still match data in canonical form before expected
     * is saved.
     */
    void saveExpenseExpected(JSONObject data, JSONObject expected) throws Exception {
        t.accountingAtomic(() -> { if (!AccountingOwner.canonical(entry(data.getString("book"), data.getString("id"))).equals(AccountingOwner.canonical(data)))
                throw new IllegalStateException("Запись уже изменилась. Откройте её заново."); save(expected); });
    }

    /**
     * Hiding is refused for a shared object or debt, for any entry that another entry names as
     * employee, debt or project, and for payments.
     */
    void hide(String bookId, String entryId) throws Exception {
        synchronized (t) {
            JSONObject entry = entry(bookId, entryId);
            if (Arrays.asList("object","debt").contains(entry.optString("kind"))) { JSONObject o = new AccountingOwner(t).find(bookId, entry.getString("kind"), entryId); if (o != null && o.getJSONObject("roles").length() > 0) throw new IllegalArgumentException("Сначала отзовите общий доступ"); }
            for (JSONObject item : entries(bookId)) if (entryId.equals(item.optString("employee")) || entryId.equals(item.optString("debt")) || entryId.equals(item.optString("project"))) throw new IllegalArgumentException("Сначала разберите связанные записи: удаление изменит расчёты");
            if (entry.optString("kind").equals("payment")) throw new IllegalArgumentException("Удаление платежей пока недоступно");
            t.write("accounting-hidden-entry:" + bookId + ":" + entryId, new JSONObject().put("created", System.currentTimeMillis()));
        }
    }

    /**
     * With no stored list, the set is empty.
     */
    Set<String> archived(String bookId) throws Exception {
        book(bookId); JSONObject data = t.read("accounting-archive178:" + bookId); HashSet<String> result = new HashSet<>();
        JSONArray items = data == null ? null : data.optJSONArray("ids");
        if (items != null) for (int i = 0; i < items.length(); i++) result.add(items.getString(i));
        return result;
    }

    /**
     * Only objects and debts can be archived. The whole list is rewritten each time, and the set
     * collapses duplicates.
     */
    void archive(String bookId, String id, boolean value) throws Exception {
        synchronized (t) {
            t.validateSession(); JSONObject entry = entry(bookId, id);
            if (!Arrays.asList("object", "debt").contains(entry.getString("kind"))) throw new IllegalArgumentException();
            Set<String> result = archived(bookId); if (value) result.add(id); else result.remove(id);
            t.write("accounting-archive178:" + bookId, new JSONObject().put("ids", new JSONArray(result)));
        }
    }

    /**
     * Refused while any share of this book owned by this device still has roles. Entries stay
     * stored, but book then throws, so entries and save fail for this book.
     */
    void deleteBook(String bookId) throws Exception {
        t.validateSession(); book(bookId); for (JSONObject share : scan("accounting-share:")) if (bookId.equals(share.optString("book")) && t.deviceId.equals(share.optString("owner")) && share.getJSONObject("roles").length() > 0) throw new IllegalArgumentException("Сначала отзовите доступ к учёту и его объектам");
        AccountingCatalog catalog = new AccountingCatalog(this); catalog.names("names"); catalog.names("suppliers");
        t.write("accounting-hidden-book:" + bookId, new JSONObject().put("hidden", true));
    }

    /**
     * The employee check throws for a missing or hidden entry. Sorting the ISO date strings puts
     * them in calendar order.
     */
    ArrayList<JSONObject> rates(String bookId, String employeeId) throws Exception {
        if (!entry(bookId, employeeId).getString("kind").equals("employee")) throw new IllegalArgumentException();
        ArrayList<JSONObject> rates = new ArrayList<>();
        for (JSONObject item : scan("accounting-salary-rate:" + bookId + ":" + employeeId + ":")) {
            if (item.has("effective_date")) rates.add(item);
        }
        rates.sort(Comparator.comparing(item -> item.optString("effective_date")));
        return rates;
    }

    /**
     * The key ends with the date, so a second rate on the same day replaces the first. The amount
     * is stored as a decimal string with a point, so "1234,5" is stored as "1234.50".
     */
    void rate(String bookId, String employeeId, String amountValue, String date, String comment) throws Exception {
        synchronized (t) {
            rates(bookId, employeeId); date(date); long amount = money(amountValue);
            String key = "accounting-salary-rate:" + bookId + ":" + employeeId + ":" + date;
            JSONObject old = t.read(key);
            JSONObject data = new JSONObject().put("monthly_salary", java.math.BigDecimal.valueOf(amount, 2).toPlainString())
                    .put("effective_date", date).put("comment", comment).put("author", t.deviceId).put("created", System.currentTimeMillis());
            t.accountingWrite(key, data, old, null, null);
        }
    }
}
