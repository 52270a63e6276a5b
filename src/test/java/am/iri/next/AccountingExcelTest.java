/*
 * Builds an xlsx statement from three accounting rows through AccountingExcel.expenses, unzips the
 * bytes into a map of part name to text, parses the workbook and sheet XML with the JDK DOM parser
 * and compares each row's cell texts. The static helpers unzip, xml and cells are also used by
 * AccountingTest to read back the statement a screen saves.
 */
package am.iri.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The Excel statement (job 13): rows as the accounting pages pass them, read back from the xlsx. */
public class AccountingExcelTest {
    @Test
    public void statementSheetHoldsTheRowsTheScreensPass() throws Exception {
        // An expense as the expense editor saves it, a supplier payment relabelled as the supplier
        // page exports it, and a debt.
        JSONObject expense = new JSONObject().put("kind", "expense").put("title", "Песок & щебень").put("date", "2025-03-01")
                .put("amount", 123456L).put("currency", "RUB").put("supplier", "ООО <Карьер>")
                .put("note", AccountingValues.note("Доставка утром", "2,5", "м³", "Наличные", "Песок"));
        JSONObject pay = new JSONObject().put("id", "p1").put("supplier", "ООО <Карьер>").put("amount", 50000L).put("date", "2025-03-02").put("comment", "аванс");
        // The payment is a copy of pay made through its JSON text, with title, status and a note
        // taken from its comment; it has no kind.
        JSONObject payment = new JSONObject(pay.toString()).put("title", "Оплата поставщику").put("status", "Оплата").put("note", pay.optString("comment"));
        JSONObject debt = new JSONObject().put("kind", "debt").put("title", "Иван").put("date", "2025-03-03").put("amount", 700L).put("direction", "owed_to_us");
        // The sheet title holds brackets, a slash, a colon, an asterisk and a comma.
        Map<String, String> parts = unzip(AccountingExcel.expenses("Объект [1]/Дом: склад * 2025 год, весь период", Arrays.asList(expense, payment, debt)));

        assertTrue(parts.keySet().containsAll(Arrays.asList("[Content_Types].xml", "_rels/.rels", "xl/workbook.xml", "xl/_rels/workbook.xml.rels", "xl/worksheets/sheet1.xml")));
        Element sheet = (Element) xml(parts.get("xl/workbook.xml")).getElementsByTagName("sheet").item(0);
        // The expected name has those characters as spaces and is cut to 31 characters. Counting
        // gives 6 for Объект, 2 spaces, 1, 2 spaces, 3 for Дом, 2 spaces, 5 for склад, 3 spaces, 4
        // for 2025, a space and го, which is 31.
        assertEquals("Объект  1  Дом  склад   2025 го", sheet.getAttribute("name"));
        NodeList rows = xml(parts.get("xl/worksheets/sheet1.xml")).getElementsByTagName("row");
        // Two rows come before the three data rows, so the data is read from index 2.
        assertEquals(5, rows.getLength());
        // The amount 123456 comes back as 1234.56. The text with & and < must survive XML
        // escaping. The rows have different lengths, 10, 7 and 5, because cells returns only the
        // cells the sheet writes.
        assertEquals(Arrays.asList("2025-03-01", "Песок & щебень", "Расход", "2,5", "м³", "1234.56", "RUB", "Наличные", "ООО <Карьер>", "Доставка утром"), cells((Element) rows.item(2)));
        assertEquals(Arrays.asList("2025-03-02", "Оплата поставщику", "500.00", "RUB", "ООО <Карьер>", "аванс", "Оплата"), cells((Element) rows.item(3)));
        // The debt had no currency yet shows RUB, and its direction owed_to_us appears as a label.
        assertEquals(Arrays.asList("2025-03-03", "Иван", "Долг · Нам должны", "7.00", "RUB"), cells((Element) rows.item(4)));
    }

    /**
     * Reads every zip entry fully into memory as UTF-8 text keyed by entry name; an entry with a
     * repeated name replaces the earlier one.
     */
    static Map<String, String> unzip(byte[] bytes) throws Exception {
        Map<String, String> parts = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // transferTo reads only to the end of the current entry, because the zip stream
                // reports end of input there.
                zip.transferTo(out);
                parts.put(entry.getName(), out.toString(StandardCharsets.UTF_8.name()));
            }
        }
        return parts;
    }

    /**
     * The factory's default builder is not namespace-aware, so lookups by plain tag names such as
     * row and c match the sheet's elements.
     */
    static Document xml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The texts and numbers of a row's cells, in column order. */
    static List<String> cells(Element row) {
        // Collects the row's descendant c elements in document order.
        NodeList cells = row.getElementsByTagName("c");
        String[] values = new String[cells.getLength()];
        for (int i = 0; i < values.length; i++) values[i] = cells.item(i).getTextContent();
        return Arrays.asList(values);
    }
}
