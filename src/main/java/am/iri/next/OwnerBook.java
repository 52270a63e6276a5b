/*
 * Runs on the device that owns a shared book and applies requests sent by other devices. receive
 * prechecks the share and the sender, rejects a reused event id with different content, then
 * inside transport.accountingAtomic re-reads the share, compares the request's revision with
 * bookRevision353 from owner.snapshot and calls apply. apply dispatches by operation and action to
 * catalog payments, settings changes, hiding deletes, or entry creation and edits with link, size
 * and debt checks, auditing the prior state first. enrich adds rates, contacts and supplier data
 * to a snapshot bundle and hashes them into a revision. Every outcome is stored per event and
 * queued back to the sender.
 */
package am.iri.next;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Applies shared book requests on the owner device. Each request runs atomically,
// and a repeated event identifier is answered from the stored result.
final class OwnerBook {
  /**
   * A separate type, so receive reports a stale revision or an existing entry on create as
   * "conflict" rather than "rejected"; as a subclass of IllegalArgumentException its catch clause
   * must come before the broader one.
   */
  static final class Conflict extends IllegalArgumentException {
  }

  final SignalTransport transport;
  final Accounting bookService;
  final AccountingOwner owner;

  OwnerBook(SignalTransport transport) {
    this.transport = transport;
    bookService = new Accounting(transport);
    owner = new AccountingOwner(transport);
  }

