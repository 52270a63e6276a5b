/*
 * Builds the accounting screens in code: an expense form, the material and supplier catalogs, a
 * per-board supplier list with balances and payments, and grouped expense lists. Each screen
 * starts with activity.frame and sets activity.formBack as its back target. Storage work goes to
 * activity.job as a lambda that receives an Accounting, paired with a Runnable that builds views
 * or navigates. Data loaded in a job reaches the views through the activity fields extra, rows and
 * linkedNames. As a result, balance, supplier, pay and groupedRows read whatever the last
 * suppliers or catalog job stored there.
 */
package am.iri.next;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.time.LocalDate;

import org.json.JSONObject;

final class AccountingScreens {
    /**
     * Called inside activity.job with the raw field text. The note argument already merges the
     * comment, quantity, unit, payment mark and title through AccountingValues.note, so
     * implementations store it as the whole note.
     */
    interface ExpenseSave {void save(Accounting accounting, String id, String title, String supplier, String amount, String date, String comment) throws Exception;}
    final AccountingActivity215 activity;
    AccountingScreens(AccountingActivity215 activity) {this.activity = activity;}

    /**
     * A new expense is created through accounting.record with requestedProject. An edit keeps the
     * project already stored on existing, so editing never moves an expense to another project.
     * After saving, the screen returns to activity::load.
     */
    void expenseEditor(JSONObject existing, String requestedProject) {
        expenseEditor(existing, requestedProject, (accounting, id, title, supplier, amount, date, note) -> {
            // An edit works on a copy, so `existing` stays unchanged and can be passed to
            // saveExpenseExpected as the prior state.
            JSONObject expense = existing == null
                    ? accounting.record(activity.book, "expense", id, title, date, note)
                    : new JSONObject(existing.toString()).put("title", title).put("date", date).put("note", note);
            // The amount string is parsed by AccountingValues.money only now, so an unparsable sum
            // fails the job before accounting.save or saveExpenseExpected runs.
            expense.put("amount", AccountingValues.money(amount)).put("supplier", supplier);
            String project = existing == null ? requestedProject : existing.optString("project");
            // An empty project is left off the record instead of being stored as an empty string.
            if (!project.isEmpty()) expense.put("project", project);
            if (existing == null) accounting.save(expense);
            else accounting.saveExpenseExpected(existing, expense);
        }, activity::load);
    }
    /**
     * The header reads "copy" only for an existing object whose _copy279 flag is true. The id is
     * fixed when the form opens, so every press of Save passes the same id to action.
     */
    void expenseEditor(JSONObject existing, String requestedProject, ExpenseSave action, Runnable back) {
        activity.frame(existing == null ? "Новый расход" : existing.optBoolean("_copy279") ? "Копия расхода" : "Редактировать расход");
        activity.formBack = back;
        LinearLayout card = activity.card();
        String project = existing == null ? requestedProject : existing.optString("project");
        String id = existing == null ? Accounting.id() : existing.optString("id");
        if (!project.isEmpty()) activity.row(card, "Объект", activity.name(project), null);
        var title = auto(card, "Наименование", existing == null ? "" : existing.optString("title"), activity.materialNames);
        // split[0] prefills the quantity field and split[1] is the unit to restore on the first
        // fillUnits run.
        String[] split = AccountingValues.quantity(existing == null ? "" : existing.optString("note"));
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(Gravity.CENTER_VERTICAL);
        var quantity = new EditText(activity); activity.inputStyle(quantity, "Количество"); quantity.setText(split[0]);
        quantity.setHint("Количество"); quantity.setSingleLine(); quantity.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        line.addView(quantity, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        var unit = new Spinner(activity); line.addView(unit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        CabinetStyle.separator(card); card.addView(line);
        // Units depend on whether the title names equipment (time units) or a material
        Runnable fillUnits = () -> {
            // On the first run the spinner has no adapter or selection, so the stored unit
            // split[1] is used. Later runs keep the user's current choice while the adapter is
            // replaced.
            String current = unit.getSelectedItem() == null ? split[1] : unit.getSelectedItem().toString();
            String[] units = AccountingValues.equipment(title.getText().toString()) ? AccountingValues.TIME : AccountingValues.MATERIAL;
            unit.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, units));
            int index = java.util.Arrays.asList(units).indexOf(current);
            // If the current unit is missing from the new list, or the quantity is empty, the
            // title's default unit is chosen. Math.max(0, …) turns a -1 from a missing default
            // into the first item. Example: if renaming the title switches to the equipment list,
            // a material unit gives index -1, so defaultUnit decides.
            unit.setSelection(Math.max(0, index < 0 || quantity.getText().toString().isEmpty() ? java.util.Arrays.asList(units).indexOf(AccountingValues.defaultUnit(title.getText().toString())) : index));
        }; fillUnits.run(); watch(title, fillUnits);
        var supplier = auto(card, "Поставщик / арендодатель", existing == null ? "" : existing.optString("supplier"), activity.supplierNames);
        var amount = activity.field(card, "Сумма", existing == null ? "" : Accounting.amount(existing.optLong("amount")));
        var total = activity.text("", 13); total.setVisibility(android.view.View.GONE); card.addView(total);
        watch(amount, () -> {
            try {
                total.setVisibility(android.view.View.VISIBLE);
                total.setText("Итого: " + Accounting.amount(AccountingValues.money(amount.getText().toString())) + " ₽");
            } catch (Exception ignored) {total.setText("");
                total.setVisibility(android.view.View.GONE);}
        });
        // The payment mark is taken from the stored note. If it is not in MARKS, indexOf gives -1
        // and spinner clamps it to 0.
        var payment = spinner(card, "Тип оплаты", AccountingValues.MARKS, existing == null ? 0 : java.util.Arrays.asList(AccountingValues.MARKS).indexOf(AccountingValues.mark(existing.optString("note"))));
        var date = activity.field(card, "Дата", existing == null ? LocalDate.now().toString() : existing.optString("date"));
        DateField.attach(date, "Дата");
        // Only AccountingValues.plain of the stored note is shown. Save rebuilds the full note
        // from this text together with the quantity, unit and payment fields.
        var comment = activity.field(card, "Комментарий", existing == null ? "" : AccountingValues.plain(existing.optString("note")));
        comment.setSingleLine(false); comment.setMinLines(2);
        // All widget values are read here on the UI thread, so the job lambda uses only these
        // captured strings.
        activity.button("Сохранить", () -> {String value = title.getText().toString(); String seller = supplier.getText().toString(); String sum = amount.getText().toString(); String quantityValue = quantity.getText().toString(); String unitValue = unit.getSelectedItem().toString(); String mark = payment.getSelectedItem().toString(); String dateValue = date.getText().toString(); String noteValue = comment.getText().toString();
            activity.job(accounting -> {
            String note = AccountingValues.note(noteValue, quantityValue, unitValue, mark, value);
            action.save(accounting, id, value, seller, sum, dateValue, note);
            }, back);});
        activity.button("Отмена", back);
    }
    /**
     * The job builds activity.extra as {name, count} items. Counts come from counts337 and are
     * looked up by the normalized name, with 0 when absent. The render step then draws the list
     * from extra.
     */
    void catalog(String entity) {
        activity.frame(entity.equals("names") ? "Материалы и техника" : "Поставщики");
        activity.job(accounting -> {AccountingCatalog catalog = new AccountingCatalog(accounting); activity.extra = new org.json.JSONArray();
            var counts=catalog.counts337(entity);
            for (String value : catalog.names(entity)) activity.extra.put(new JSONObject().put("name", value).put("count", counts.getOrDefault(AccountingValues.normal(value),0)));
        }, () -> {LinearLayout card=activity.card(); var search=activity.field(card,"Поиск названия",""); LinearLayout holder=new LinearLayout(activity); holder.setOrientation(LinearLayout.VERTICAL); card.addView(holder);
            // fill clears holder and redraws every matching item on each keystroke in the search
            // box. An item matches when its normalized name contains the normalized search text.
            Runnable fill=() -> {holder.removeAllViews(); for (int i=0;i<activity.extra.length();i++){JSONObject item=activity.extra.optJSONObject(i); String value=item.optString("name"); if(AccountingValues.normal(value).contains(AccountingValues.normal(search.getText().toString()))) activity.row(holder,value,"Записей: "+item.optInt("count"),()->editCatalog(entity,value));}}; watch(search,fill); fill.run();
            activity.button("Добавить название", () -> editCatalog(entity,""));
            activity.note("Справочник сохраняется отдельно от учётов. Скрытое название исчезнет из подсказок, но сохранится в старых записях."); });
    }
    /**
     * Back from this form and every action in it return to catalog(entity), which reloads the
     * list.
     */
    void editCatalog(String entity,String oldValue){activity.frame(oldValue.isEmpty()?"Новое название":"Изменить название");activity.formBack=()->catalog(entity);var name=activity.field(activity.card(),"Название",oldValue);
        // A new name must pass Accounting.required before it is written. Existing names go
        // through rename instead.
        activity.button("Сохранить", () -> {String value = name.getText().toString(); activity.job(accounting -> {AccountingCatalog catalog=new AccountingCatalog(accounting); if(oldValue.isEmpty()){Accounting.required(value); catalog.transport.write(catalog.key(entity,value), new JSONObject().put("name",value.trim()).put("hidden",false));} else catalog.rename(entity,oldValue,value);},()->catalog(entity));});
        // Shown only for an existing name. After confirmation, hide runs in a job and the catalog
        // is reloaded.
        if(!oldValue.isEmpty())activity.button("Убрать из подсказок",()->new AlertDialog.Builder(activity).setTitle("Убрать название из справочника?").setMessage("Существующие расходы и оплаты сохранятся.").setNegativeButton("Отмена",null).setPositiveButton("Убрать",(x,y)->activity.job(accounting->new AccountingCatalog(accounting).hide(entity,oldValue),()->catalog(entity))).show());
        activity.button("Отмена",()->catalog(entity));
    }
    /**
     * The job loads this board's payments into extra, names from keys under
     * "supplier-object194:<book>:<board>:" into linkedNames, and every book entry into rows. The
     * render step merges these three sources into one supplier list.
     */
    void suppliers(String board) {
        activity.frame("Поставщики");
        activity.job(accounting -> {AccountingCatalog catalog = new AccountingCatalog(accounting); activity.extra = new org.json.JSONArray(catalog.payments(activity.book, board));
            activity.linkedNames = new java.util.ArrayList<>(); for (JSONObject item : accounting.scan("supplier-object194:" + activity.book + ":" + board + ":")) activity.linkedNames.add(item.optString("name"));
            activity.rows = accounting.entries(activity.book);
		}, () -> {
				// Keys are normalized names, so spellings that normalize alike share one row.
				// Later puts replace the shown spelling: linked names first, then supplier names
				// of this board's expenses.
				java.util.TreeMap<String, String> known = new java.util.TreeMap<>(); for (String name : activity.linkedNames) known.put(AccountingValues.normal(name), name); for (JSONObject item : activity.rows) if (item.optString("kind").equals("expense") && board.equals(item.optString("project")) && !item.optString("supplier").isEmpty()) known.put(AccountingValues.normal(item.optString("supplier")), item.optString("supplier"));
				// Payment suppliers go in last, so a supplier that only has payments still gets a
				// row. TreeMap orders rows by normalized key, and each row shows the balance for
				// that name.
				for (int index = 0; index<activity.extra.length(); ++index) {String supplier = activity.extra.optJSONObject(index).optString("supplier"); known.put(AccountingValues.normal(supplier), supplier);} LinearLayout card = activity.card(); for (String supplier : known.values()) {long[] total = balance(board, supplier); activity.row(card, supplier, "Всего: " + Accounting.amount(total[0])+" · Оплачено: "+Accounting.amount(total[1])+"\nОсталось: "+Accounting.amount(total[0]-total[1]),()->supplier(board,supplier));}
				// The add-supplier form is built inline. Saving writes the link through
				// AccountingCatalog.supplier and reloads this list.
				if(known.isEmpty()) activity.note("Поставщиков пока нет"); activity.button("Добавить поставщика",()->{activity.frame("Новый поставщик"); activity.formBack=()->suppliers(board); var supplier=auto(activity.card(),"Поставщик","",activity.supplierNames); activity.button("Сохранить",()->{String value=supplier.getText().toString(); activity.job(accounting->new AccountingCatalog(accounting).supplier(activity.book,board,value),()->suppliers(board));});});});
    }
    /**
     * Sums this board's expenses and payments for one supplier, matching names after
     * AccountingValues.normal. Returns {total, paid}. Math.addExact throws ArithmeticException
     * instead of wrapping on overflow. The remainder total - paid goes negative on overpayment.
     * Example: expenses 1500 and 2500 with one payment of 3000 give {4000, 3000}, so 1000 remains.
     */
    long[] balance(String board,String supplier){long total=0,paid=0; String key=AccountingValues.normal(supplier); for(JSONObject row:activity.rows)if(row.optString("kind").equals("expense")&&board.equals(row.optString("project"))&&key.equals(AccountingValues.normal(row.optString("supplier"))))total=Math.addExact(total,row.optLong("amount")); for(int i=0;i<activity.extra.length();++i){JSONObject pay=activity.extra.optJSONObject(i); if(key.equals(AccountingValues.normal(pay.optString("supplier"))))paid=Math.addExact(paid,pay.optLong("amount"));} return new long[]{total,paid};}
    /**
     * Uses rows and extra from the last suppliers job, filtering both by normalized name. The
     * export list holds the expenses plus a copy of each matching payment, relabelled with a
     * title, a status and its comment as note. A payment whose copy throws is left out of the
     * export.
     */
    void supplier(String board,String supplier) {activity.frame(supplier); long[] total=balance(board,supplier); LinearLayout amounts=activity.card(); activity.row(amounts,"Всего: "+Accounting.amount(total[0])+" ₽","Оплачено: "+Accounting.amount(total[1])+" ₽\nОсталось: "+Accounting.amount(total[0]-total[1])+" ₽",null); java.util.List<JSONObject> expenses=new java.util.ArrayList<>(); for(JSONObject row:activity.rows)if(row.optString("kind").equals("expense")&&board.equals(row.optString("project"))&&AccountingValues.normal(supplier).equals(AccountingValues.normal(row.optString("supplier"))))expenses.add(row); activity.row(amounts,"По типам оплаты",AccountingValues.breakdown(expenses),null); java.util.List<JSONObject> export=new java.util.ArrayList<>(expenses); for(int payIndex=0;payIndex<activity.extra.length();++payIndex){JSONObject pay=activity.extra.optJSONObject(payIndex); if(AccountingValues.normal(supplier).equals(AccountingValues.normal(pay.optString("supplier")))) try{export.add(new JSONObject(pay.toString()).put("title","Оплата поставщику").put("status","Оплата").put("note",pay.optString("comment")));}catch(Exception ignored){}}
        activity.button("⚙ Скачать выписку Excel", () -> activity.excel(supplier,export)); String quantity=AccountingValues.totals(expenses); if(!quantity.isEmpty())activity.row(amounts,"Количество",quantity,null);activity.button("Добавить оплату",()->pay(board,supplier)); activity.note("По позициям");
        groups(expenses,"title"); activity.note("Оплаты");
        // Deleting a payment goes back to suppliers(board) rather than this screen, so the
        // balances are reloaded from storage.
        LinearLayout payments=activity.card(); for(int i=0;i<activity.extra.length();++i){JSONObject pay=activity.extra.optJSONObject(i); if(AccountingValues.normal(supplier).equals(AccountingValues.normal(pay.optString("supplier"))))activity.row(payments,Accounting.amount(pay.optLong("amount"))+" ₽",pay.optString("date")+" · "+pay.optString("comment"),()->new AlertDialog.Builder(activity).setTitle("Удалить оплату?").setMessage("Сумма снова попадёт в остаток поставщику. Расходы сохранятся.").setNegativeButton("Отмена",null).setPositiveButton("Удалить",(x,y)->activity.job(accounting->new AccountingCatalog(accounting).removePayment(activity.book,board,pay.optString("id")),()->suppliers(board))).show());}}
    /**
     * The payment id is made when the form opens, so repeated saves pass the same id. The note is
     * built with empty quantity, unit and title, and the mark is chosen by spinner position.
     */
    void pay(String board,String supplier){activity.frame("Оплата поставщику");activity.formBack=()->supplier(board,supplier);LinearLayout card=activity.card();activity.row(card,supplier,"",null);var amount=activity.field(card,"Сумма","");var mark=spinner(card,"Тип оплаты",AccountingValues.MARKS,0);var date=activity.field(card,"Дата",LocalDate.now().toString());DateField.attach(date,"Дата");var comment=activity.field(card,"Комментарий","");activity.note("Оплата уменьшает остаток поставщику и не создаёт повторный расход."); String id=Accounting.id(); activity.button("Сохранить",()->{String sum=amount.getText().toString();String when=date.getText().toString();String note=AccountingValues.note(comment.getText().toString(),"","",AccountingValues.MARKS[mark.getSelectedItemPosition()],"");activity.job(accounting->new AccountingCatalog(accounting).pay(activity.book,board,id,supplier,sum,when,note),()->suppliers(board));});activity.button("Отмена",()->supplier(board,supplier));}
    void object() {new CabinetExpenses(activity).show(activity.target);}
    /**
     * Each call draws its groups into a new card.
     */
    void groups(java.util.List<JSONObject> rows,String field) {groupedRows(activity.card(),rows,field);}
    /**
     * Rows with an empty field are grouped under "Не указано". Groups sort by the raw key. For
     * "author" only the shown title is mapped through authorName. Group sums use addExact and
     * throw on overflow.
     */
    void groupedRows(LinearLayout target,java.util.List<JSONObject> rows,String field) {java.util.TreeMap<String,java.util.List<JSONObject>> groups=new java.util.TreeMap<>(); for(JSONObject row:rows) { String key=row.optString(field); if(key.isEmpty())key="Не указано"; groups.computeIfAbsent(key,x->new java.util.ArrayList<>()).add(row);} for(var group:groups.entrySet()){long total=0; for(JSONObject row:group.getValue())total=Math.addExact(total,row.optLong("amount")); String title0=group.getKey(); if(field.equals("author"))title0=activity.authorName(title0); String title=title0; activity.row(target,title0,Accounting.amount(total)+" ₽ · Записей: "+group.getValue().size()+"\n"+AccountingValues.totals(group.getValue())+"\n"+AccountingValues.breakdown(group.getValue()),()->{activity.frame(title); activity.button("⚙ Скачать выписку Excel",()->activity.excel(title,group.getValue())); LinearLayout card=activity.card(); for(JSONObject row:group.getValue())activity.row(card,row.optString("title"),activity.money(row)+" · "+row.optString("date")+"\n"+AccountingValues.totals(java.util.Collections.singletonList(row)),()->activity.open("entry",row.optString("id"))); activity.button("Назад",activity::load);});}}
    /**
     * Suggestions drop down after two typed characters. The adapter gets the list passed in as
     * suggestions.
     */
    AutoCompleteTextView auto(LinearLayout target,String label,String value,java.util.List<String> suggestions){CabinetStyle.separator(target);var input=new AutoCompleteTextView(activity);activity.inputStyle(input,label);input.setText(value);input.setThreshold(2);input.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_dropdown_item_1line,suggestions));target.addView(input,new LinearLayout.LayoutParams(-1,-2));return input;}
    /**
     * A negative selected index, such as -1 from a failed indexOf, becomes 0.
     */
    Spinner spinner(LinearLayout target,String label,String[] values,int selected){CabinetStyle.separator(target);var line=new LinearLayout(activity);line.setGravity(Gravity.CENTER_VERTICAL);line.setMinimumHeight(activity.dp(52));line.addView(activity.text(label,16),new LinearLayout.LayoutParams(0,-2,1));var spinner=new Spinner(activity);spinner.setContentDescription(label);spinner.setAdapter(CabinetStyle.choices(activity,values));spinner.setSelection(Math.max(0,selected));line.addView(spinner,new LinearLayout.LayoutParams(0,-2,1));target.addView(line);return spinner;}
    /**
     * The action runs from onTextChanged on every change. This includes setText calls made after
     * the watcher is attached.
     */
    static void watch(EditText input,Runnable action){input.addTextChangedListener(new android.text.TextWatcher(){public void beforeTextChanged(CharSequence text,int start,int count,int after){}public void onTextChanged(CharSequence text,int start,int before,int count){action.run();}public void afterTextChanged(android.text.Editable editable){}});}
}
