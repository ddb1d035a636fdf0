// Stand-in for the Bukkit API, which no registry here serves: colour codes in chat text.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

public final class ChatColor {
    private ChatColor() {
    }

    /** Turns altColorChar followed by a colour or format code (0-9, a-f, k-o, r, x) into the section sign. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-orx])", Pattern.CASE_INSENSITIVE)
                .matcher(textToTranslate)
                .replaceAll(m -> "\u00a7" + m.group(1).toLowerCase(Locale.ROOT));
    }
}
