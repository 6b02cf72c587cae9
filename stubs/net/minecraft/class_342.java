// Stand-in for Minecraft's TextFieldWidget (class_342): text with max length, placeholder and changed listener; typing appends.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            onChanged();
        }
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        onChanged();
    }

    public String method_1882() { return text; }
    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }
    public void method_1863(Consumer<String> listener) { this.changedListener = listener; }

    /** write: appends at the end (the stand-in keeps the cursor at the end). */
    public void method_1867(String s) {
        String t = text + s;
        method_1852(t.length() > maxLength ? t.substring(0, maxLength) : t);
    }

    private void onChanged() { if (changedListener != null) changedListener.accept(text); }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!field_22763 || chr < ' ' || chr == '§' || chr == 127) return false;
        method_1867(String.valueOf(chr));
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 259 && field_22763 && !text.isEmpty()) {
            method_1852(text.substring(0, text.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        String shown = text.isEmpty() && placeholder != null ? placeholder.getString() : text;
        ctx.method_25303(null, shown, method_46426() + 4, method_46427() + (field_22759 - 8) / 2, -1);
    }
}
