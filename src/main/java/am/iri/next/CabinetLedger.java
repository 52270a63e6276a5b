/*
 * Builds the accounting cabinet screens on top of the host activity v. These are the book's main
 * menu, debt relations grouped by person, per-person debt statements, and salaries per employee.
 * Each screen reads v.rows and moves to the others through v.open, v.editor and formBack. Debt
 * balances are kept per currency: the debt amount, plus linked additions, minus linked payments.
 * The order of the debt list can be changed by dragging. That order is loaded once per instance in
 * a background job and kept in debtOrder. It is saved under a key that includes the book.
 */
package am.iri.next;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Экраны кабинета учёта: объекты, долги и зарплаты. */
final class CabinetLedger {
    /**
     * Stored display order of person keys on the debt screen; keys missing from it are shown after
     * the listed ones. Only the load job or a successful save replaces it, each time as a whole
     * new list.
     */
    ArrayList<String> debtOrder=new ArrayList<>();
    /**
     * Set only after the stored order has been read; until then a long press starts no drag and
     * the container refuses drag start, so a drop cannot save over an order that was never loaded.
     */
    boolean orderReady=false;
    /**
     * Device id captured by the load job; the save job compares the session's id against it before
     * writing.
     */
    String debtOwner="";
    final AccountingActivity215 v;
    CabinetLedger(AccountingActivity215 v){this.v=v;}
    /**
     * The main menu counts, for each non-archived object, every expense row in v.rows whose
     * "project" equals the object's id.
     */
    void book(){
        v.frame(v.current.optString("title"));
        CabinetStyle.headerAction(v.root,"⚙","Настройки учёта",()->v.open("settings",""));
        if(!v.unreadEntries337.isEmpty())v.row(v.card(),"🔴 Новые изменения","",()->v.open("changes337",""));
        LinearLayout objects=v.card();
        for(JSONObject object:v.rows){
            if(!object.optString("kind").equals("object")||v.archived217.contains(object.optString("id")))continue;
            int count=0;
            boolean fresh=false;
            for(JSONObject row:v.rows)if(row.optString("kind").equals("expense")&&object.optString("id").equals(row.optString("project"))){
                count++;
                // ОБЪЕКТ ОТМЕЧАЕТСЯ, ЕСЛИ НОВА ЛЮБАЯ ЗАПИСЬ ВНУТРИ.
                fresh|=v.unreadEntries337.containsKey(row.optString("id"));
            }
            // A red marker appears when any expense inside is unread or when the object itself is
            // an unread target "object:<id>".
            v.row(objects,(fresh||v.unreadTargets.contains("object:"+object.optString("id"))?"🔴 ":"")+object.optString("title"),"Записей: "+count,
                    ()->v.open("object",object.optString("id")));
        }
        boolean freshDebts=false;
        // Any unread target with the "debt:" prefix marks the single debts row.
        for(String target:v.unreadTargets)if(target.startsWith("debt:"))freshDebts=true;
        v.row(objects,(freshDebts?"🔴 ":"")+"Долги","",()->v.open("debt",""));
        if(v.unreadTargets.contains("book:"))
            v.row(objects,"🔴 Общий доступ","Новые записи",()->new AccountingAccess(v,"book","",v.current.optString("title")).load());
        v.row(objects,"Зарплаты","",()->v.open("salary",""));
        v.row(objects,"Расходы без объекта","",()->v.open("expense",""));
        // The chosen index maps position for position onto the kind handed to the editor, so both
        // arrays must keep the same order.
        CabinetStyle.floating(v.root,"＋","Добавить",()->new AlertDialog.Builder(v)
                .setItems(new String[]{"Объект","Расход","Долг","Зарплата"},(d,w)->v.editor(new String[]{"object","expense","debt","salary"}[w],null,""))
                .show());
    }

    /**
     * Rows of kind k in v.rows order, archived ids skipped; empty when nothing matches.
     */
    List<JSONObject>kind(String k){ArrayList<JSONObject>r=new ArrayList<>();for(JSONObject o:v.rows)if(o.optString("kind").equals(k)&&!v.archived217.contains(o.optString("id")))r.add(o);return r;}

