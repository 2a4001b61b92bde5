/*
 * Escapes text for HTML: the five characters that could end a text node or a quoted attribute
 * value become entities, and every other character is kept as it is.
 */
package mx.raldaro.demo;

/**
 * HTML escaping for the plugin's own markup.
 */
final class Html {

    private Html() {
    }

    /** {@code text} safe inside an element or a double- or single-quoted attribute value. */
    static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }
}
