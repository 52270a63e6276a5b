/*
 * Builds a JSON snapshot of every accounting book and turns it into a Base64 string for transfer.
 * make runs build inside transport.accountingAtomic, and build reads each book's entries, archived
 * ids and employee salary rates. It adds contacts and supplier data that OwnerBook.enrich puts on
 * a scratch object, and any legacy archive records stored for the book. Record fields pass through
 * the clean whitelist. encode attaches a channel object, rejects output over 750000 UTF-8 bytes
 * and zeroes its byte buffer.
 */
package am.iri.next;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountingDesktopSnapshot {
  /**
   * Only these keys survive clean; any other key on a record is dropped.
   */
  private static final Set<String> FIELDS = Set.of("id", "iriId", "title", "name",
    "person_name", "employee_name", "work_name", "work_type", "date", "amount",
    "currency", "direction", "employee", "project", "project_id", "note", "comment",
    "quantity", "unit", "price", "rate", "paid", "salary", "salary_amount", "balance",
    "type", "debt", "debt_id", "salary_contract_id", "created", "created_at",
    "updated", "status", "number", "address", "description", "phone", "email",
    "kind", "book", "supplier", "appliedAmount", "originDebt", "originPayment",
    "author");
  private static JSONObject clean(JSONObject value) throws Exception {
    JSONObject out = new JSONObject();
    for (String key : FIELDS) {
      Object item = value.opt(key);
      // Keeps booleans, finite numbers and strings of at most 32000 chars, so an amount of NaN, a
      // 40000-char note, null, or a nested object or array is left out.
      if (item instanceof Boolean || item instanceof Number n && Double.isFinite(n.doubleValue())
        || item instanceof String s && s.length() <= 32000) out.put(key, item);
    }
    return out;
  }
  static JSONObject make(SignalTransport transport) throws Exception {
    // The one-slot array lets the callback hand back its result. The result stays null if
    // accountingAtomic never runs the callback.
    JSONObject[] result = new JSONObject[1];
    transport.accountingAtomic(() -> result[0] = build(transport));
    return result[0];
  }
  private static JSONObject build(SignalTransport transport) throws Exception {
    JSONArray books = new JSONArray();
    Accounting accounting = new Accounting(transport);
    for (JSONObject book : accounting.books()) {
      String id = book.getString("id");
      JSONArray entries = new JSONArray(), archived = new JSONArray();
      JSONArray rates = new JSONArray();
      // The TreeSet sorts the archived ids and removes duplicates, so the output order is stable.
      for (String value : new TreeSet<>(accounting.archived(id)))
        archived.put(new JSONObject().put("id", value));
      ArrayList<JSONObject> rows = accounting.entries(id);
      // Sorts the list in place by created time, with ties ordered by id. A row without created
      // counts as 0 and sorts first.
      rows.sort(Comparator.comparingLong((JSONObject row) -> row.optLong("created"))
        .thenComparing(row -> row.optString("id")));
      for (JSONObject row : rows) {
        JSONObject clean = clean(row);
        entries.put(clean);
        // Rates are fetched only for employee entries, and getString throws if the cleaned entry
        // has no string id.
        if ("employee".equals(clean.optString("kind")))
          for (JSONObject rate : accounting.rates(id, clean.getString("id")))
            rates.put(new JSONObject().put("employee", clean.getString("id"))
              .put("date", rate.getString("effective_date"))
              .put("amount", rate.getString("monthly_salary"))
              .put("comment", rate.optString("comment")));
      }
      JSONObject archive = new JSONObject().put("desktop_archived420", archived).put("desktop_rates420", rates);
      JSONObject owner = new JSONObject().put("entries", entries).put("archive", archive).put("title", book.getString("title"));
      // The reads below expect enrich to have put contacts354, supplierNames354 and
      // supplierPayments354 on owner; getJSONObject and getJSONArray throw if any is missing.
      new OwnerBook(transport).enrich(new JSONObject().put("book", id), owner);
      JSONArray contacts = new JSONArray(), supplierList = new JSONArray(), supplierPaid = new JSONArray();
      JSONObject contactSource = owner.getJSONObject("contacts354");
      for (String contactId : AccountingOwner.keys(contactSource)) {
        JSONObject contact = contactSource.getJSONObject(contactId);
        contacts.put(new JSONObject().put("id", contactId).put("employee", contact.optString("contact"))
          .put("phone", contact.optString("phone")).put("email", contact.optString("email")));
      }
      JSONArray suppliers = owner.getJSONArray("supplierNames354"), payments = owner.getJSONArray("supplierPayments354");
      for (int index = 0; index < suppliers.length(); index++) {
        JSONObject source = suppliers.getJSONObject(index);
        supplierList.put(new JSONObject().put("name", source.getString("name"))
          .put("project", source.getString("object")));
      }
      for (int index = 0; index < payments.length(); index++) {
        JSONObject payment = payments.getJSONObject(index);
        // The cleaned payment's amount is replaced by Accounting.amount of the stored long, and
        // project is taken from object.
        supplierPaid.put(clean(payment).put("project", payment.getString("object"))
          .put("amount", Accounting.amount(payment.getLong("amount"))));
      }
      archive.put("desktop_contacts420", contacts)
        .put("desktop_supplier_names420", supplierList)
        .put("desktop_supplier_payments420", supplierPaid);
      JSONObject archived419 = transport.read("accounting-book-archive:" + id);
      // A book with no stored archive, or an archive without a records object, adds no legacy
      // keys.
      JSONObject legacy = archived419 == null ? null : archived419.optJSONObject("records");
      if (legacy != null) {
        Iterator<String> keys = legacy.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          // Keys must be 1 to 64 lowercase letters or underscores, so "expenses" passes while
          // "Expenses" fails. Keys like desktop_rates420 contain digits, so legacy keys cannot
          // overwrite the archive entries built above.
          if (!key.matches("[a-z_]{1,64}")
            || Set.of("__proto__", "constructor", "prototype", "sale_records",
              "sale_materials", "sale_equipment").contains(key)) continue;
          JSONArray source = legacy.optJSONArray(key), out = new JSONArray();
          // Values that are not arrays are skipped; a non-object element in an array makes
          // getJSONObject throw.
          if (source == null) continue;
          for (int index = 0; index < source.length(); index++) {
            JSONObject value = source.getJSONObject(index);
            String idempotency = value.optString("iriId");
            // Legacy records hidden by the user are left out of the snapshot
            if (!idempotency.isEmpty() && transport.read("accounting-hidden-legacy:"
              + id + ":" + idempotency) != null) continue;
            JSONObject clean = clean(value);
            // Takes the first present of expense_date, debt_date, accrual_date and payment_date.
            // It is used only when the record has no date of its own.
            String date = value.optString("expense_date", value.optString("debt_date",
              value.optString("accrual_date", value.optString("payment_date"))));
            if (!clean.has("date") && !date.isEmpty()) clean.put("date", date);
            // Expense rows without a title fall back to material_name, then description, then a
            // fixed label.
            if ("expenses".equals(key) && !clean.has("title"))
              clean.put("title", value.optString("material_name",
                value.optString("description", "Расход")));
            out.put(clean);
          }
          archive.put(key, out);
        }
      }
      JSONObject snapshot = new JSONObject().put("id", id).put("title", book.getString("title"))
        .put("created", book.getLong("created")).put("editable417", canEdit(accounting, id))
        .put("entries", entries).put("projects", new JSONArray())
        .put("archive", archive);
      // The hash covers the snapshot before basis is added, so basis is not part of its own input.
      books.put(snapshot.put("basis", AccountingOwner.hash(snapshot)));
    }
    return new JSONObject().put("v", 1)
      .put("generated", System.currentTimeMillis()).put("books", books);
  }
  /**
   * Returns false as soon as any share record for this book has a non-empty roles object. With no
   * shares, or only shares without roles, the book is editable.
   */
  static boolean canEdit(Accounting accounting, String bookId) throws Exception {
    for (JSONObject value : accounting.scan("accounting-share:")) {
      JSONObject roles = value.optJSONObject("roles");
      if (bookId.equals(value.optString("book")) && roles != null && roles.length() > 0)
        return false;
    }
    return true;
  }
  static String encode(JSONObject snapshot, JSONObject channel) throws Exception {
    // Mutates the caller's snapshot, so the channel stays on it after the call.
    snapshot.put("channel417", channel);
    byte[] raw = snapshot.toString().getBytes(StandardCharsets.UTF_8);
    try {
      // The limit applies to the UTF-8 JSON bytes; the Base64 text is about a third longer.
      if (raw.length > 750000) throw new IllegalArgumentException("history_accounting_limit");
      return Base64.getEncoder().encodeToString(raw);
    } finally {
      // The finally block zeroes the buffer even when the size check throws, and the returned
      // string is unaffected.
      Arrays.fill(raw, (byte) 0);
    }
  }
}
