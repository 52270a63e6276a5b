/*
 * Text helpers for accounting rows: whitespace- and case-insensitive search over whole JSON rows,
 * reading and writing the "Количество: " and "Оплата: " lines kept inside a note, choosing default
 * units, parsing amount expressions into hundredths, and summing quantities and approved amounts.
 * Quantity and payment mark travel inside the note text, so quantity, plain, mark and note are
 * inverse operations that share the same line prefixes. money relies on the private
 * recursive-descent Parser.
 */
package am.iri.next;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountingValues {
    /**
     * MATERIAL holds the units allowed for materials and TIME the units allowed for equipment.
     * note rejects a unit from the wrong set.
     */
    static final String[] MATERIAL = {"м³", "тонн", "м²", "м.п.", "шт.", "кг", "л", "мешок", "рулон"};
    static final String[] TIME = {"час", "смена (8 часов)"};
    /**
     * MARKS[0] is the default mark: it is never written into a note, and mark returns it when no
     * payment line exists.
     */
    static final String[] MARKS = {"Не указано", "НДС 22%", "Без НДС", "Наличные", "Упрощёнка"};
    /**
     * Normalises text for comparison by trimming, collapsing runs of whitespace to one space,
     * lower-casing with Locale.ROOT, and folding ё to е. For example, "  Щебень\t ЁЛКА" becomes
     * "щебень елка".
     */
    static String normal(String value) { return value.trim().replaceAll("\\s+", " ").toLowerCase(java.util.Locale.ROOT).replace('ё', 'е'); }
    static boolean has(String value, String... markers) { for (String marker : markers) if (value.contains(marker)) return true; return false; }
    /**
     * Flattens a JSON value recursively into one space-separated string of every nested scalar.
     * JSON null gives "". Each scalar is followed by its date aliases, so dates can be found in
     * several formats.
     */
    static String searchText(Object raw) {
        if (raw == null || raw == JSONObject.NULL) return "";
        if (raw instanceof JSONObject obj) { StringBuilder out = new StringBuilder(); for (Iterator<String> i = obj.keys(); i.hasNext(); ) out.append(' ').append(searchText(obj.opt(i.next()))); return out.toString(); }
        if (raw instanceof JSONArray array) { StringBuilder out = new StringBuilder(); for (int i = 0; i < array.length(); i++) out.append(' ').append(searchText(array.opt(i))); return out.toString(); }
        String text = String.valueOf(raw); return text + " " + dateAliases(text);
    }
    static String dateAliases(String text) {
        // Only exact yyyy-MM-dd text qualifies. A date with day 5 and month 3 adds "05.03.Y 5.3.Y
        // 05/03/Y" for its year Y. Text that matches the pattern but is not a real date, such as
        // month 13, fails to parse and yields "".
        if (!text.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return "";
        try { java.time.LocalDate d=java.time.LocalDate.parse(text); return d.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.uuuu", java.util.Locale.ROOT)) + " " + d.getDayOfMonth()+"."+d.getMonthValue()+"."+d.getYear() + " " + d.format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/uuuu", java.util.Locale.ROOT)); } catch (Exception ignored) { return ""; }
    }

    static boolean matchesSearch(JSONObject row, String query, String names) {
        // Query and row text are normalised the same way. An empty query matches every row.
        // Otherwise each space-separated token must occur as a substring somewhere in the row text
        // or the names, in any order.
        String values = normal(searchText(row) + " " + names); String needle = normal(query); if (needle.isEmpty()) return true;
        for (String token : needle.split(" ")) if (!values.contains(token)) return false; return true;
    }
    static boolean isEquipmentRow(JSONObject row) {
        // Decides in order: an explicit category wins; otherwise a unit in the quantity line
        // decides (a TIME unit means equipment); otherwise title keywords decide.
        String category = normal(row.optString("category")); if (category.equals("техника")) return true; if (category.equals("материал") || category.equals("материалы")) return false;
        String unit = quantity(row.optString("note"))[1]; if (!unit.isEmpty()) return Arrays.asList(TIME).contains(unit);
        return equipment(row.optString("title"));
    }
    static boolean equipment(String title) {
        String normal = normal(title); return has(normal, "экскават", "погруз", "самосвал", "техник", "кран", "jcb", "jsb", "lovol", "hyundai", "каток", "трактор", "бобкет");
    }
    static String defaultUnit(String title) {
        // The first matching keyword group wins, and equipment is checked first. Titles matching
        // nothing default to cubic metres.
        String n = normal(title); if (equipment(n)) return "час";
        if (has(n, "геотекст", "сетк", "мембран")) return "м²";
        if (has(n, "труба", "трубы", "труб ", "кабель", "провод")) return "м.п.";
        if (has(n, "кирпич", "блок", "бордюр")) return "шт.";
        if (has(n, "цемент", "штукатур", "шпаклев")) return "мешок";
        if (has(n, "краска", "грунтовка", "топливо", "бензин", "дизель")) return "л";
        return "м³";
    }
    static String[] quantity(String note) {
        // Only the first line starting with the quantity prefix is read. substring(12) drops the
        // 12-character prefix. "Количество: 3,5 м³" yields ["3,5", "м³"]. A value without a known
        // unit yields [value, ""], and a note without the line yields ["", ""].
        for (String line : note.split("\n")) if (line.startsWith("Количество: ")) {
            String value = line.substring(12);
            ArrayList<String> units = new ArrayList<>(Arrays.asList(MATERIAL)); units.addAll(Arrays.asList(TIME));
            for (String unit : units) if (value.endsWith(" " + unit)) return new String[]{value.substring(0, value.length() - unit.length() - 1), unit};
            return new String[]{value, ""};
        } return new String[]{"", ""};
    }
    static String plain(String note) {
        ArrayList<String> lines = new ArrayList<>();
        // Keeps every note line except the quantity and payment lines, which note writes back
        // separately.
        for (String line : note.split("\n")) if (!line.startsWith("Количество: ") && !line.startsWith("Оплата: ")) lines.add(line);
        return String.join("\n", lines);
    }
    /**
     * substring(8) drops the 8-character payment prefix and returns the first payment line found.
     */
    static String mark(String note) { for (String line : note.split("\n")) if (line.startsWith("Оплата: ")) return line.substring(8); return MARKS[0]; }
    /**
     * Rebuilds a note from its plain text. A blank quantity adds no line. Otherwise the quantity
     * must be digits with at most one "." or "," part, above zero and at most 1000000000, and the
     * unit must come from TIME for equipment titles or MATERIAL otherwise. The raw quantity text
     * is kept, comma included. A non-default mark must be one of MARKS.
     */
    static String note(String oldNote, String quantity, String unit, String mark, String title) {
        String base = plain(oldNote); String raw = quantity.trim();
        if (!raw.isEmpty()) {
            if (!raw.matches("[0-9]+([.,][0-9]+)?")) throw new IllegalArgumentException("Проверьте количество");
            BigDecimal value = new BigDecimal(raw.replace(',', '.'));
            if (value.signum() <= 0 || value.compareTo(new BigDecimal("1000000000")) > 0) throw new IllegalArgumentException("Проверьте количество");
            if (!Arrays.asList(equipment(title) ? TIME : MATERIAL).contains(unit)) throw new IllegalArgumentException("Единица не соответствует материалу или технике");
            base += (base.isEmpty() ? "" : "\n") + "Количество: " + raw + " " + unit;
        }
        if (!mark.equals(MARKS[0])) { if (!Arrays.asList(MARKS).contains(mark)) throw new IllegalArgumentException(); base += (base.isEmpty() ? "" : "\n") + "Оплата: " + mark; }
        return base;
    }
    /**
     * The whole text must be consumed and the result must be positive. It is rounded HALF_UP to
     * two places and returned in hundredths, capped at 100_000_000_000_000. For example, "1
     * 200,5×2" is normalised to "1200.5*2", evaluates to 2401.0 and returns 240100.
     */
    static long money(String text) { Parser parser = new Parser(text); java.math.BigDecimal value = parser.expression(); if (parser.index != parser.text.length() || value.signum() <= 0) throw new IllegalArgumentException("Проверьте выражение суммы"); long rubles = value.setScale(2, java.math.RoundingMode.HALF_UP).movePointRight(2).longValueExact(); if (rubles <= 0 || rubles > 100_000_000_000_000L) throw new IllegalArgumentException("Сумма вне допустимого диапазона"); return rubles; }
    /**
     * Adds quantities per unit, in the order each unit first appears; values that do not parse are
     * skipped. Units join with " · ", and decimals are printed with a comma, as in "2,5 м³ · 3
     * шт.".
     */
    static String totals(List<JSONObject> rows) { Map<String, java.math.BigDecimal> values = new LinkedHashMap<>(); for (JSONObject row : rows) { String[] quantity = quantity(row.optString("note")); if (quantity[0].isEmpty()) continue; try { java.math.BigDecimal value = new java.math.BigDecimal(quantity[0].replace(',', '.')); String unit = quantity[1]; values.put(unit, values.getOrDefault(unit, java.math.BigDecimal.ZERO).add(value)); } catch (Exception ignored) {} } ArrayList<String> result = new ArrayList<>(); for (Map.Entry<String, java.math.BigDecimal> entry : values.entrySet()) result.add(entry.getValue().stripTrailingZeros().toPlainString().replace('.', ',') + " " + entry.getKey()); return String.join(" · ", result); }
    /**
     * A row counts when its status is absent or "approved". Amounts are summed per mark and
     * currency with overflow checking. The TreeMap keeps keys sorted, and the split uses the last
     * '|' so the currency is taken from the end of the key.
     */
    static String breakdown(List<JSONObject> rows) { TreeMap<String, Long> sums = new TreeMap<>(); for (JSONObject row : rows) { if (!row.optString("status", "approved").equals("approved")) continue; String key = mark(row.optString("note")) + "|" + row.optString("currency", "RUB"); sums.put(key, Math.addExact(sums.getOrDefault(key, 0L), row.optLong("amount"))); } ArrayList<String> result=new ArrayList<>(); for(var e:sums.entrySet()){ int p=e.getKey().lastIndexOf('|'); result.add(e.getKey().substring(0,p)+": "+CabinetStyle.money(e.getValue(),e.getKey().substring(p+1)));} return String.join(" · ", result); }
    /**
     * Removes all whitespace and maps ",", "×", "÷" and "−" to ASCII before parsing; empty or
     * over-200-character input is rejected. Parsing is recursive descent: expression handles + and
     * -, term handles * and / at DECIMAL128 precision, and factor handles unary signs, parentheses
     * and numbers. More than 25 nested factors are rejected. "(2+3)*4" gives 20, while division by
     * zero or "1.2.3" throws.
     */
    private static final class Parser { private final String text; private int index=0, depth=0; Parser(String source){ this.text=source.replaceAll("\\s+", "").replace(',', '.').replace('×','*').replace('÷','/').replace('−','-'); if(text.length()>200 || text.isEmpty()) throw new IllegalArgumentException("Введите сумму"); } java.math.BigDecimal expression(){ java.math.BigDecimal value=term(); while(index<text.length()){ if(take('+')) value=value.add(term()); else if(take('-')) value=value.subtract(term()); else break; } return value; } java.math.BigDecimal term(){ java.math.BigDecimal value=factor(); while(index<text.length()){ if(take('*')) value=value.multiply(factor(), java.math.MathContext.DECIMAL128); else if(take('/')) value=value.divide(factor(), java.math.MathContext.DECIMAL128); else break; } return value; } java.math.BigDecimal factor(){ if(++depth>25) throw new IllegalArgumentException("Слишком сложное выражение"); try { if(take('+')) return factor(); if(take('-')) return factor().negate(); if(take('(')){ java.math.BigDecimal value=expression(); if(!take(')')) throw new IllegalArgumentException("Закройте скобку"); return value; } int start=index; while(index<text.length() && "0123456789.".indexOf(text.charAt(index))>=0) index++; if(start==index) throw new IllegalArgumentException("Проверьте выражение суммы"); return new java.math.BigDecimal(text.substring(start,index)); } finally { depth--; } } boolean take(char symbol){ if(index<text.length() && text.charAt(index)==symbol){ index++; return true; } return false; } }
}
