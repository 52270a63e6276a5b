package am.iri.next;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountingLinks {
  final AccountingActivity215 activity;
  String chat = "";
  JSONArray peers = new JSONArray();
  LinkedHashMap<String, String> members = new LinkedHashMap<>();
  AccountingLinks(AccountingActivity215 activity) { this.activity = activity; }

  void objectChat(String entry, String title) {
    activity.frame("Чат объекта");
    activity.job(accounting -> {
      JSONObject record = accounting.t.read("accounting-object-chat:"
        + activity.book + ":" + entry);
      // An empty chat means no group yet, so the page shows the member picker instead.
      chat = record == null ? "" : record.optString("ready");
      peers = accounting.t.peers();
    }, () -> chatPage(entry, title));
  }

  void chatPage(String entry, String title) {
    activity.frame("Чат объекта");
    activity.formBack = activity::load;
    LinearLayout box = activity.card();
    if (!chat.isEmpty()) activity.row(box, "Открыть чат", "", () -> activity.startActivity(new Intent(
      activity, GroupActivity.class).putExtra("groupId", chat)));
    else {
      for (String id : members.keySet()) activity.row(
        box, members.get(id), "Убрать", () -> { members.remove(id); chatPage(entry, title); });
      if (members.size() < 7) activity.row(box, "Добавить участника", "", () -> chooseContact(
        members.keySet(), peer -> { members.put(peer.optString("id"),
          peer.optString("name", "Участник")); chatPage(entry, title); },
        () -> chatPage(entry, title)));
      activity.button("Подключить чат", () -> activity.job(accounting -> chat = connect(
        activity, accounting, activity.book, entry, title, new JSONArray(members.keySet())),
        () -> chatPage(entry, title)));
    }
    activity.note("Участие в чате и доступ к расходам настраиваются отдельно.");
  }

  static String connect(Context context, Accounting accounting,
                        String book, String entry, String title, JSONArray ids)
      throws Exception {
    accounting.book(book);
    if (!accounting.entry(book, entry).getString("kind").equals("object"))
      throw new IllegalArgumentException("Объект недоступен");
    String key = "accounting-object-chat:" + book + ":" + entry;
    JSONObject old = accounting.t.read(key);
    // Once a chat is ready, its group id is returned without checking the members again.
    if (old != null && !old.optString("ready").isEmpty()) return old.getString("ready");
    // The 1 to 7 range matches the picker, which offers new members only while fewer than 7 are
    // chosen.
    if (ids.length() < 1 || ids.length() > 7) throw new IllegalArgumentException(
      "Выберите от одного до семи участников");
    TreeSet<String> sorted = new TreeSet<>();
    for (int index = 0; index < ids.length(); index++) {
      String id = ids.getString(index);
      // Own device id, duplicates and unknown identities are rejected with the same message.
      if (id.equals(accounting.t.deviceId) || !sorted.add(id)
        || !accounting.t.accountingKnownIdentity(id))
        throw new IllegalArgumentException("Откройте защищённую переписку с каждым участником");
    }
    // A resumed creation must name the same members as the pending one, compared as sets so order
    // doesn't matter.
    if (old != null) {
      TreeSet<String> oldIds = new TreeSet<>();
      JSONArray oldList = old.getJSONArray("members");
      for (int index = 0; index < oldList.length(); index++)
        oldIds.add(oldList.getString(index));
      if (!oldIds.equals(sorted)) throw new IllegalArgumentException(
        "Завершите создание чата с выбранными ранее участниками");
    }
    // The pending record lets an interrupted creation resume with the same group id
    String pending = old == null ? Accounting.id() : old.getString("pending");
    // The pending record is written before the group is created and replaced only afterwards. If
    // createBusiness throws, the next call reuses the same id.
    accounting.t.write(key, new JSONObject().put("pending", pending).put("members", ids));
    GroupChat.createBusiness(context, accounting.t, title, ids, pending);
    // The final record keeps only ready; pending and members are dropped.
    accounting.t.write(key, new JSONObject().put("ready", pending));
    new AccountingOwner(accounting.t).refresh();
    return pending;
  }

  interface Choice { void selected(JSONObject peer); }
  void chooseContact(Set<String> skip, Choice choice, Runnable back) {
    activity.frame("Контакты");
    activity.formBack = back;
    EditText search = activity.field(activity.card(), "Поиск контактов", "");
    LinearLayout box = activity.card();
    Runnable render = () -> {
      box.removeAllViews();
      for (int index = 0; index < peers.length(); index++) {
        JSONObject peer = peers.optJSONObject(index);
        // Groups, the owner, already chosen ids and names not containing the normalized search
        // text are skipped.
        if (peer == null || peer.optBoolean("group") || peer.optString("id")
          .equals(activity.owner217) || skip.contains(peer.optString("id"))
          || !AccountingValues.normal(peer.optString("name")).contains(
            AccountingValues.normal(search.getText().toString()))) continue;
        activity.row(box, peer.optString("name", "Контакт"), peer.optString("phone"),
          () -> choice.selected(peer));
      }
    };
    AccountingScreens.watch(search, render);
    render.run();
  }

  void openContact(String id) {
    JSONObject[] contact = new JSONObject[1];
    activity.job(accounting -> contact[0] = accounting.t.contact(id, false), () -> {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setTitle(contact[0].optString("name", "Контакт"))
        .setMessage(contact[0].optString("phone") + "\n" + contact[0].optString("email"))
        .setNegativeButton("Закрыть", null);
      // The message button is left out for the owner's own contact.
      if (!id.equals(activity.owner217)) builder.setPositiveButton("Сообщение",
        (dialog, which) -> activity.startActivity(new Intent(
          activity, NetworkChatActivity.class).putExtra("peerId", id)));
      builder.show();
    });
  }

  void employee(String id) {
    activity.frame("Контакт сотрудника");
    JSONObject[] data = new JSONObject[1];
    activity.job(accounting -> {
      JSONObject entry = accounting.entry(activity.book, id);
      if (!entry.optString("kind").equals("employee"))
        throw new IllegalArgumentException("Сотрудник недоступен");
      data[0] = accounting.t.read("accounting-employee-contact:"
        + activity.book + ":" + id);
      // A saved contact record wins. Entry fields are used only when nothing has been saved.
      if (data[0] == null) data[0] = new JSONObject().put("contact",
        entry.optString("contactID")).put("phone", entry.optString("phone"))
        .put("email", entry.optString("email"));
      peers = accounting.t.peers();
    }, () -> employeeForm(id, data[0]));
  }

  void employeeForm(String id, JSONObject data) {
    activity.frame("Контактные данные");
    activity.formBack = activity::load;
    LinearLayout box = activity.card();
    String contactId = data.optString("contact");
    EditText phone = activity.field(box, "Телефон", data.optString("phone"));
    EditText email = activity.field(box, "Почта", data.optString("email"));
    if (!contactId.isEmpty()) {
      activity.row(box, "Открыть контакт", "", () -> openContact(contactId));
      activity.row(box, "Отвязать контакт", "", () -> {
        try {
          data.put("contact", "").put("phone", phone.getText()).put("email", email.getText());
          employeeForm(id, data);
        } catch (Exception exception) { activity.status.setText(exception.getMessage()); }
      });
    }
    activity.row(box, contactId.isEmpty() ? "Выбрать контакт ИРИ" : "Изменить контакт", "", () -> {
      // The typed phone and email are stored first, so they survive the redraw after the picker.
      try { data.put("phone", phone.getText().toString()).put("email", email.getText().toString()); }
      catch (Exception ignored) {}
      chooseContact(Collections.emptySet(), selected -> {
        try {
          data.put("contact", selected.optString("id"));
          // The picked contact's phone or email replaces the typed value only when it is
          // non-empty.
          if (!selected.optString("phone").isEmpty())
            data.put("phone", selected.optString("phone"));
          if (!selected.optString("email").isEmpty())
            data.put("email", selected.optString("email"));
          employeeForm(id, data);
        } catch (Exception exception) { activity.status.setText(exception.getMessage()); }
      }, () -> employeeForm(id, data));
    });
    activity.button("Сохранить", () -> activity.job(accounting -> {
      if (phone.length() > 80 || email.length() > 254)
        throw new IllegalArgumentException("Проверьте контактные данные");
      // contactId is the value from when the form was drawn. A non-UUID value throws and nothing
      // is written.
      if (!contactId.isEmpty()) UUID.fromString(contactId);
      // The kind is checked again at save time, so a record that is no longer an employee isn't
      // written.
      if (!accounting.entry(activity.book, id).optString("kind").equals("employee"))
        throw new IllegalArgumentException("Сотрудник недоступен");
      accounting.t.write("accounting-employee-contact:" + activity.book
        + ":" + id, new JSONObject().put("contact", contactId)
        .put("phone", phone.getText().toString()).put("email", email.getText().toString()));
    }, () -> activity.status.setText("Сохранено")));
  }
}
