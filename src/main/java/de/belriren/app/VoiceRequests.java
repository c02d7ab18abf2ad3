package de.belriren.app;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VoiceRequests {
    private static final String ACTION = "(?:öffne|oeffne|zeig(?:e)?|schreib(?:e)?|notiere|merke|packe|füge"
            + "|fuege|setze|plane|trag(?:e)?|lies|starte|spiele|pausiere|stoppe|hake|markiere)";
    /**
     * Splits only where the next word is an action verb, and the lookahead keeps that verb.
     * "notiere Milch und dann öffne notfallkoffer" gives two parts. A leading wake word is not
     * split off, so that normalize removes it.
     */
    private static final Pattern BOUNDARY = Pattern.compile("(?<!^(?:hey )?belriren)(?:\\s*[,;.!?]\\s*|\\s+und\\s+(?:dann\\s+)?|\\s+dann\\s+)"
            + "(?:(?:und|dann|danach|bitte)\\s+)*(?=" + ACTION + "\\b)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern APPOINTMENT = Pattern.compile(
            "^(heute|morgen) um ([\\p{L}]+|\\d{1,2}(?::\\d{2})?)(?: uhr)? hab(?:e)? ich (.+)$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final String[] HOURS = {
            "null", "eins", "zwei", "drei", "vier", "fünf", "sechs", "sieben", "acht", "neun", "zehn",
            "elf", "zwölf", "dreizehn", "vierzehn", "fünfzehn", "sechzehn", "siebzehn", "achtzehn",
            "neunzehn", "zwanzig", "einundzwanzig", "zweiundzwanzig", "dreiundzwanzig"};
    static String[] split(String text) {
        // Gives at most six parts, and the last one keeps the rest.
        return BOUNDARY.split(text, 6);
    }
    /**
     * Each step is anchored at ^ and sees the previous output. "Hey Belriren, zeig mir bitte
     * notfallkoffer" ends as "öffne notfallkoffer".
     */
    static String normalize(String text, boolean appointments) {
        text = text.trim()
                .replaceFirst("(?iu)^(?:hey )?belriren[, ]+", "")
                .replaceFirst("(?iu)^(?:kannst du(?: bitte)?|bitte|danach|dann)\\s+", "")
                .replaceFirst("(?iu)^(zeig(?:e)?|öffne|oeffne)\\s+(?:mir\\s+)?(?:danach|bitte)\\s+", "$1 ")
                .replaceFirst("(?iu)^zeig\\s+", "zeige ").replaceFirst("(?iu)^schreib\\s+", "schreibe ")
                .replaceFirst("(?iu)^schreibe\\s+(.+?)\\s+(?:auf|in)\\s+(?:die|meine)\\s+einkaufsliste[.!?]*$",
                        "setze $1 auf meine einkaufsliste")
                .replaceFirst("(?iu)^(?:zeig(?:e)?|öffne|oeffne)\\s+(?:mir\\s+)?(?:meinen\\s+|den\\s+)?notfallkoffer[.!?]*$",
                        "öffne notfallkoffer");
        if (!appointments) return text;
        Matcher matcher = APPOINTMENT.matcher(text);
        if (!matcher.matches()) return text;
        // Spoken hour words are turned into digits
        String hour = matcher.group(2).toLowerCase(Locale.GERMAN);
        if (hour.equals("ein")) hour = "eins";
        for (int i = 0; i < HOURS.length; i++) if (HOURS[i].equals(hour)) { hour = Integer.toString(i); break; }
        // An unknown hour word leaves the text unchanged. Digit hours are not range-checked.
        if (!hour.matches("\\d{1,2}(?::\\d{2})?")) return text;
        // "morgen um acht habe ich Zahnarzt" becomes "plane morgen um 8 Zahnarzt".
        return "plane " + matcher.group(1) + " um " + hour + " " + matcher.group(3);
    }
}