  // Checks whether the recipient may perform the action on the shared book.
  static boolean allowed(JSONObject share, String recipient, String action) {
    JSONObject accepted = share.optJSONObject("accepted");
    try {
      // Works on a copy whose joined flag comes from the recipient's entry in accepted, false when
      // that map is absent; any exception while copying or checking yields false.
      return SharedBook.allows(AccountingOwner.copy(share)
          .put("joined", accepted != null && accepted.optBoolean(recipient)), recipient, action);
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Adds salary rates, employee contacts, supplier names and supplier payments for the book to a
   * snapshot bundle, then stores a revision hash over these plus the bundle's archive, entries and
   * title; the bundle must already hold those three, since JSONObject.get throws for a missing
   * key.
   */
  void enrich(JSONObject book, JSONObject bundle) throws Exception {
    String id = book.getString("book");
    JSONObject rates = new JSONObject();
    JSONObject contacts = new JSONObject();
    JSONArray names = new JSONArray();
    JSONArray payments = new JSONArray();
    // Only employee entries get a rate array here, and rate keys for any other id are dropped
    // below; a stored contact record takes precedence over the contact fields kept on the entry.
    for (JSONObject entry : bookService.entries(id)) {
      if (entry.optString("kind").equals("employee")) {
        String employee = entry.getString("id");
        rates.put(employee, new JSONArray());
        JSONObject contact = transport.read("accounting-employee-contact:" + id + ":" + employee);
        contacts.put(employee, contact == null ? new JSONObject()
            .put("contact", entry.optString("contactID"))
            .put("phone", entry.optString("phone"))
            .put("email", entry.optString("email")) : contact);
      }
    }
    var supplierNames = new ArrayList<JSONObject>();
    var supplierPayments = new ArrayList<JSONObject>();
    String slashedNamePrefix = "supplier-object194:" + id + ":";
    // One pass over all stored keys gathers rates, supplier names and payments; revision keys are
    // skipped.
    for (String key : transport.keys()) {
      if (key.contains(":revision:")) {
        continue;
      }
      String prefix = "accounting-salary-rate:" + id + ":";
      // The 36 characters right after the prefix are taken as the employee id, so the key must be
      // longer than prefix plus 36; rates without effective_date are ignored.
      if (key.startsWith(prefix) && key.length() > prefix.length() + 36) {
        String employee = key.substring(prefix.length(), prefix.length() + 36);
        JSONObject rate = transport.read(key);
        if (rates.has(employee) && rate != null && rate.has("effective_date")) {
          rates.getJSONArray(employee).put(rate);
        }
      }
      if (key.startsWith(slashedNamePrefix)) {
        JSONObject name = transport.read(key);
        // Each name is kept as a copy with the 36-character object id, cut from its key, added as
        // object.
        if (name != null && key.length() >= slashedNamePrefix.length() + 36) {
          supplierNames.add(AccountingOwner.copy(name)
              .put("object", key.substring(slashedNamePrefix.length(), slashedNamePrefix.length() + 36)));
        }
      }
      if (key.startsWith("supplier-payment194:" + id + ":")) {
        JSONObject payment = transport.read(key);
        if (payment != null && !payment.optBoolean("deleted")) {
          supplierPayments.add(payment);
        }
      }
    }
    for (String employee : AccountingOwner.keys(rates)) {
      JSONArray source = rates.getJSONArray(employee);
      var ordered = new ArrayList<JSONObject>();
      for (int index = 0; index < source.length(); index++) {
        ordered.add(source.getJSONObject(index));
      }
      // Rates, names and payments are sorted (rates by effective_date as strings) so the hashed
      // order does not rest on the order keys() returns, apart from equal sort keys.
      ordered.sort(Comparator.comparing(item -> item.optString("effective_date")));
      rates.put(employee, new JSONArray(ordered));
    }
    supplierNames.sort(Comparator.comparing(item -> item.optString("object") + item.optString("name")));
    supplierPayments.sort(Comparator.comparing(item -> item.optString("id")));
    for (JSONObject item : supplierNames) {
      names.put(item);
    }
    for (JSONObject item : supplierPayments) {
      payments.put(item);
    }
    bundle.put("formatVersion", 354).put("rates354", rates).put("contacts354", contacts)
        .put("supplierNames354", names).put("supplierPayments354", payments);
    // This is the field receive reads from the snapshot and compares with the request's revision,
    // so any change to these parts makes requests based on an older state conflict.
    bundle.put("bookRevision353", AccountingOwner.hash(new JSONObject()
        .put("archive", bundle.get("archive")).put("entries", bundle.get("entries"))
        .put("rates", rates).put("contacts", contacts).put("supplierNames", names)
        .put("supplierPayments", payments).put("title", bundle.get("title"))));
  }

  /**
   * Handles one request from device for the shared book and returns true once a result is stored
   * and queued; a malformed event, a failed precheck or a reused event id throw instead of
   * producing a result.
   */
  boolean receive(String device, JSONObject request, JSONObject share) throws Exception {
    // The event id is checked first because it becomes part of the result key.
    AccountingShare.uuid(request.getString("event"));
    // Results are keyed per share, device and event, so the same event id from two devices is
    // tracked separately.
    String eventKey = "accounting-book-result375:" + share.getString("id") + ":"
        + device + ":" + request.getString("event");
    // Precheck before any stored result is read: this device must own the share, the share must be
    // a book, epochs must match and the sender must be allowed the action.
    if (!transport.deviceId.equals(share.optString("owner"))
        || !share.optString("kind").equals("book")
        || share.optLong("epoch") != request.optLong("epoch")
        || !allowed(share, device, request.optString("action"))) {
      throw new IllegalArgumentException("Нет права изменения учёта");
    }
    String digest = AccountingOwner.hash(request);
    JSONObject replay = transport.read(eventKey);
    // A stored result with a different request hash means the event id was reused for other
    // content; an identical resend skips straight to replying with the stored status.
    if (replay != null && !digest.equals(replay.optString("requestHash"))) {
      throw new IllegalArgumentException("Номер операции уже использован");
    }
    String result = replay == null ? null : replay.optString("status");
    if (result == null) {
      result = "rejected";
      try {
        transport.accountingAtomic(() -> {
          // Share state is read again inside the atomic block, since access or epoch may have
          // changed after the precheck.
          JSONObject current = new AccountingShare(transport).state(share.getString("id"));
          if (current == null || current.optLong("epoch") != request.optLong("epoch")
              || !allowed(current, device, request.optString("action"))) {
            throw new IllegalArgumentException("Доступ изменён");
          }
          JSONObject bundle = owner.snapshot(current);
          String currentRevision = bundle.optString("bookRevision353");
          // An empty or outdated revision means the request was built on an older book state,
          // reported as conflict.
          if (request.optString("revision").isEmpty()
              || !currentRevision.equals(request.optString("revision"))) {
            throw new Conflict();
          }
          apply(current, request, device);
          // The confirmed result is written in the same atomic block as the change.
          transport.write(eventKey, new JSONObject().put("status", "confirmed").put("requestHash", digest));
        });
        result = "confirmed";
      } catch (Conflict ignored) {
        result = "conflict";
      } catch (IllegalArgumentException | JSONException | ArithmeticException ignored) {
        result = "rejected";
      }
      // Failed outcomes are stored outside the atomic block, so a resend of the same event gets
      // the same answer.
      if (!result.equals("confirmed")) {
        transport.write(eventKey, new JSONObject().put("status", result).put("requestHash", digest));
      }
    }
    // Current state is broadcast and the result queued to the sender on every path, replays
    // included.
    owner.broadcast(new AccountingShare(transport).state(share.getString("id")), false);
    transport.accountingQueue(device, new JSONObject().put("op", "result")
        .put("id", share.getString("id")).put("epoch", share.getLong("epoch"))
        .put("event", request.getString("event")).put("status", result));
    return true;
  }

  /**
   * Carries out one request against the owner's book; every refusal is an exception. Checks run in
   * order: record shape, catalog operations, settings, then entry create, edit or delete with its
   * debt rules.
   */
  void apply(JSONObject share, JSONObject request, String author) throws Exception {
    String bookId = share.getString("book");
    String action = request.getString("action");
    JSONObject field = request.getJSONObject("record");
    String id = field.getString("id");
    AccountingShare.uuid(id);
    bookService.book(bookId);
    // Records naming a table are refused outright.
    if (!field.optString("table").isEmpty()) {
      throw new IllegalArgumentException("Историческая запись отсутствует у владельца");
    }
    if (field.has("operation354")) {
      String operation = field.getString("operation354");
      var catalog = new AccountingCatalog(bookService);
      if (operation.equals("supplierName") && action.equals("create")) {
        catalog.supplier(bookId, field.optString("object"), field.getString("name"));
        return;
      }
      if (operation.equals("supplierPayment") && java.util.Arrays.asList("create", "delete").contains(action)) {
        JSONObject payment = field.getJSONObject("payment");
        // The payment must carry the same id as the record, so the id checked above is the one
        // stored or removed.
        if (!id.equals(payment.optString("id"))) {
          throw new IllegalArgumentException();
        }
        String object = payment.optString("object");
        if (action.equals("delete")) {
          catalog.removePayment(bookId, object, id);
          return;
        }
        // Payments must be in RUB (the default when missing), give amount as a JSON number, and
        // keep comment within 2000 and supplier within 160 characters.
        if (!payment.optString("currency", "RUB").equals("RUB")
            || !(payment.opt("amount") instanceof Number)
            || payment.optString("comment").length() > 2000 || payment.optString("supplier").length() > 160) {
          throw new IllegalArgumentException();
        }
        // amount is an integer count of kopecks: longValueExact throws ArithmeticException for a
        // non-zero fraction or an out-of-range value, which receive turns into rejected; e.g.
        // 12345 becomes valueOf(12345, 2), passed on as "123.45".
        String cents = payment.get("amount").toString();
        long kopecks = new java.math.BigDecimal(cents).longValueExact();
        catalog.pay(bookId, object, id, payment.getString("supplier"),
            java.math.BigDecimal.valueOf(kopecks, 2).toPlainString(), payment.getString("date"),
            payment.optString("comment"));
        return;
      }
      // Any other operation and action pair is refused.
      throw new IllegalArgumentException();
    }
    if (action.equals("settings354")) {
      String operation = field.optString("operation");
      switch (operation) {
        case "salaryRate" -> {
          if (field.optString("note").length() > 2000) {
            throw new IllegalArgumentException();
          }
          bookService.rate(bookId, id, field.getString("amount"), field.getString("date"),
              field.optString("note"));
        }
        case "rename" -> {
          // Rename applies only to the share itself: the record id must equal the share id, and
          // the trimmed title also goes into a copy of the stored share.
          if (!id.equals(share.getString("id"))) {
            throw new IllegalArgumentException();
          }
          bookService.saveBook(bookId, field.getString("title"));
          transport.write("accounting-share:" + share.getString("id"),
              AccountingOwner.copy(share).put("title", field.getString("title").trim()));
        }
        case "employeeContact" -> {
          // Contacts attach only to employee entries; phone is limited to 80 and email to 254
          // characters, and a non-empty contact must pass the uuid check.
          if (!bookService.entry(bookId, id).optString("kind").equals("employee")
              || field.optString("phone").length() > 80 || field.optString("email").length() > 254) {
            throw new IllegalArgumentException();
          }
          String contact = field.optString("contact");
          if (!contact.isEmpty()) {
            AccountingShare.uuid(contact);
          }
          transport.write("accounting-employee-contact:" + bookId + ":" + id, new JSONObject()
              .put("contact", contact).put("phone", field.optString("phone"))
              .put("email", field.optString("email")));
        }
        default -> throw new IllegalArgumentException();
      }
      return;
    }
    // Scans all entries for the id; if several match, the last one wins.
    JSONObject current = null;
    for (JSONObject item : bookService.entries(bookId)) {
      if (item.optString("id").equals(id)) {
        current = item;
      }
    }
    // Create is checked on the stored entry key rather than the scanned list and fails as
    // conflict; edits and deletes need a scanned entry.
    if (action.equals("create")) {
      if (transport.read("accounting-book-entry:" + bookId + ":" + id) != null) {
        throw new Conflict();
      }
    } else if (current == null) {
      throw new IllegalArgumentException("Запись недоступна");
    }
    // Debts shared with another party need that party's confirmation to change.
    var relatedDebts = java.util.Arrays.asList(id, field.optString("debt"),
        current == null ? "" : current.optString("debt"),
        current == null ? "" : current.optString("originDebt"));
    // The set covers the entry itself, the debt it names, the stored entry's debt and origin debt,
    // and the origin debt of the named debt; a debt share on this book with any roles whose target
    // is in the set blocks the change.
    var resolvedDebts = new HashSet<>(relatedDebts);
    if (!field.optString("debt").isEmpty()) {
      resolvedDebts.add(bookService.entry(bookId, field.getString("debt")).optString("originDebt"));
    }
    for (JSONObject item : bookService.scan("accounting-share:")) {
      if (bookId.equals(item.optString("book")) && item.optString("kind").equals("debt")
          && item.getJSONObject("roles").length() > 0 && resolvedDebts.contains(item.optString("target"))) {
        throw new IllegalArgumentException("Для общего долга нужно подтверждение второй стороны");
      }
    }
    // Reflected entries are derived automatically and cannot be edited directly.
    if (current != null && (current.has("originDebt") || current.has("originPayment"))) {
      throw new IllegalArgumentException("Обратный долг рассчитывается автоматически");
    }
    // Existing payments and debt additions are changed through a debt correction.
    if (current != null && java.util.Arrays.asList("payment", "debt_addition").contains(current.optString("kind"))) {
      // Deletion passes the stored amount, edits the newly parsed one; the stored author is kept,
      // falling back to this device.
      new AccountingDebtCorrection(transport).apply(bookId, id,
          action.equals("delete") ? current.getLong("amount") : Accounting.money(field.getString("amount")),
          field.optString("note"), action.equals("delete"), current.optString("author", transport.deviceId));
      return;
    }
    // Deletion is refused while a separate share targets the entry or another entry links to it as
    // project, employee or debt; otherwise the entry is audited and hidden by a marker key instead
    // of being removed.
    if (action.equals("delete")) {
      for (JSONObject item : bookService.scan("accounting-share:")) {
        if (bookId.equals(item.optString("book")) && id.equals(item.optString("target"))
            && item.getJSONObject("roles").length() > 0) {
          throw new IllegalArgumentException("Сначала отзовите отдельный доступ");
        }
      }
      for (JSONObject item : bookService.entries(bookId)) {
        if (id.equals(item.optString("project")) || id.equals(item.optString("employee"))
            || id.equals(item.optString("debt"))) {
          throw new IllegalArgumentException("Сначала удалите связанные записи");
        }
      }
      audit(bookId, id, current, author);
      transport.write("accounting-hidden-entry:" + bookId + ":" + id, new JSONObject().put("hidden", true));
      return;
    }
    // Edits keep the stored kind; only creation takes kind from the request.
    String kind = current == null ? field.optString("kind") : current.getString("kind");
    String title = field.getString("title");
    String date = field.getString("date");
    String note = field.optString("note");
    AccountingOwner.validateExpense(title, date, note, field.optString("supplier"),
        field.optString("currency", "RUB"));
    if (!java.util.Arrays.asList("object", "employee", "expense", "salary", "debt", "payment", "debt_addition").contains(kind)) {
      throw new IllegalArgumentException();
    }
    // New entries come from bookService.record with the author set; edits copy the stored entry,
    // trim the title and record the editor under lastEditor282 while author stays.
    JSONObject entry = current == null
        ? bookService.record(bookId, kind, id, title, date, note).put("author", author)
        : AccountingOwner.copy(current).put("title", title.trim())
            .put("date", date).put("note", note).put("lastEditor282", author);
    if (current == null) {
      // Link and contact fields are copied only on creation and only when present and non-null, so
      // an edit cannot move an entry to another project, employee or debt.
      for (String name : java.util.List.of("project", "employee", "debt", "direction",
          "supplier", "phone", "email", "contactID")) {
        if (field.has(name) && !field.isNull(name)) {
          entry.put(name, field.get(name));
        }
      }
    }
    if (!java.util.Arrays.asList("object", "employee").contains(kind)) {
      // Objects and employees carry no amount; every other kind stores the amount as parsed by
      // Accounting.money.
      entry.put("amount", Accounting.money(field.getString("amount")));
      // The currency is set on creation; only expenses may change it later.
      if (current == null || kind.equals("expense")) {
        entry.put("currency", field.optString("currency", "RUB"));
      }
    }
    // Contact limits are checked on the final entry, so values from the request and values kept
    // from the stored entry both count.
    if (entry.optString("phone").length() > 80 || entry.optString("email").length() > 254) {
      throw new IllegalArgumentException("Проверьте контактные данные");
    }
    if (!entry.optString("contactID").isEmpty()) {
      AccountingShare.uuid(entry.getString("contactID"));
    }
    // Expenses may have no project, but a given project must be an object entry; salaries must
    // name an employee entry.
    if (kind.equals("expense")) {
      entry.put("supplier", field.optString("supplier"));
      AccountingOwner.validateQuantity(entry);
      reference(bookId, entry.optString("project"), "object", true);
    }
    if (kind.equals("salary")) {
      reference(bookId, entry.optString("employee"), "employee", false);
    }
    // Debts need one of the two directions; payments and debt additions must name a debt of the
    // same currency.
    if (kind.equals("debt") && !java.util.Arrays.asList("we_owe", "owed_to_us")
        .contains(entry.optString("direction"))) {
      throw new IllegalArgumentException();
    }
    if (kind.equals("payment") || kind.equals("debt_addition")) {
      reference(bookId, entry.optString("debt"), "debt", false);
      if (!bookService.entry(bookId, entry.getString("debt")).getString("currency")
          .equals(entry.getString("currency"))) {
        throw new IllegalArgumentException();
      }
    }
    // Only edits are audited, and before the write, so the audit holds the state being replaced.
    if (current != null) {
      audit(bookId, id, current, author);
    }
    transport.accountingWrite("accounting-book-entry:" + bookId + ":" + id, entry, current, null, null);
    // Only new payments and debt additions get here, since existing ones returned through the
    // correction path above; each is then applied as a debt correction.
    if (kind.equals("payment") || kind.equals("debt_addition")) {
      new AccountingDebtCorrection(transport).apply(bookId, id,
          entry.getLong("amount"), note, false, author);
    }
    // Editing a debt re-applies the correction of the first payment or debt addition found
    // pointing to it, then returns.
    if (kind.equals("debt")) {
      for (JSONObject item : bookService.entries(bookId)) {
        if (id.equals(item.optString("debt"))
            && java.util.Arrays.asList("payment", "debt_addition").contains(item.optString("kind"))) {
          new AccountingDebtCorrection(transport).apply(bookId, item.getString("id"),
              item.getLong("amount"), item.optString("note"), false, item.optString("author", transport.deviceId));
          return;
        }
      }
    }
  }

  // An empty id is accepted only when the link is optional.
  void reference(String bookId, String id, String kind, boolean optional) throws Exception {
    // An empty id passes only when the link is optional; otherwise the looked-up entry's kind must
    // equal kind.
    if ((!optional || !id.isEmpty()) && !bookService.entry(bookId, id).optString("kind").equals(kind)) {
      throw new IllegalArgumentException("Связь вне учёта");
    }
  }

  void audit(String bookId, String id, JSONObject before, String author) throws Exception {
    // The key ends with an Accounting.id() value, so audit records for the same entry are told
    // apart by it; each holds the prior entry and the author.
    transport.write("accounting-book-audit353:" + bookId + ":" + id + ":" + Accounting.id(), new JSONObject()
        .put("before", before).put("author", author));
  }
}
