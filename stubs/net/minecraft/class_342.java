// Stand-in for Minecraft's TextFieldWidget (class_342): text with max length, placeholder and changed listener.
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

    /**
     * No text predicate is checked here, unlike the game's text field, which drops text that its
     * predicate rejects.
     */
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        onChanged();
    }

    public String method_1882() { return text; }
    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }
    public void method_1863(Consumer<String> listener) { this.changedListener = listener; }

    private void onChanged() { if (changedListener != null) changedListener.accept(text); }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        String shown = text.isEmpty() && placeholder != null ? placeholder.getString() : text;
        ctx.method_25303(null, shown, method_46426() + 4, method_46427() + (field_22759 - 8) / 2, -1);
    }
}
