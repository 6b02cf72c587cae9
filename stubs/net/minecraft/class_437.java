// Stand-in for Minecraft's Screen (class_437): title, size, widget children, init/close/key handling; no real rendering.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public abstract class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789, field_22790;
    private final List<class_339> children = new ArrayList<>();

    protected class_437(class_2561 title) { this.field_22785 = title; }

    /** init(client, width, height): sets the fields, clears the children, runs init, then Fabric's AFTER_INIT. */
    public void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        ScreenEvents.resetFor(this);
        children.clear();
        method_25426();
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
    }

    protected void method_25426() {}

    protected void method_41843() {
        children.clear();
        method_25426();
    }

    protected <T extends class_339> T method_37063(T child) {
        children.add(child);
        return child;
    }

    public List<class_339> method_25396() { return children; }
    public class_2561 method_25440() { return field_22785; }

    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        for (class_339 w : new ArrayList<>(children)) w.method_25394(ctx, mouseX, mouseY, delta);
    }

    /** Stand-in only: one frame (render, then Fabric's afterRender listeners of this screen). */
    public void render(class_332 ctx, int mouseX, int mouseY) {
        method_25394(ctx, mouseX, mouseY, 0f);
        ScreenEvents.afterRender(this).invoker().afterRender(this, ctx, mouseX, mouseY, 0f);
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) { return false; }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape closes without asking method_25421, and other keys do no focus navigation, unlike
        // the game's Screen.
        if (keyCode != 256) return false;
        method_25419();
        return true;
    }

    public boolean method_25421() { return true; }
    public void method_25432() {}

    public void method_25419() { if (field_22787 != null) field_22787.method_1507(null); }
}