    /**
     * Example: amount 1000 with a linked 300 payment and a 200 addition gives 900. A payment's
     * appliedAmount is used instead of its amount when present. Linked rows are found across all
     * of v.rows through "debt". addExact and subtractExact throw ArithmeticException on overflow
     * instead of wrapping.
     */
    long remaining(JSONObject debt){long left=debt.optLong("amount");for(JSONObject r:v.rows){if(debt.optString("id").equals(r.optString("debt"))){if(r.optString("kind").equals("payment"))left=Math.subtractExact(left,r.optLong("appliedAmount",r.optLong("amount")));if(r.optString("kind").equals("debt_addition"))left=Math.addExact(left,r.optLong("amount"));}}return left;}
    // Остатки в разных валютах не суммируем.
    Map<String,Long>balances(List<JSONObject>items){TreeMap<String,Long>r=new TreeMap<>();for(JSONObject g:items){String c=g.optString("currency","RUB");long v=g.optString("direction").equals("owed_to_us")?remaining(g):-remaining(g);r.put(c,Math.addExact(r.getOrDefault(c,0L),v));}return r;}
    /**
     * In balances, owed_to_us counts positive and any other direction negative, and a missing
     * currency counts as RUB. So 900 owed to us and 400 we owe, both in RUB, net to +500. Here
     * that becomes one line per currency in sorted currency order, e.g. "Нам должны: " with 500
     * formatted. A zero total reads "Расчёты закрыты", and an empty list gives an empty string.
     */
    String balance(List<JSONObject>items){ArrayList<String>lines=new ArrayList<>();for(Map.Entry<String,Long>e:balances(items).entrySet())lines.add(e.getValue()==0?"Расчёты закрыты":(e.getValue()>0?"Нам должны: ":"Мы должны: ")+CabinetStyle.money(Math.abs(e.getValue()),e.getKey()));return String.join("\n",lines);}

