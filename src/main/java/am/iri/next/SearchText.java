package am.iri.next;

import java.text.Normalizer;
import java.util.Locale;

/** Folds text for search, so that a needle and a haystack folded alike compare with contains. */
final class SearchText {
    private SearchText() {}

    /**
     * Lower case (Locale.ROOT), compatibility forms and accents removed ("Ё" and "ё" become "е",
     * "É" becomes "e", "ﬁ" becomes "fi"), "й" kept apart from "и", and runs of white space
     * collapsed to one space and trimmed. null and "" give "".
     */
    static String fold(String text) {
        if (text == null || text.isEmpty()) return "";
        StringBuilder folded = new StringBuilder(text.length());
        Normalizer.normalize(text, Normalizer.Form.NFC).codePoints().forEach(point -> {
            // NFKD would split "й" into "и" and a breve, and the mark removal below would then
            // make the two letters equal.
            if (point == 'й' || point == 'Й') { folded.append('й'); return; }
            String decomposed = Normalizer.normalize(new String(Character.toChars(point)), Normalizer.Form.NFKD);
            folded.append(decomposed.replaceAll("\\p{M}+", ""));
        });
        return folded.toString().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }
}
