package dev.renvivex;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Asked every time you start Auto Flip: how much it may put into one order. The box opens
 * on the last used amount. The item, what to pay and the timing are never asked: Auto Flip
 * works those out itself.
 */
public final class AutoFlipBudgetScreen extends class_437 {

    private final class_437 parent;
    private class_342 box;
    private String error = "";

    public AutoFlipBudgetScreen(class_437 parent) {
        super(class_2561.method_43470("Auto Flip — budget"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int cx = this.field_22789 / 2;
        int y = this.field_22790 / 2 - 20;

        box = new class_342(this.field_22793, cx - 100, y, 200, 20, class_2561.method_43470("budget"));
        box.method_1880(20);
        // Prefill with the last Auto Flip budget, else the flip budget.
        Config c = Config.INSTANCE;
        // A zero or negative value in both leaves the box empty, so the placeholder shows.
        double start = c.autoFlipBudget > 0 ? c.autoFlipBudget : c.flipBudget;
        box.method_1852(start > 0 ? Money.fmt(start) : "");
        box.method_47404(class_2561.method_43470("§8e.g. 500k or 2m"));
        // Any edit clears the last error message.
        box.method_1863(t -> error = "");
        this.method_37063(box);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("§aStart Auto Flip"), b -> go())
                .method_46434(cx - 100, y + 30, 200, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> method_25419())
                .method_46434(cx - 50, this.field_22790 - 26, 100, 20).method_46431());
    }

    private void go() {
        String t = box.method_1882().trim();
        double v;
        // A leading "$" is added when missing. Any parse failure becomes -1, which the check below
        // rejects.
        try { v = Money.parse(t.startsWith("$") ? t : "$" + t); } catch (Exception e) { v = -1; }
        // Written negated so NaN is rejected too. Amounts under 1,000 are refused.
        if (!(v >= 1_000)) {
            error = "§cType an amount, e.g. 500k or 2m";
            return;
        }
        Config.INSTANCE.autoFlipBudget = v;   // also remembered as the next prefill
        Config.save();
        // The screen is closed before Auto Flip begins, so it starts with no screen open.
        if (this.field_22787 != null) this.field_22787.method_1507(null);
        AutoFlip.begin();
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float partialTick) {
        super.method_25394(ctx, mouseX, mouseY, partialTick);
        int cx = this.field_22789 / 2;
        int y = this.field_22790 / 2 - 20;
        ctx.method_25300(this.field_22793,
                "§bAuto Flip§r — how much may it put into one order?", cx, y - 34, -1);
        ctx.method_25300(this.field_22793,
                "§7Everything else (items, prices, timing) it works out itself. It asks every time you start it.",
                cx, y - 20, -1);
        if (!error.isEmpty()) ctx.method_25300(this.field_22793, error, cx, y + 58, -1);
    }

    @Override
    public void method_25419() {
        // Cancel returns to the parent without saving or starting anything.
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }
}
