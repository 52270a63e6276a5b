/*
 * Runs the business screens end to end under Robolectric against one MessengerServer shared by the
 * whole class. Each test starts with two new accounts, Анна and Борис, signed in as Анна, and
 * switches between them with signIn. Data is mostly set up through StageSession.api calls to the
 * /api/business/v1 routes and through CabinetDocuments. The screens are then driven with StandIn's
 * tap, find and first, and checked both on screen and by reading the server back. A screen opens
 * the next one by starting an intent, which the test takes from Robolectric's shadow and builds
 * itself, so every step between screens is explicit.
 */
package am.iri.next;

import static am.iri.next.StandIn.find;
import static am.iri.next.StandIn.first;
import static am.iri.next.StandIn.lines;
import static am.iri.next.StandIn.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.MessengerServer;

/** The business cabinet from the tab: companies, documents from the phone, sharing, contracts, notices, acts. */
@RunWith(RobolectricTestRunner.class)
public class BusinessTest {
    /**
     * server is created once for the class. anna and boris are replaced by new accounts before
     * every test.
     */
    private static MessengerServer server;
    private Application app;
    private MessengerServer.Device anna, boris;

    @BeforeClass
    public static void standIn() throws Exception { server = StandIn.server(); }

    @Before
    public void people() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // New accounts per test, so any company Анна creates in a test belongs only to that test.
        // Анна is signed in unless a test switches.
        anna = person("Анна");
        boris = person("Борис");
        signIn(anna);
    }

    @Test
    public void theCabinetTabOpensTheCabinetWhereANewCompanyIsAddedAndChosen() throws Exception {
        // Turns on the "cabinet" flag before the navigation bar is created, then taps its
        // "Кабинет" item and expects BusinessActivity to start.
        app.getSharedPreferences("navigation338", 0).edit().putBoolean("cabinet", true).commit();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.setContentView(BottomNavigation.create(host, "Чаты", null, title -> { }));
        tap(host, "Кабинет");
        Intent tab = shadowOf(host).getNextStartedActivity();
        assertEquals(BusinessActivity.class.getName(), tab.getComponent().getClassName());

        BusinessActivity home = Robolectric.buildActivity(BusinessActivity.class, tab).setup().get();
        until("the empty home", () -> shows(home, "Карточек компании пока нет"));
        tap(home, "Новая карточка компании");
        hinted(home, "Название").setText("ООО Ромашка");
        // "12345" has five digits, so saving is refused and the error is set on the INN field.
        // "7701234567" has ten digits and is accepted.
        hinted(home, "ИНН").setText("12345");
        tap(home, "Сохранить");
        assertEquals("ИНН: 10 или 12 цифр", String.valueOf(hinted(home, "ИНН").getError()));
        hinted(home, "ИНН").setText("7701234567");
        tap(home, "Сохранить");
        until("the company on the home page", () -> shows(home, "ООО Ромашка") && shows(home, "Владелец"));

        tap(home, "ООО Ромашка");
        Intent cabinet = shadowOf(home).getNextStartedActivity();
        assertEquals(CabinetDocumentsActivity333.class.getName(), cabinet.getComponent().getClassName());
        // The chosen company arrives as JSON under company374, and its id is repeated under
        // profile.
        JSONObject company = new JSONObject(cabinet.getStringExtra("company374"));
        assertEquals("ООО Ромашка", company.getString("name"));
        assertEquals(company.getString("id"), cabinet.getStringExtra("profile"));
        // A new account has only this company, so it is the first profile. The server keeps the
        // INN and the owner role.
        JSONObject held = StageSession.api(app, "/api/business/v1/profiles", null).getJSONArray("profiles").getJSONObject(0);
        assertEquals("7701234567", held.getString("inn"));
        assertEquals("owner", held.getString("role"));
    }

    @Test
    public void aDocumentFromThePhoneIsListedOpenedCheckedMovedAndSharedWithASecondAccount() throws Exception {
        signIn(boris);
        // Борис has used the app once, so his phone is registered and can be found by address.
        new SignalTransport(app, true).close();
        // Signs Анна in again, since the cabinet actions below are hers.
        signIn(anna);
        String company = company("ООО Ромашка", "", "");
        ActivityController<CabinetDocumentsActivity333> controller = cabinetOf("ООО Ромашка");
        CabinetDocumentsActivity333 cabinet = controller.get();
        // The document goes into Поставщик and is later moved to Архив, which is the group shared
        // with Борис.
        newGroup(cabinet, "Поставщик");
        newGroup(cabinet, "Архив");

        tap(cabinet, "Поставщик");
        until("the group", () -> shows(cabinet, "＋ Добавить документ"));
        tap(cabinet, "＋ Добавить документ");
        // 200,000 bytes from Random(3), so the content is the same on every run and its length can
        // be checked against the server size and the viewer's file.
        byte[] content = new byte[200_000];
        new Random(3).nextBytes(content);
        // The picker request is taken from the for-result list, and the plain started-activity
        // list confirms it is ACTION_OPEN_DOCUMENT. The result hands back a share URI of a local
        // file named Смета.pdf.
        Intent picker = shadowOf(cabinet).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(cabinet).getNextStartedActivity().getAction());
        shadowOf(cabinet).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(shared(content, "Смета.pdf", "application/pdf")));
        // The upload waits for the review dialog, and its positive button confirms.
        until("the review", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The tile joins the file's base name with the group, "Смета — Поставщик.pdf", while the
        // server keeps the picked name "Смета.pdf".
        until("the document in the group", () -> shows(cabinet, "Смета — Поставщик.pdf"));
        JSONObject document = documents(company).getJSONObject(0);
        assertEquals("Смета.pdf", document.getString("name"));
        assertEquals(content.length, document.getInt("size"));

        tap(cabinet, "Смета — Поставщик.pdf");
        until("the viewer", () -> shadowOf(cabinet).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(cabinet).getNextStartedActivity();
        assertEquals(MediaViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets a name relative to MediaTransfer.root. A length equal to content.length
        // shows the whole document was fetched.
        assertEquals(content.length, new File(MediaTransfer.root(app), viewer.getStringExtra("file")).length());

        details(cabinet);
        // The detail dialog marks the document as checked, and the tile then shows "Проверено".
        click(ShadowAlertDialog.getLatestAlertDialog(), "Отметить проверенным");
        until("checked", () -> shows(cabinet, "Проверено"));
        details(cabinet);
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        // Selection 2 is expected to be Архив, which the set-id assertion below confirms.
        Spinner group = first(detail.getWindow().getDecorView(), Spinner.class);
        group.setSelection(2);
        detail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the move, the open Поставщик group no longer lists the document.
        until("moved", () -> !busy(cabinet) && !shows(cabinet, "Смета — Поставщик.pdf"));
        JSONObject moved = documents(company).getJSONObject(0);
        // The check survives the move: the server keeps action "reviewed" and the new set.
        assertEquals("reviewed", moved.getString("action"));
        String archive = setId(company, "Архив");
        assertEquals(archive, moved.getString("set"));

        tap(cabinet, "Назад");
        until("the top level", () -> shows(cabinet, "Архив") && shows(cabinet, "＋ Новая группа"));
        // Opens the ⋯ menu of the Архив line. Its item at index 3 leads to the access dialog
        // awaited next.
        menuOf(cabinet, "Архив");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        until("the access dialog", () -> shows(ShadowAlertDialog.getLatestAlertDialog(), "Проверить аккаунт"));
        AlertDialog access = ShadowAlertDialog.getLatestAlertDialog();
        // Борис's address is checked. A new dialog replacing the access dialog means the account
        // was found, and choosing its first item shares the group, after which one person is shown
        // with access.
        first(access.getWindow().getDecorView(), EditText.class).setText(boris.account.email);
        access.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("the account found", () -> ShadowAlertDialog.getLatestAlertDialog() != access);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        until("shared", () -> !busy(cabinet) && shows(cabinet, "👥 1"));
        // The cabinet is taken through pause, stop and destroy before the account changes.
        controller.pause().stop().destroy();

        signIn(boris);
        BusinessActivity home = Robolectric.buildActivity(BusinessActivity.class).setup().get();
        // Борис sees the group under the shared section, labelled view-only. Opening it passes the
        // Архив set id as sharedCabinetSet, and the tile appears with the Архив name and a leading
        // ●.
        until("the shared group", () -> shows(home, "Открыты мне") && shows(home, "ООО Ромашка · Только просмотр"));
        tap(home, "Архив");
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(archive, opened.getStringExtra("sharedCabinetSet"));
        CabinetDocumentsActivity333 seen = Robolectric.buildActivity(CabinetDocumentsActivity333.class, opened).setup().get();
        until("the document for Борис", () -> shows(seen, "● Смета — Архив.pdf"));
    }

    @Test
    public void aStaleEditIsRefusedWithTheScreensMessage() throws Exception {
        // Set up without the screen: a group with a chosen id, then one invoice uploaded into it.
        // upload returns the document id that the workflow call needs.
        String company = company("ООО Ромашка", "", "");
        String folder = UUID.randomUUID().toString();
        StageSession.api(app, "/api/business/v1/cabinet/set", obj("id", folder, "profile", company, "title", "Поставщик"));
        String id = upload(company, folder, "Счёт.pdf", "%PDF-1.4 счёт");
        // A separate CabinetDocuments client changes the document while the screen's dialog is
        // open.
        CabinetDocuments client = new CabinetDocuments(app);
        CabinetDocumentsActivity333 cabinet = cabinetOf("ООО Ромашка").get();
        until("the group", () -> shows(cabinet, "Поставщик"));
        tap(cabinet, "Поставщик");
        until("the invoice", () -> shows(cabinet, "Счёт — Поставщик.pdf"));
        details(cabinet);
        // Meanwhile the invoice is paid elsewhere, which makes a new revision.
        client.api("/workflow", obj("id", id, "revision", 1, "action", "paid"));
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        first(detail.getWindow().getDecorView(), EditText.class).setText("Счёт поставщика.pdf");
        detail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("the refusal", () -> shows(cabinet, "Данные изменились. Обновите список перед повтором."));
        assertEquals("Счёт.pdf", documents(company).getJSONObject(0).getString("name"));
    }

    @Test
    public void twoDocumentsOfAGroupSharedToAnotherAppAreReadThroughTheContentResolver() throws Exception {
        String company = company("ООО Ромашка", "", "");
        String folder = UUID.randomUUID().toString();
        StageSession.api(app, "/api/business/v1/cabinet/set", obj("id", folder, "profile", company, "title", "Поставщик"));
        upload(company, folder, "Смета.pdf", "%PDF-1.4 смета");
        upload(company, folder, "Счёт.pdf", "%PDF-1.4 счёт");
        CabinetDocumentsActivity333 cabinet = cabinetOf("ООО Ромашка").get();
        until("the group", () -> shows(cabinet, "Поставщик"));
        tap(cabinet, "Поставщик");
        until("the documents", () -> shows(cabinet, "Смета — Поставщик.pdf") && shows(cabinet, "Счёт — Поставщик.pdf"));
        // Selection mode is turned on, both tiles are selected, and sharing starts a chooser.
        tap(cabinet, "Выбрать документы");
        tap(cabinet, "Смета — Поставщик.pdf");
        tap(cabinet, "Счёт — Поставщик.pdf");
        tap(cabinet, "Поделиться или сохранить");
        until("the chooser", () -> shadowOf(cabinet).peekNextStartedActivity() != null);
        // The chooser carries the real send intent under EXTRA_INTENT.
        Intent send = shadowOf(cabinet).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<String> read = new ArrayList<>();
        // Each stream is read back through the app's content resolver. Sorting makes the
        // comparison independent of order.
        for (Uri stream : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM))
            try (InputStream in = app.getContentResolver().openInputStream(stream)) { read.add(new String(in.readAllBytes())); }
        read.sort(null);
        assertEquals(List.of("%PDF-1.4 смета", "%PDF-1.4 счёт"), read);
    }

    @Test
    public void aContractCreatedFromTheCabinetAppearsAsAContractGroup() throws Exception {
        // The third argument is the company's price list. Its "Покраска стен" line must show in
        // the contract form.
        company("ООО Ромашка", "", "1 | Покраска стен | м² | 300");
        ActivityController<CabinetDocumentsActivity333> controller = cabinetOf("ООО Ромашка");
        CabinetDocumentsActivity333 cabinet = controller.get();
        until("the cabinet", () -> shows(cabinet, "＋ Создать договор"));
        tap(cabinet, "＋ Создать договор");
        Intent start = shadowOf(cabinet).getNextStartedActivity();
        assertEquals("new-contract", start.getStringExtra("mode"));
        // The cabinet is paused while the form runs. On resume it must show the new contract.
        controller.pause();

        BusinessActivity form = Robolectric.buildActivity(BusinessActivity.class, start).setup().get();
        // The company's price list is where the contract's prices start.
        until("the price list", () -> shows(form, "Покраска стен"));
        hinted(form, "Номер договора").setText("7");
        hinted(form, "Название или ФИО заказчика").setText("ИП Иванов");
        tap(form, "Сохранить");
        until("saved", form::isFinishing);

        controller.resume();
        // Today's date in dd.MM.yyyy, which is how the contract title is expected to show it.
        String title = "Договор подряда №7 от " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        until("the contract group", () -> shows(cabinet, "ИП Иванов") && shows(cabinet, title)
                && shows(cabinet, "ИП Иванов · Договор подряда №7"));
    }

    @Test
    public void aBusinessNoticeOpensItsPage() throws Exception {
        String company = company("ООО Ромашка", "", "");
        String folder = UUID.randomUUID().toString();
        StageSession.api(app, "/api/business/v1/cabinet/set", obj("id", folder, "profile", company, "title", "Сметы"));
        // Анна gives Борис viewer access to Сметы, which produces the notice he opens below.
        StageSession.api(app, "/api/business/v1/cabinet/set-access", obj("set", folder, "user", boris.account.id, "role", "viewer"));

        signIn(boris);
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        // The extras of a tapped business notice, with the company id under iri_chat. route must
        // accept them and start the notices page.
        Intent tapped = new Intent().putExtra("iri_business", "true").putExtra("iri_chat", company);
        assertTrue(PushNotifications.route(main, tapped));
        Intent notices = shadowOf(main).getNextStartedActivity();
        BusinessActivity page = Robolectric.buildActivity(BusinessActivity.class, notices).setup().get();
        until("the notice", () -> shows(page, "Анна открыл вам группу «Сметы»"));
        tap(page, "Анна открыл вам группу «Сметы»");
        Intent group = shadowOf(page).getNextStartedActivity();
        assertEquals(CabinetDocumentsActivity333.class.getName(), group.getComponent().getClassName());
        // Opening the notice passes the shared group's id and title to the cabinet.
        assertEquals(folder, group.getStringExtra("sharedCabinetSet"));
        assertEquals("Сметы", group.getStringExtra("sharedCabinetTitle"));
    }

    @Test
    public void anActMadeInTheContractWorkspaceIsAcceptedByTheCustomer() throws Exception {
        signIn(boris);
        // Борис's company has INN 500100732259, the same as the contract's counterpartyInn below,
        // and Борис later opens the act under this company.
        String customer = company("ИП Борисов", "500100732259", "");
        signIn(anna);
        String maker = company("ООО Ромашка", "7701234567", "");
        String contract = UUID.randomUUID().toString();
        StageSession.api(app, "/api/business/v1/cabinet/contract", obj("id", contract, "profile", maker, "title", "Договор подряда",
                "number", "3", "date", "2025-03-01", "counterparty", "ИП Борисов", "counterpartyInn", "500100732259",
                "tariffs", new JSONArray().put(obj("name", "Штукатурка", "unit", "м²", "price", "450"))));

        BusinessActivity workspace = Robolectric.buildActivity(BusinessActivity.class, new Intent(app, BusinessActivity.class)
                .putExtra("mode", "contract").putExtra("contract", contract)).setup().get();
        until("the workspace", () -> shows(workspace, "＋ Акт") && shows(workspace, "Актов и счетов пока нет"));
        tap(workspace, "＋ Акт");
        until("the act form", () -> shows(workspace, "Новый акт"));
        // The tariff tile shows the name and the price on two lines.
        tap(workspace, "Штукатурка\n450 ₽ / м²");
        // A volume with a decimal comma. 2.5 × 450 = 1125, shown with two decimals as "1125.00 ₽".
        hinted(workspace, "Объём").setText("2,5");
        tap(workspace, "Сохранить");
        until("the act in the workspace", () -> shows(workspace, "Ждёт приёмки · 1125.00 ₽"));
        // The act is read back from finance for the contract and the maker. Its id is what
        // finance-entry takes under the "contract" extra.
        JSONObject act = StageSession.api(app, "/api/business/v1/finance?contract=" + contract + "&profile=" + maker, null)
                .getJSONArray("entries").getJSONObject(0);

        signIn(boris);
        BusinessActivity entry = Robolectric.buildActivity(BusinessActivity.class, new Intent(app, BusinessActivity.class)
                .putExtra("mode", "finance-entry").putExtra("profile", customer).putExtra("contract", act.getString("id"))).setup().get();
        until("the act for the customer", () -> shows(entry, "Принять акт"));
        tap(entry, "Принять акт");
        until("accepted", () -> shows(entry, "Принят · 1125.00 ₽") && !shows(entry, "Принять акт"));
    }

    @Test
    public void aChatBubbleOfADeletedContractOpensAPageThatShowsTheError() throws Exception {
        String maker = company("ООО Ромашка", "7701234567", "");
        String contract = UUID.randomUUID().toString();
        StageSession.api(app, "/api/business/v1/cabinet/contract", obj("id", contract, "profile", maker, "title", "Договор подряда",
                "number", "4", "date", "2025-03-01", "counterparty", "ИП Борисов", "counterpartyInn", "500100732259"));
        // contractRevision 1 is the revision of the contract created just above.
        StageSession.api(app, "/api/business/v1/cabinet/contract-delete", obj("id", contract, "contractRevision", 1));

        // What the chat's bubble of the contract starts.
        BusinessActivity page = Robolectric.buildActivity(BusinessActivity.class, new Intent(app, BusinessActivity.class)
                .putExtra("mode", "chat-workspace").putExtra("contract", contract)).setup().get();
        // The page must show the no-access text and leave busy.
        until("the error", () -> shows(page, "Нет доступа к этим данным.") && !page.busy);
    }

    /**
     * NATIVE graphics makes Robolectric draw real pixels, which the stamp bitmap and the rendered
     * page check depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aContractOpenedFromTheCabinetTakesTheCompanyStampAndOpensAgainStamped() throws Exception {
        String maker = company("ООО Ромашка", "7701234567", "");
        // A 60×60 solid blue PNG is registered as the company's stamp through a server command. A
        // reply starting with "mark " shows it was stored.
        Bitmap round = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        round.eraseColor(Color.BLUE);
        File stamp = File.createTempFile("stamp", ".png");
        try (FileOutputStream out = new FileOutputStream(stamp)) { round.compress(Bitmap.CompressFormat.PNG, 100, out); }
        assertTrue(server.command("business-mark " + maker + " stamp " + stamp + " Круглая печать").startsWith("mark "));
        String contract = UUID.randomUUID().toString();
        StageSession.api(app, "/api/business/v1/cabinet/contract", obj("id", contract, "profile", maker, "title", "Договор подряда",
                "number", "5", "date", "2025-03-01", "counterparty", "ИП Борисов", "counterpartyInn", "500100732259"));
        CabinetDocumentsActivity333 cabinet = cabinetOf("ООО Ромашка").get();

        MediaViewerActivity viewer = contractViewer(cabinet);
        tap(viewer, "Карандаш");
        tap(viewer, "Добавить печать или подпись");
        Intent chooser = shadowOf(viewer).getNextStartedActivityForResult().intent;
        // The mark chooser is built from the intent the viewer started for a result.
        SavedMarksActivity334 marks = Robolectric.buildActivity(SavedMarksActivity334.class, chooser).setup().get();
        until("the company's stamp", () -> shows(marks, "ООО Ромашка · Печать"));
        // The ImageView next to the stamp's label is the preview that is tapped to choose it, and
        // the chooser then finishes.
        TextView label = find(marks.getWindow().getDecorView(), TextView.class, "ООО Ромашка · Печать", new int[] {0});
        first((View) label.getParent(), ImageView.class).performClick();
        until("the choice", marks::isFinishing);
        // The chooser's result is handed back to the viewer, which places the stamp on the page.
        shadowOf(viewer).receiveResult(chooser, Activity.RESULT_OK, shadowOf(marks).getResultIntent());
        tap(viewer, "Сохранить");
        until("saved", viewer::isFinishing);

        JSONObject saved = StageSession.api(app, "/api/business/v1/cabinet/saved-contract?set=" + contract, null).getJSONObject("document");
        // The saved name comes from the contract's number and date: №5 and 2025-03-01 become
        // "Договор подряда №5 от 01.03.2025.pdf".
        assertEquals("Договор подряда №5 от 01.03.2025.pdf", saved.getString("name"));
        // Opening the contract again must load the stamped version.
        MediaViewerActivity again = contractViewer(cabinet);
        try (PDDocument opened = Loader.loadPDF(again.original)) {
            BufferedImage page = new PDFRenderer(opened).renderImage(0);
            // The stamp lies where the viewer put it: 0.3 of the page across, 0.4 down.
            assertEquals(0xff0000ff, page.getRGB((int) (page.getWidth() * 0.33), (int) (page.getHeight() * 0.42)));
        }
    }

    // ----- people and data -----

    private MessengerServer.Device person(String name) {
        // A new account with this name on the server, and a signed-in device for it.
        return server.signIn(StandIn.account(server, name));
    }

    private void signIn(MessengerServer.Device device) throws Exception {
        StandIn.signIn(app, device);
    }

    /** A company card of the signed-in account, made the way the card form saves it. */
    private String company(String name, String inn, String prices) throws Exception {
        String id = UUID.randomUUID().toString();
        // The tests pass "" when they need no INN or no price list.
        StageSession.api(app, "/api/business/v1/profiles", obj("id", id, "name", name, "inn", inn, "tariffs", prices));
        return id;
    }

    private JSONArray documents(String company) throws Exception {
        // The company's cabinet as the signed-in account sees it.
        return StageSession.api(app, "/api/business/v1/cabinet?profile=" + company, null).getJSONArray("documents");
    }

    private String setId(String company, String title) throws Exception {
        JSONArray sets = StageSession.api(app, "/api/business/v1/cabinet?profile=" + company, null).getJSONArray("sets");
        // The first group with the title wins, and a missing title fails the test.
        for (int i = 0; i < sets.length(); i++) if (sets.getJSONObject(i).getString("title").equals(title)) return sets.getJSONObject(i).getString("id");
        throw new AssertionError("no group " + title);
    }

    /** A PDF uploaded into the company's group as the cabinet's client does; its id. */
    private String upload(String company, String folder, String name, String content) throws Exception {
        // The PDF is written into MediaTransfer's files and passed by its name as localFile. The
        // remaining arguments are fixed values that the tests do not vary, with a progress
        // listener that does nothing.
        File local = MediaTransfer.file(app, UUID.randomUUID().toString(), ".pdf");
        Files.write(local.toPath(), content.getBytes());
        return new CabinetDocuments(app).upload(obj("localFile", local.getName(), "name", name, "mime", "application/pdf"), company,
                folder, "invoice", "", false, obj("title", "Файлы"), UUID.randomUUID().toString(), percent -> { });
    }

    /**
     * Keys and values alternate in the arguments, as every call here shows.
     */
    private static JSONObject obj(Object... values) { return CabinetDocuments.object(values); }

    private Uri shared(byte[] content, String name, String mime) throws Exception {
        // Writes the bytes to a local file and returns the share URI that a picker result would
        // carry.
        File file = MediaTransfer.file(app, UUID.randomUUID().toString(), ".source");
        Files.write(file.toPath(), content);
        return ConversationFiles.shareUri(file, name, mime);
    }

    // ----- the screens -----

    /** The cabinet the home page opens for the company. */
    private ActivityController<CabinetDocumentsActivity333> cabinetOf(String company) throws Exception {
        // Opens the home page, waits for the company's tile and builds the cabinet from the intent
        // the tap starts. The controller is returned so callers can pause and resume the cabinet.
        BusinessActivity home = Robolectric.buildActivity(BusinessActivity.class).setup().get();
        until("the company", () -> shows(home, company));
        tap(home, company);
        Intent open = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(CabinetDocumentsActivity333.class, open).setup();
    }

    /** Taps the contract's tile in the cabinet and opens the viewer it starts, at its first page of one. */
    private MediaViewerActivity contractViewer(CabinetDocumentsActivity333 cabinet) throws Exception {
        until("the contract", () -> !busy(cabinet) && shows(cabinet, "▤ PDF"));
        while (shadowOf(cabinet).getNextStartedActivity() != null) ShadowLooper.idleMainLooper();
        tap(cabinet, "▤ PDF");
        until("the viewer", () -> shadowOf(cabinet).peekNextStartedActivity() != null);
        MediaViewerActivity viewer = Robolectric.buildActivity(MediaViewerActivity.class, shadowOf(cabinet).getNextStartedActivity()).setup().get();
        // Waits until loading ends and the label reads "1 / 1", the first page of a one-page
        // document.
        until("the page", () -> !viewer.loading && "1 / 1".contentEquals(viewer.pageLabel.getText()));
        return viewer;
    }

    private void newGroup(CabinetDocumentsActivity333 cabinet, String title) throws Exception {
        // Waits for the cabinet to be idle both before opening the dialog and after saving, so
        // groups are added one at a time.
        until("the cabinet", () -> !busy(cabinet) && shows(cabinet, "＋ Новая группа"));
        tap(cabinet, "＋ Новая группа");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        first(dialog.getWindow().getDecorView(), EditText.class).setText(title);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("the group " + title, () -> !busy(cabinet) && shows(cabinet, title));
    }

    private void details(CabinetDocumentsActivity333 cabinet) throws Exception {
        // The detail button is tapped only when the cabinet is idle.
        until("idle", () -> !busy(cabinet));
        tap(cabinet, "ⓘ");
    }

    private void menuOf(CabinetDocumentsActivity333 cabinet, String group) {
        // The ⋯ is searched among the siblings of the group's title, so the menu opened is that
        // line's and not another group's.
        View title = find(cabinet.getWindow().getDecorView(), group);
        ViewGroup line = (ViewGroup) title.getParent();
        for (int i = 0; i < line.getChildCount(); i++)
            if (line.getChildAt(i) instanceof TextView && "⋯".contentEquals(((TextView) line.getChildAt(i)).getText())) {
                line.getChildAt(i).performClick();
                return;
            }
        fail("no menu for " + group);
    }

    private static boolean busy(Activity screen) {
        // Only these two screen types are accepted; any other Activity fails the cast.
        return screen instanceof CabinetDocumentsActivity333 ? ((CabinetDocumentsActivity333) screen).busy : ((BusinessActivity) screen).busy;
    }

    private static void until(String what, BooleanSupplier condition) throws Exception {
        StandIn.until(what, 15, 0, condition);
    }

    private static boolean shows(Activity screen, String text) { return StandIn.shows(screen, text); }

    private static boolean shows(AlertDialog dialog, String text) {
        // A missing or hidden dialog counts as not showing the text.
        return dialog != null && dialog.isShowing() && lines(dialog.getWindow().getDecorView()).contains(text);
    }

    private static void click(AlertDialog dialog, String text) {
        View view = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
    }

    private static EditText hinted(Activity screen, String hint) {
        EditText found = hinted(screen.getWindow().getDecorView(), hint);
        assertNotNull(hint, found);
        return found;
    }

    private static EditText hinted(View view, String hint) {
        // An invisible view and its children are skipped. The first match in depth-first order
        // wins.
        if (view.getVisibility() != View.VISIBLE) return null;
        // getHint may be null, and String.valueOf turns that into "null", so the comparison never
        // throws.
        if (view instanceof EditText && hint.contentEquals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = hinted(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }
}
