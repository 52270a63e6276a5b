package am.iri.next;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/** Общее редактирование нескольких расходов. */
final class AccountingBulk {
    static JSONObject patch(JSONObject entry, String title, String supplier, String payment, String amount)
            throws Exception {
        JSONObject out = new JSONObject(entry.toString());
        String note = out.optString("note");
        if (title != null) {
            String safeTitle = title.trim();
            if (safeTitle.isEmpty() || safeTitle.length() > 160)
                throw new IllegalArgumentException("Проверьте наименование");
            out.put("title", safeTitle);
        }
        if (supplier != null) {
            if (supplier.length() > 160) throw new IllegalArgumentException("Проверьте поставщика");
            out.put("supplier", supplier.trim());
        }
        if (payment != null) {
            if (!Arrays.asList(AccountingValues.MARKS).contains(payment))
                throw new IllegalArgumentException("Проверьте тип оплаты");
            String value = payment.equals("Не указано") ? "" : payment;
            note = replace(note, "Оплата: ", value);
        }
        if (amount != null) note = replace(note, "Ставка: ",
                Accounting.amount(Accounting.money(amount)));
        String[] qty = AccountingValues.quantity(note);
        AccountingValues.note(note, qty[0], qty[1], AccountingValues.mark(note),
                out.optString("title"));
        if (note.length() > 2_000) throw new IllegalArgumentException("Комментарий слишком длинный");
        out.put("note", note);
        return out;
    }

    static String replace(String note, String prefix, String value) {
        ArrayList<String> lines = new ArrayList<>();
        // Удаляем строки редактируемого поля и пустые строки; остальные строки сохраняются.
        for (String line : note.split("\n"))
            if (!line.startsWith(prefix) && !line.isEmpty()) lines.add(line);
        if (!value.isEmpty()) lines.add(prefix + value);
        return String.join("\n", lines);
    }

    static void save(Accounting accounting, List<JSONObject> selected, String title, String supplier,
                     String payment, String amount) throws Exception {
        if (selected.isEmpty() || selected.size() > 500
                || title == null && supplier == null && payment == null && amount == null)
            throw new IllegalArgumentException("Выберите записи и поля");
        LinkedHashMap<String, JSONObject> current = new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> replacement = new LinkedHashMap<>();
        for (JSONObject raw : selected) {
            String id = raw.getString("id");
            String book = raw.getString("book");
            UUID.fromString(id);
            accounting.book(book);
            if (!raw.optString("kind").equals("expense") || !raw.optString("author")
                    .equals(accounting.entry(book, id).optString("author")))
                throw new IllegalArgumentException("Нет права изменять эту запись");
            String key = "accounting-book-entry:" + book + ":" + id;
            if (current.containsKey(key)) throw new IllegalArgumentException("Запись выбрана дважды");
            current.put(key, raw);
            replacement.put(key, patch(raw, title, supplier, payment, amount));
        }
        accounting.transport.accountingCompareBatch(current, replacement);
        try { // Ошибки каталога не отменяют уже сохранённую правку.
            AccountingCatalog catalog = new AccountingCatalog(accounting);
            if (title != null) catalog.remember("names", title);
            if (supplier != null) catalog.remember("suppliers", supplier);
        } catch (Exception ignored) {}
    }

    static void shared(SignalTransport transfer, String shareId, JSONObject versions,
                       List<JSONObject> selected, String title, String supplier, String payment,
                       String amount) throws Exception {
        if (selected.isEmpty() || selected.size() > 500
                || title == null && supplier == null && payment == null && amount == null)
            throw new IllegalArgumentException("Выберите записи и поля");
        AccountingShare shares = new AccountingShare(transfer);
        ArrayList<JSONObject> replacements = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (JSONObject row : selected) {
            String id = row.getString("id");
            if (!seen.add(id) || !row.optString("kind").equals("expense")
                    || versions == null || !versions.has(id))
                throw new IllegalArgumentException("Запись недоступна");
            replacements.add(patch(row, title, supplier, payment, amount));
        }
        // Проверка версий и исправление всех записей выполняются в одной атомарной операции.
        transfer.accountingAtomic(() -> {
            JSONObject object = shares.snapshot(shareId);
            if (!shares.canCorrect(shares.state(shareId)) || object == null)
                throw new IllegalArgumentException("Нет права изменения");
            JSONObject current = object.getJSONObject("correctionRevisions");
            for (JSONObject next : replacements) if (!versions.getString(next.getString("id"))
                    .equals(current.optString(next.getString("id"))))
                        throw new IllegalStateException("Одна из записей уже изменилась. Откройте форму заново.");
            for (JSONObject next : replacements) shares.correct(shareId,
                    next.getString("id"), versions.getString(next.getString("id")),
                    next.getString("title"), Accounting.amount(next.getLong("amount")),
                    next.getString("date"), next.optString("note"), next.optString("supplier"),
                    next.optString("currency", "RUB"));
        });
    }
}
