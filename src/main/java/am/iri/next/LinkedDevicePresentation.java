/*
 * Turns raw device fields into display text: cleaned names, brand-plus-model labels, role and
 * platform labels.
 */
package am.iri.next;

import java.util.Locale;

final class LinkedDevicePresentation {
    private LinkedDevicePresentation() {}

    /**
     * Null gives "". Otherwise it removes control and format characters, trims, and cuts to 80
     * characters.
     */
    static String clean(String value) {
        if (value == null) return "";
        String text = value.replaceAll("[\\p{Cntrl}\\p{Cf}]", "").trim();
        return text.length() > 80 ? text.substring(0, 80) : text;
    }

    /**
     * Brand "samsung" with model "SM-X" gives "Samsung SM-X". A model already starting with the
     * brand (ignoring case) is returned alone, and both empty gives "Android".
     */
    static String model(String brand, String model) {
        String safeBrand = clean(brand);
        String safeModel = clean(model);
        if (safeModel.isEmpty()) return safeBrand.isEmpty() ? "Android" : safeBrand;
        if (safeBrand.isEmpty() || safeModel.toLowerCase(Locale.ROOT).startsWith(safeBrand.toLowerCase(Locale.ROOT)))
            return safeModel;
        return Character.toUpperCase(safeBrand.charAt(0)) + safeBrand.substring(1) + ' ' + safeModel;
    }

    static String name(String value, String brand, String model) {
        String clean = clean(value);
        return clean.isEmpty() ? model(brand, model) : clean;
    }

    /**
     * Only the current device gets a role label; others get "".
     */
    static String role(boolean current, boolean linked) {
        if (!current) return "";
        return linked ? "Связанное" : "Основное";
    }

    static String platform(String value) {
        if ("macos".equals(value)) return "Mac";
        if ("windows".equals(value)) return "Windows";
        if ("ios".equals(value)) return "iPhone";
        if ("android".equals(value)) return "Android";
        return "Устройство";
    }
}
