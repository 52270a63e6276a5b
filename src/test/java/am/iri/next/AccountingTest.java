package am.iri.next;

import static am.iri.next.StandIn.find;
import static am.iri.next.StandIn.first;
import static am.iri.next.StandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.MessengerServer;

/**
 * Accounting books as a new user keeps them: AccountingActivity215 opened the way the cabinet's
 * "Учёт" row opens it, each page a new instance of the screen, and a book shared with a second
 * account on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountingTest {
    /**
     * Built once for the class, so accounts from every test stay on the same server.
     */
    private static MessengerServer server;
    private Application app;
    private MessengerServer.Device anna;

    @BeforeClass
    public static void standIn() throws Exception { server = StandIn.server(); }

    @Before
    public void owner() throws Exception {
        app = RuntimeEnvironment.getApplication();
        anna = person("Анна");
        signIn(anna);
    }

    @Test
    public void aNewBookGetsAnObjectWithAnExpenseThatIsExportedArchivedAndRestored() throws Exception {
        BusinessActivity cabinet = Robolectric.buildActivity(BusinessActivity.class).setup().get();
        until("the cabinet", () -> shows(cabinet, "Учёт"));
        tap(cabinet, "Учёт");
        // The Intent the cabinet's Учёт row started is used to build the book list, as the system
        // would.
        ActivityController<AccountingActivity215> books = Robolectric.buildActivity(AccountingActivity215.class,
                shadowOf(cabinet).getNextStartedActivity()).setup();
        until("the book list", () -> shows(books.get(), "Создайте личный учёт для сотрудников, зарплат и долгов."));
        tap(books.get(), "Создать учёт");
        // Saving with an empty title must show the refusal before saveBook types a title.
        tap(books.get(), "Сохранить");
        until("the refusal", () -> shows(books.get(), "Заполните название"));
        ActivityController<AccountingActivity215> book = saveBook(books, "Стройка");

        addObject(book, "Дом");

        ActivityController<AccountingActivity215> object = next(book, "Дом");
        until("the empty object", () -> shows(object.get(), "Расходов пока нет"));
        tap(object.get(), "＋");
        hinted(object.get(), "Наименование").setText("Кирпич");
        hinted(object.get(), "Количество").setText("200");
        hinted(object.get(), "Поставщик / арендодатель").setText("ООО Заря");
        // The comma decimal 15000,50 is shown grouped as 15 000,50. texts turns non-breaking
        // spaces into plain ones, so the expected strings use ordinary spaces.
        hinted(object.get(), "Сумма").setText("15000,50");
        described(object.get(), "Тип оплаты").setSelection(3);
        tap(object.get(), "Сохранить");
        // shows compares whole texts, so the amount, date and quantity line must match as one
        // string, including the line break.
        until("the expense", () -> shows(object.get(), "Подтверждено: 15 000,50 RUB") && shows(object.get(), "ООО Заря")
                && shows(object.get(), "Оплата: Наличные") && shows(object.get(), "15 000,50 RUB · " + DateField.display(LocalDate.now().toString()) + "\nКоличество: 200 шт."));

        tap(object.get(), "⚙");
        // The first item of the ⚙ menu starts the statement export, which asks for a document with
        // the title Выписка.xlsx.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent picker = shadowOf(object.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("Выписка.xlsx", picker.getStringExtra(Intent.EXTRA_TITLE));
        File file = new File(app.getCacheDir(), UUID.randomUUID() + ".xlsx");
        // A file in the app's cache directory is returned as the picked document, so the test can
        // read the saved bytes.
        shadowOf(object.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        until("the statement saved", () -> shows(object.get(), "Выписка сохранена"));
        Map<String, String> parts = AccountingExcelTest.unzip(Files.readAllBytes(file.toPath()));
        NodeList rows = AccountingExcelTest.xml(parts.get("xl/worksheets/sheet1.xml")).getElementsByTagName("row");
        // Two rows come before the single expense, which is read as the last row.
        assertEquals(3, rows.getLength());
        // The sheet holds the ISO date and a dot decimal, where the screen shows DateField.display
        // and a comma.
        assertEquals(List.of(LocalDate.now().toString(), "Кирпич", "Расход", "200", "шт.", "15000.50", "RUB", "Наличные", "ООО Заря"),
                AccountingExcelTest.cells((Element) rows.item(rows.getLength() - 1)));

        tap(object.get(), "⚙");
        // Menu item 3 archives the object and finishes the page.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        until("archived", () -> object.get().isFinishing());
        back(object, book);
        until("the object gone", () -> shows(book.get(), "Долги") && !shows(book.get(), "Дом"));

        ActivityController<AccountingActivity215> settings = next(book, "⚙");
        until("the settings", () -> shows(settings.get(), "Архив"));
        ActivityController<AccountingActivity215> archive = next(settings, "Архив");
        // The archive page must finish loading (busy false) before its rows take a tap.
        until("the archive", () -> !archive.get().busy && shows(archive.get(), "Дом"));
        tap(archive.get(), "Дом");
        until("restored", () -> !archive.get().busy && !shows(archive.get(), "Дом"));
        back(archive, settings);
        back(settings, book);
        // Записей: 1 shows that the expense came back with the restored object.
        until("the object back", () -> shows(book.get(), "Дом") && shows(book.get(), "Записей: 1"));
    }

    @Test
    public void anEmployeeWithASalaryRateAndAnOverpaidDebtShowInTheLedger() throws Exception {
        // Here the book list is opened directly by an Intent, not through the cabinet.
        ActivityController<AccountingActivity215> book = newBook(Robolectric.buildActivity(AccountingActivity215.class,
                new Intent(app, AccountingActivity215.class)).setup(), "Бригада");
        String today = DateField.display(LocalDate.now().toString());

        ActivityController<AccountingActivity215> settings = next(book, "⚙");
        ActivityController<AccountingActivity215> staff = next(settings, "Справочник сотрудников");
        until("no employees yet", () -> shows(staff.get(), "Записей пока нет"));
        tap(staff.get(), "Добавить сотрудника");
        hinted(staff.get(), "Имя сотрудника").setText("Иван Петров");
        hinted(staff.get(), "Телефон").setText("+7 900 123-45-67");
        tap(staff.get(), "Сохранить");
        until("the employee", () -> shows(staff.get(), "Иван Петров") && shows(staff.get(), "+7 900 123-45-67"));
        ActivityController<AccountingActivity215> employee = next(staff, "Иван Петров");
        until("the employee card", () -> shows(employee.get(), "Оклад и история изменений"));
        tap(employee.get(), "Оклад и история изменений");
        until("no rate yet", () -> shows(employee.get(), "Оклад ещё не задан"));
        tap(employee.get(), "Изменить оклад");
        hinted(employee.get(), "Оклад").setText("60000");
        tap(employee.get(), "Сохранить");
        // The rate screen shows 60000.00 ₽, ungrouped with a dot, unlike the ledger's 60 000,00
        // RUB.
        until("the rate", () -> shows(employee.get(), "60000.00 ₽") && shows(employee.get(), "С " + today + " ·"));
        back(employee, staff);
        back(staff, settings);
        back(settings, book);

        ActivityController<AccountingActivity215> salaries = next(book, "Зарплаты");
        until("the employee without pay", () -> shows(salaries.get(), "Начислено: 0 RUB"));
        tap(salaries.get(), "＋");
        first(salaries.get().getWindow().getDecorView(), Spinner.class).setSelection(1);
        hinted(salaries.get(), "Сумма").setText("60000");
        tap(salaries.get(), "Сохранить");
        until("the salary", () -> shows(salaries.get(), "Начислено: 60 000,00 RUB"));
        back(salaries, book);

        until("the book", () -> shows(book.get(), "Долги"));
        tap(book.get(), "＋");
        // Item 2 of the ＋ dialog opens the debt form; with default settings the 1000 appears under
        // Мы должны.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        hinted(book.get(), "Название").setText("Пётр");
        hinted(book.get(), "Сумма").setText("1000");
        tap(book.get(), "Сохранить");
        until("the book again", () -> shows(book.get(), "Долги"));
        ActivityController<AccountingActivity215> debts = next(book, "Долги");
        // The page's rows take no tap while its debt order still loads.
        until("the debt", () -> !debts.get().busy && shows(debts.get(), "Пётр") && shows(debts.get(), "Мы должны: 1 000,00 RUB"));
        tap(debts.get(), "Пётр");
        ActivityController<AccountingActivity215> debt = next(debts, "Мы должны");
        until("the debt card", () -> shows(debt.get(), "Осталось: 1000,00 ₽"));
        tap(debt.get(), "Добавить операцию");
        until("the payment form", () -> shows(debt.get(), "Если платёж больше остатка, разница создаст встречный долг."));
        // Paying 1500 against a remainder of 1000 leaves 0 and opens a counter-debt of 500 in the
        // other direction, as the form's hint says.
        hinted(debt.get(), "Сумма").setText("1500");
        tap(debt.get(), "Сохранить");
        until("paid", () -> shows(debt.get(), "Платёж · 1 500,00 RUB") && shows(debt.get(), "Осталось: 0,00 ₽"));
        back(debt, debts);
        back(debts, book);

        // The debts page is opened anew so that it shows the counter-debt created on the debt
        // card.
        ActivityController<AccountingActivity215> ledger = next(book, "Долги");
        until("the reverse debt", () -> !ledger.get().busy && shows(ledger.get(), "Пётр") && shows(ledger.get(), "Нам должны: 500,00 RUB"));
        tap(ledger.get(), "Пётр");
        // The person's view lists the counter-debt of 500, the debt of 1000 and the payment of
        // 1500, all dated today.
        until("the person", () -> shows(ledger.get(), "Нам должны") && shows(ledger.get(), "500,00 RUB · " + today)
                && shows(ledger.get(), "1 000,00 RUB · " + today) && shows(ledger.get(), "1 500,00 RUB · " + today));
    }

    @Test
    public void removingAPaymentIsRefusedWhileTheDebtItsOverpaymentOpenedHasPaymentsOfItsOwn() throws Exception {
        // 1500 paid on a debt of 1000 opened a counter-debt of 500, on which 200 came back.
        JSONObject root = new JSONObject().put("id", "root").put("book", "b").put("kind", "debt").put("title", "Пётр")
                .put("amount", 100000).put("direction", "we_owe").put("currency", "RUB").put("date", "2026-12-01");
        JSONObject paid = new JSONObject().put("id", "paid").put("book", "b").put("kind", "payment").put("debt", "root")
                .put("amount", 150000).put("currency", "RUB").put("date", "2026-12-02").put("created", 1);
        JSONObject counter = new JSONObject().put("id", "counter").put("book", "b").put("kind", "debt").put("title", "Пётр")
                .put("amount", 50000).put("direction", "owed_to_us").put("currency", "RUB").put("date", "2026-12-02")
                .put("originDebt", "root").put("originPayment", "paid");
        JSONObject back = new JSONObject().put("id", "back").put("book", "b").put("kind", "payment").put("debt", "counter")
                .put("amount", 20000).put("currency", "RUB").put("date", "2026-12-03").put("created", 2);
        // rebuild is given root, the four records and the payment paid with its amount; since back
        // already pays counter, the expected result is an IllegalArgumentException with the text
        // Долг недоступен.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> AccountingDebtCorrection.rebuild(
                root, List.of(root, paid, counter, back), "paid", 150000, "", true));
        assertEquals("Долг недоступен", refused.getMessage());
    }

    @Test
    public void aBookSharedWithASecondAccountTakesTheMembersExpenseAndSendsTheConfirmationBack() throws Exception {
        MessengerServer.Device boris = person("Борис");
        signIn(boris);
        // A transport is opened and closed under Борис's sign-in before Анна signs back in to
        // write to him.
        new SignalTransport(app, true).close();
        signIn(anna);
        // Анна writes to Борис first: a member must be a contact with an open secure chat.
        try (SignalTransport transport = new SignalTransport(app, true)) {
            String id = UUID.randomUUID().toString();
            transport.find(boris.account.email);
            // The queued message and the sent one share the same id.
            transport.queueDecorated(boris.id, id, "Привет", new JSONObject());
            transport.send(boris.id, id, "Привет");
        }
        ActivityController<AccountingActivity215> book = newBook(Robolectric.buildActivity(AccountingActivity215.class,
                new Intent(app, AccountingActivity215.class)).setup(), "Общая стройка");
        addObject(book, "Дом");
        ActivityController<AccountingActivity215> settings = next(book, "⚙");
        until("the settings", () -> shows(settings.get(), "Доступ"));
        tap(settings.get(), "Доступ");
        until("the access screen", () -> shows(settings.get(), "Добавить участника"));
        tap(settings.get(), "Добавить участника");
        until("the contacts", () -> shows(settings.get(), "Борис"));
        tap(settings.get(), "Борис");
        // Rights index 1 is what the member list later shows as Изменение.
        described(settings.get(), "Права").setSelection(1);
        tap(settings.get(), "Готово");
        tap(settings.get(), "Сохранить");
        until("the invitation sent", () -> shows(settings.get(), "Доступ сохранён") && shows(settings.get(), "Изменение\nОжидает принятия"));
        // Each account's screens are paused before the other account signs in, so only the
        // signed-in account's page runs on resume.
        settings.pause();

        signIn(boris);
        ActivityController<AccountingActivity215> mine = Robolectric.buildActivity(AccountingActivity215.class,
                new Intent(app, AccountingActivity215.class)).setup();
        ActivityController<AccountingActivity215> shared = next(mine, "Доступные мне учёты");
        until("the invitation", () -> shows(shared.get(), "🔴 Общая стройка") && shows(shared.get(), "Приглашение"));
        ActivityController<AccountingActivity215> scope = next(shared, "🔴 Общая стройка");
        until("the accept button", () -> shows(scope.get(), "Принять приглашение"));
        tap(scope.get(), "Принять приглашение");
        // Борис waits for the owner's app to pass the first data.
        until("accepted", () -> shows(scope.get(), "Ожидаем данные от владельца. Для первой передачи приложение владельца должно быть доступно."));
        scope.pause();

        signIn(anna);
        settings.resume();
        // Anna's resumed settings page must notice the changed delivery before the access screen
        // is reopened.
        until("the acceptance received", () -> settings.get().deliveryChanged);
        tap(settings.get(), "Отмена");
        until("the settings", () -> !settings.get().busy && shows(settings.get(), "Доступ"));
        tap(settings.get(), "Доступ");
        until("the member joined", () -> shows(settings.get(), "Изменение\nПринял приглашение"));
        settings.pause();

        signIn(boris);
        scope.resume();
        until("the shared book", () -> !scope.get().busy && shows(scope.get(), "Дом") && shows(scope.get(), "Сотрудники"));
        tap(scope.get(), "Дом");
        tap(scope.get(), "Добавить расход");
        hinted(scope.get(), "Наименование").setText("Цемент");
        hinted(scope.get(), "Количество").setText("10");
        hinted(scope.get(), "Поставщик / арендодатель").setText("ООО Заря");
        hinted(scope.get(), "Сумма").setText("2500");
        tap(scope.get(), "Сохранить");
        // A member's expense stays a proposal until the owner confirms it.
        until("proposed", () -> shows(scope.get(), "Цемент") && shows(scope.get(), "Ожидает подтверждения владельца"));
        scope.pause();

        signIn(anna);
        back(settings, book);
        // The 🔴 prefix marks the unread change, both in the list of changes and on the object.
        until("the unread expense", () -> shows(book.get(), "🔴 Новые изменения") && shows(book.get(), "🔴 Дом"));
        ActivityController<AccountingActivity215> changes = next(book, "🔴 Новые изменения");
        until("the change", () -> !changes.get().busy && shows(changes.get(), "🔴 Цемент"));
        tap(changes.get(), "🔴 Цемент");
        // Confirming the change in the dialog marks it seen and adds it to the object, which then
        // counts one record.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("seen", () -> shows(changes.get(), "Все изменения просмотрены"));
        back(changes, book);
        until("nothing unread", () -> shows(book.get(), "Дом") && shows(book.get(), "Записей: 1") && !shows(book.get(), "🔴 Новые изменения"));
        book.pause();

        signIn(boris);
        scope.resume();
        // On Борис's side the pending mark disappears once the owner's confirmation arrives, and
        // the object's total reaches 2500,00.
        until("the confirmation", () -> !scope.get().busy && shows(scope.get(), "Дом") && !shows(scope.get(), "Ожидает подтверждения владельца"));
        tap(scope.get(), "Дом");
        until("the expense in the book", () -> shows(scope.get(), "Цемент") && shows(scope.get(), "Итого: 2500,00 RUB"));
    }

    // ----- people -----

    private MessengerServer.Device person(String name) {
        // Creates an account with the given name on the shared server and returns its signed-in
        // device.
        return server.signIn(StandIn.account(server, name));
    }

    private void signIn(MessengerServer.Device device) throws Exception {
        StandIn.signIn(app, device);
    }

    // ----- the screens -----

    /** From the book list: "Создать учёт", then the title saved and the book opened. */
    private ActivityController<AccountingActivity215> newBook(ActivityController<AccountingActivity215> books, String title) throws Exception {
        until("the book list", () -> shows(books.get(), "Создать учёт"));
        tap(books.get(), "Создать учёт");
        return saveBook(books, title);
    }

    private ActivityController<AccountingActivity215> saveBook(ActivityController<AccountingActivity215> books, String title) throws Exception {
        hinted(books.get(), "Название").setText(title);
        tap(books.get(), "Сохранить");
        // The started Intent is awaited first, because next(books) reads it at once and fails on
        // null.
        until("the book opened", () -> shadowOf(books.get()).peekNextStartedActivity() != null);
        ActivityController<AccountingActivity215> book = next(books);
        until("the book", () -> shows(book.get(), title) && shows(book.get(), "Долги"));
        return book;
    }

    private void addObject(ActivityController<AccountingActivity215> book, String title) throws Exception {
        tap(book.get(), "＋");
        // The first item of the ＋ dialog is the object form; a new object shows Записей: 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        hinted(book.get(), "Название").setText(title);
        tap(book.get(), "Сохранить");
        until("the object", () -> shows(book.get(), title) && shows(book.get(), "Записей: 0"));
    }

    /** Taps the text and opens the page it starts, as the system would: the caller pauses. */
    private ActivityController<AccountingActivity215> next(ActivityController<AccountingActivity215> from, String text) throws Exception {
        // The page must have finished loading and show the text, since a tap while busy would
        // start nothing.
        until(text, () -> !from.get().busy && find(from.get().getWindow().getDecorView(), text) != null);
        tap(from.get(), text);
        // Returns the page built from the Intent this tap started; the text must start an
        // AccountingActivity215.
        until("a page from " + text, () -> shadowOf(from.get()).peekNextStartedActivity() != null);
        return next(from);
    }

    private ActivityController<AccountingActivity215> next(ActivityController<AccountingActivity215> from) {
        // Consumes the started Intent, so a later peek sees only newer starts.
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        // A tap that starts any other activity fails here.
        assertEquals(AccountingActivity215.class.getName(), intent.getComponent().getClassName());
        // The lower page is paused before the new one is set up, in the order the system uses.
        from.pause();
        // The new page is built from that exact Intent, so its extras reach it.
        return Robolectric.buildActivity(AccountingActivity215.class, intent).setup();
    }

    /** Leaves the page and returns to the one below it. */
    private void back(ActivityController<AccountingActivity215> page, ActivityController<AccountingActivity215> below) {
        // The top page runs its full teardown before the page below resumes.
        page.pause().stop().destroy();
        below.resume();
    }

    /** The screen's sync runs every 3 s of the looper's clock: it moves 100 ms a round. */
    private static void until(String what, BooleanSupplier condition) throws Exception {
        // The condition is checked each round; the wait fails with the given label if it never
        // holds.
        StandIn.until(what, 15, 100, condition);
    }

    /**
     * Gathers texts depth-first in child order. A view that is not VISIBLE is skipped with its
     * whole subtree, and empty texts are dropped.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString().replace('\u00a0', ' ').replace('\u202f', ' '));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /**
     * True only when one view's whole text equals the given text; a substring does not match.
     */
    private static boolean shows(Activity screen, String text) { return texts(screen.getWindow().getDecorView()).contains(text); }

    private static EditText hinted(Activity screen, String hint) {
        View found = find(screen.getWindow().getDecorView(), hint);
        // Fails, with the hint as the message, when what find returns is not an EditText.
        assertTrue(hint, found instanceof EditText);
        return (EditText) found;
    }

    private static Spinner described(Activity screen, String label) {
        View found = find(screen.getWindow().getDecorView(), label);
        // When the label is a plain TextView, the Spinner is taken as its parent's child at index
        // 1, so the layout must put it there.
        if (found instanceof TextView && !(found instanceof EditText)) found = ((ViewGroup) found.getParent()).getChildAt(1);
        assertTrue(label, found instanceof Spinner);
        return (Spinner) found;
    }
}