    // Человек определяется телефоном и именем; без телефона группируем по исходному долгу.
    static String personKey(JSONObject d){
        // Only digits are kept, so differently formatted spellings of the same number give the
        // same key part; "phone" is read first, then "person_phone".
        String p=d.optString("phone",d.optString("person_phone")).replaceAll("[^0-9]","");
        // With a phone the key is "phone:<digits>:<normalized title>", so one phone under two
        // names makes two people. Without a phone the key is "debt:" plus originDebt, falling back
        // to the debt's own id, so debts sharing an origin group together.
        return(p.isEmpty()?"debt:"+d.optString("originDebt",d.optString("id")):"phone:"+p+":"+AccountingValues.normal(d.optString("title")))+"";
    }
    // Переставляет видимые ключи внутри общего порядка, не трогая скрытые фильтром.
    static ArrayList<String>mergeOrder(List<String>current,List<String>visible,List<String>moved){
        // When moved is not a rearrangement of exactly the visible keys, a copy of current is
        // returned unchanged.
        if(visible.size()!=moved.size()||!new HashSet<>(visible).equals(new HashSet<>(moved)))
            return new ArrayList<>(current);
        // Repeated stored keys are dropped, then visible keys not stored yet are appended, so each
        // visible key has a slot.
        ArrayList<String>next=new ArrayList<>();for(String id:current)if(!next.contains(id))next.add(id);
        for(String id:visible)if(!next.contains(id))next.add(id);
        // Slots holding visible keys are refilled from moved in sequence. Example: current
        // [a,b,c,d], visible [b,d], moved [d,b] gives [a,d,c,b]; hidden a and c stay in place.
        for(int i=0,j=0;i<next.size();i++)if(visible.contains(next.get(i)))next.set(i,moved.get(j++));
        return next;
    }
    void debts(){v.frame("Долговые отношения");
        LinearLayout f=v.card();Spinner direction=new AccountingScreens(v).spinner(f,"Показать",new String[]{"Все отношения","Нам должны","Мы должны"},0);EditText name=v.field(f,"Имя человека","");
        LinearLayout c=v.card();
        // render rebuilds the whole list. It runs on each change of the name text, on spinner
        // selection, after the order loads and after a successful save.
        Runnable render=()->{c.removeAllViews();TreeMap<String,List<JSONObject>> people=new TreeMap<>();Map<String,String> names=new HashMap<>();
            // The name filter compares normalized strings, so empty text keeps every debt. The
            // shown name is the origin debt's title when originDebt resolves to a row. When
            // several debts share a key, the last one processed sets the name.
            for(JSONObject d:kind("debt")){String n=d.optString("title");if(!AccountingValues.normal(n).contains(AccountingValues.normal(name.getText().toString())))continue;String o=d.optString("originDebt");if(!o.isEmpty())for(JSONObject r:v.rows)if(o.equals(r.optString("id"))){n=r.optString("title");break;}String key=personKey(d);names.put(key,n);people.computeIfAbsent(key,k->new ArrayList<>()).add(d);}
            // Keys are sorted by their position in debtOrder. Unknown keys get MAX_VALUE, and
            // because List.sort is stable they stay in the TreeMap's key order at the end.
            ArrayList<String> persistedOrder=new ArrayList<>(people.keySet());persistedOrder.sort(Comparator.comparingInt(key->{int at=debtOrder.indexOf(key);return at<0?Integer.MAX_VALUE:at;}));ArrayList<String>showing=new ArrayList<>();
            for(String key:persistedOrder){Map.Entry<String,List<JSONObject>> e=new AbstractMap.SimpleEntry<>(key,people.get(key));
                // Mode 1 keeps a person when any currency balance is positive, mode 2 when any is
                // negative. So someone owed in one currency and owing in another appears under
                // both. The row's tag holds its key, which the drag code uses to find and reorder
                // rows.
                int mode=direction.getSelectedItemPosition();boolean matches=mode==0;for(long v:balances(e.getValue()).values())if(mode==1&&v>0||mode==2&&v<0)matches=true;if(!matches)continue;showing.add(key);v.row(c,names.get(e.getKey()),balance(e.getValue()),()->debtPerson(names.get(e.getKey()),e.getValue()));View added=c.getChildAt(c.getChildCount()-1);added.setTag(key);added.setOnLongClickListener(waiting->{if(!orderReady||v.busy)return false;return waiting.startDragAndDrop(android.content.ClipData.newPlainText("debt-order",key),new View.DragShadowBuilder(waiting),waiting,0);});}
            // The placeholder row has no tag, so drag handling skips it.
            if(c.getChildCount()==0)v.row(c,"Долговых отношений пока нет","",null);};
        AccountingScreens.watch(name,render);direction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> parent,View ignored,int position,long id){render.run();}public void onNothingSelected(AdapterView<?> parent){}});render.run();
        // Only drags whose local state is a row of this container are handled, and a drag start is
        // accepted only while the order is loaded and v is not busy.
        c.setOnDragListener((ignored,event)->{if(!(event.getLocalState() instanceof View)||((View)event.getLocalState()).getParent()!=c)return false;if(event.getAction()==android.view.DragEvent.ACTION_DRAG_STARTED)return orderReady&&!v.busy;if(event.getAction()==android.view.DragEvent.ACTION_DRAG_LOCATION){
            // The row under the finger is dimmed, and the nearest ScrollView ancestor is looked up
            // so the list can scroll near its edges.
            for(int i=0;i<c.getChildCount();i++){View other=c.getChildAt(i);if(other.getTag() instanceof String)other.setAlpha(event.getY()>=other.getTop()&&event.getY()<other.getBottom()?.55f:1f);}View scrolled=c;while(scrolled.getParent() instanceof View){scrolled=(View)scrolled.getParent();if(scrolled instanceof ScrollView)break;}
            // Точка пальца относительно видимой области прокрутки: у краёв список прокручивается.
            if(scrolled instanceof ScrollView){int[] screen=new int[2],viewport=new int[2];c.getLocationOnScreen(screen);scrolled.getLocationOnScreen(viewport);float pointY=screen[1]+event.getY()-viewport[1];if(pointY<v.dp(70))((ScrollView)scrolled).smoothScrollBy(0,-v.dp(24));else if(pointY>scrolled.getHeight()-v.dp(70))((ScrollView)scrolled).smoothScrollBy(0,v.dp(24));}return true;}if(event.getAction()==android.view.DragEvent.ACTION_DROP){
            // Rows whose midpoint lies above the finger are counted, the dragged row included.
            // Hence one is subtracted when moving down. Example: visible [a,b,c,d], with a dropped
            // between c and d, gives drop 3 and from 0. The new index is 2, producing [b,c,a,d].
            // mergeOrder then places this into debtOrder while keys hidden by the filters keep
            // their slots.
            String moved=(String)((View)event.getLocalState()).getTag();ArrayList<String> visible=new ArrayList<>();int drop=0;for(int i=0;i<c.getChildCount();i++){View row=c.getChildAt(i);if(!(row.getTag() instanceof String))continue;String key=(String)row.getTag();visible.add(key);float midpoint=row.getTop()+row.getHeight()/2f;
            // Строки, чей центр выше точки сброса, остаются перед перенесённой.
            if(event.getY()>midpoint)drop++;}ArrayList<String> desired=new ArrayList<>(visible);int from=desired.indexOf(moved);if(from<0)return false;desired.remove(from);int wanted=Math.max(0,Math.min(drop>from?drop-1:drop,desired.size()));desired.add(wanted,moved);ArrayList<String> saved=mergeOrder(debtOrder,visible,desired);
        // Порядок сохраняется только для того аккаунта, которым он был загружен.
        String book=v.book;
  // book is captured before the job, so a later change of v.book cannot redirect the write.
  // debtOrder is replaced only in the second callback.
  v.job(accounting->{accounting.t.validateSession();if(!accounting.t.deviceId.equals(debtOwner))throw new IllegalStateException("Аккаунт изменился. Откройте учёт заново.");accounting.t.write("accounting-debt-order278:"+book,new JSONObject().put("ids",new JSONArray(saved)));},
                ()->{debtOrder=saved;render.run();},false);}if((event.getAction()==android.view.DragEvent.ACTION_DRAG_ENDED||event.getAction()==android.view.DragEvent.ACTION_DRAG_EXITED)){for(int i=0;i<c.getChildCount();i++)c.getChildAt(i).setAlpha(1f);}return true;});
        // The order loads once per ledger instance. The device id is recorded as the owner,
        // repeated ids are dropped, and a missing record gives an empty order. Dragging stays
        // refused until orderReady is set.
        if(!orderReady){final String orderBook=v.book;v.job(accounting->{debtOwner=accounting.t.deviceId;JSONObject saved=accounting.t.read("accounting-debt-order278:"+orderBook);JSONArray ids=saved==null?null:saved.optJSONArray("ids");ArrayList<String> loaded=new ArrayList<>();if(ids!=null)for(int i=0;i<ids.length();i++){String key=ids.optString(i);if(!loaded.contains(key))loaded.add(key);}debtOrder=loaded;},()->{orderReady=true;render.run();},false);}CabinetStyle.headerAction(v.root,"⚙","Скачать выписку Excel",()->v.excel("Долговые отношения",kind("debt")));
        CabinetStyle.floating(v.root,"＋","Добавить долг",()->v.editor("debt",null,""));}
    /**
     * formBack rebuilds the debt list screen from scratch, with the name filter empty and the
     * spinner back on its first entry.
     */
    void debtPerson(String person,List<JSONObject>debts){v.frame(person);v.formBack=()->debts();LinearLayout f=v.card();v.row(f,balance(debts),"",null);LinearLayout c=v.card();for(JSONObject d:debts)v.row(c,d.optString("direction").equals("owed_to_us")?"Нам должны":"Мы должны",v.money(d)+" · "+d.optString("date"),()->v.open("entry",d.optString("id")));
        // Every row whose "debt" names one of these debts is listed and exported after the debts
        // themselves; any kind other than payment is labelled as an increase.
        ArrayList<JSONObject> exportRows=new ArrayList<>(debts);for(JSONObject r:v.rows)for(JSONObject d:debts)if(d.optString("id").equals(r.optString("debt"))){exportRows.add(r);v.row(c,r.optString("kind").equals("payment")?"Платёж":"Увеличение долга",v.money(r)+" · "+r.optString("date"),()->v.open("entry",r.optString("id")));}
        CabinetStyle.headerAction(v.root,"⚙","Скачать выписку Excel",()->v.excel(person,exportRows));}
    void salaries(){v.frame("Зарплаты");LinearLayout c=v.card();
        // Salary rows are matched to an employee by the "employee" id; kind leaves archived
        // employees and salaries out.
        for(JSONObject e:kind("employee")){ArrayList<JSONObject>pays=new ArrayList<>();for(JSONObject p:kind("salary"))if(e.optString("id").equals(p.optString("employee")))pays.add(p);v.row(c,e.optString("title"),"Начислено: "+CabinetExpenses.total(pays),()->salaryPerson(e,pays));}
        // With no employees, the placeholder row opens the employee settings screen.
        if(c.getChildCount()==0)v.row(c,"Сотрудников пока нет","Добавьте сотрудника в настройках учёта",()->v.open("employee",""));CabinetStyle.headerAction(v.root,"⚙","Скачать выписку Excel",()->v.excel("Зарплаты",kind("salary")));CabinetStyle.floating(v.root,"＋","Начислить зарплату",()->v.editor("salary",null,""));}
    /**
     * formBack returns to the salary list.
     */
    void salaryPerson(JSONObject employee,List<JSONObject>pays){String employeeId=employee.optString("id");v.frame(employee.optString("title"));v.formBack=()->salaries();LinearLayout f=v.card();v.row(f,"Начислено: "+CabinetExpenses.total(pays),"",null);v.row(f,"Оклад и история изменений","",()->v.open("rates",employeeId));
        v.row(f,"Контакт сотрудника",employee.optString("phone"),()->new AccountingLinks(v).employee(employeeId));
        for(JSONObject p:pays)v.row(f,v.money(p),p.optString("date")+" · "+p.optString("note"),()->v.open("entry",p.optString("id")));
        // The floating button opens the salary editor with this employee's id passed in.
        CabinetStyle.headerAction(v.root,"⚙","Скачать выписку Excel",()->v.excel(employee.optString("title"),pays));CabinetStyle.floating(v.root,"＋","Начислить зарплату",()->v.editor("salary",null,employeeId));}
}
