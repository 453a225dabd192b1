package text;

/**
 * Cuts a value out of a server reply read as plain text (the XML activation and help-link
 * replies).
 */
public final class TextExtractor {

    private TextExtractor() {
    }

    /**
     * The text between the first {@code start} and the next {@code end} after it, or null when the
     * source is null or either marker is missing.
     */
    public static String extractBetween(String source, String start, String end) {
        if (source == null) {
            return null;
        }
        int from = source.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        int to = source.indexOf(end, from);
        if (to < 0) {
            return null;
        }
        return source.substring(from, to);
    }
}
