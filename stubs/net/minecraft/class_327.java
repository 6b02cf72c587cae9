// Stand-in for Minecraft's TextRenderer (class_327): 6 px per visible character, § codes take no width.
package net.minecraft;

public class class_327 {
    public int method_1727(String text) {
        if (text == null) return 0;
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§' && i + 1 < text.length()) i++;
            else n++;
        }
        return n * 6;
    }

    /** trimToWidth: the longest prefix that fits. */
    public String method_27523(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§' && i + 1 < text.length()) { i++; continue; }
            if (w + 6 > maxWidth) return text.substring(0, i);
            w += 6;
        }
        return text;
    }
}
