/*
 * Drives the home screen by pressing buttons by their label, then checks where each press lands,
 * what Config holds and what was written to the config file. setUp opens the scalper screen and
 * presses its menu button, so every test starts on the home screen with a fresh Config. buttons()
 * and press() search the current screen's child widgets, so they always act on whichever screen
 * the last press opened.
 */
package dev.renvivex;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_4185;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HomeScreenTest {
    class_310 mc;

    @BeforeEach
    void setUp() {
        mc = class_310.reset();
        Config.INSTANCE = new Config();
        mc.method_1507(new ScalperScreen());
        press("RenviVex menu");
    }

    static String plain(class_4185 b) {
        // Labels are compared without § formatting codes, so a coloured or marked button still
        // matches its plain text.
        return b.method_25369().getString().replaceAll("§.", "");
    }

    /**
     * Several buttons can share a label, as the style rows do, so all matches are returned in
     * child order.
     */
    List<class_4185> buttons(String label) {
        return mc.field_1755.method_25396().stream().filter(w -> w instanceof class_4185)
                .map(w -> (class_4185) w).filter(b -> plain(b).equals(label)).toList();
    }

    void press(String label) {
        List<class_4185> b = buttons(label);
        assertFalse(b.isEmpty(), "no button " + label);
        b.get(0).method_25306();
    }

    @Test
    void menuButtonOpensHomeAndItsScreensReturnToIt() {
        assertInstanceOf(HomeScreen.class, mc.field_1755);
        press("Activity");
        assertInstanceOf(ActivityScreen.class, mc.field_1755);
        press("Back");
        assertInstanceOf(HomeScreen.class, mc.field_1755);
        press("Start Auto Flip");
        assertInstanceOf(AutoFlipBudgetScreen.class, mc.field_1755);
        press("Cancel");
        press("Back");
        assertInstanceOf(ScalperScreen.class, mc.field_1755);
    }

    @Test
    void movedSliderChangesConfigAndSavesIt() throws Exception {
        press("Loss limit");
        SettingsUi.ValueSlider s = mc.field_1755.method_25396().stream()
                .filter(w -> w instanceof SettingsUi.ValueSlider v && v.s.label().startsWith("Loss limit"))
                .map(w -> (SettingsUi.ValueSlider) w).findFirst().orElseThrow();
        // Moving the slider to its low end sets the limit to 100,000, and the reread file shows
        // the change was saved at once.
        s.method_25347(0.0);
        assertEquals(100_000, Config.INSTANCE.dailyLossLimit, 1e-6);
        assertEquals(100_000, JsonParser.parseString(Files.readString(PtFiles.config())).getAsJsonObject()
                .get("dailyLossLimit").getAsDouble(), 1e-6);
        assertTrue(s.method_25369().getString().startsWith("Loss limit (12h): $"));
    }

    @Test
    void toggleFlipsTheSettingAndSavesIt() throws Exception {
        press("Tips");
        // The label holds the current state, so pressing "ON" turns the setting off and rebuilds
        // the button as "OFF".
        press("Deal sounds: ON");
        assertFalse(Config.INSTANCE.dealSounds);
        assertFalse(JsonParser.parseString(Files.readString(PtFiles.config())).getAsJsonObject()
                .get("dealSounds").getAsBoolean());
        assertEquals(1, buttons("Deal sounds: OFF").size());
    }

    @Test
    void styleButtonsSetThePresetAndMarkIt() {
        press("Styles");
        // The chosen preset in each row carries §n, and Balanced starts marked in the Order Flip
        // row.
        assertTrue(buttons("Balanced").get(1).method_25369().getString().contains("§n"));
        // Rows: AH Scalp, Order Flip, Craft Trader, then all modes.
        buttons("Bold").get(1).method_25306();
        assertEquals(Styles.Style.BOLD, Styles.current(Modes.Mode.ORDER_FLIP));
        // Bold in the Order Flip row sets the flip minimum margin to 0.08, while the AH Scalp
        // row's Bold stays unmarked.
        assertEquals(0.08, Config.INSTANCE.flipMinMargin, 1e-9);
        assertTrue(buttons("Bold").get(1).method_25369().getString().contains("§n"));
        assertFalse(buttons("Bold").get(0).method_25369().getString().contains("§n"));

        // The fourth row applies one preset to every mode that has styles.
        buttons("Careful").get(3).method_25306();
        for (Modes.Mode m : Modes.Mode.values())
            if (Styles.has(m)) assertEquals(Styles.Style.CAREFUL, Styles.current(m));
        assertTrue(buttons("Careful").get(3).method_25369().getString().contains("§n"));
    }

    @Test
    void keyButtonShowsTheBindAndClearUnbindsIt() {
        class_304 k = new class_304("key.renvivex.orderflip", class_3675.class_307.field_1668, 75, "RenviVex");
        // Only the order-flip key field is set, so the keys screen shows a single "Order Flip: "
        // row.
        RenviVex.orderFlipKey = k;
        RenviVex.richSellerKey = null;
        RenviVex.boardKey = null;
        RenviVex.stopAllKey = null;
        press("Keys");
        List<class_4185> key = mc.field_1755.method_25396().stream().filter(w -> w instanceof class_4185)
                .map(w -> (class_4185) w).filter(b -> plain(b).startsWith("Order Flip: ")).toList();
        assertEquals(1, key.size());
        assertFalse(plain(key.get(0)).contains("not set"));
        // Pressing it arms the capture (real GLFW; with no game window no key reads as down).
        key.get(0).method_25306();
        assertTrue(plain(key.get(0)).contains("press a key"));
        // The capture flag is checked after a render, not straight after the click.
        mc.render();
        assertTrue(SettingsUi.capturing());
        press("Clear");
        assertFalse(SettingsUi.capturing());
        assertEquals(class_3675.field_16237, KeyBindingHelper.getBoundKeyOf(k));
        assertEquals(1, buttons("Order Flip: not set").size());
    }

    @Test
    void debugExportAnswersLockedAndHealthLinesShow() {
        press("Health");
        press("Debug export");
        // This context collects drawn text in its drawn list, so the screen's text can be read
        // without a window.
        net.minecraft.class_332 ctx = new net.minecraft.class_332();
        mc.field_1755.render(ctx, 0, 0);
        String drawn = String.join("\n", ctx.drawn);
        assertTrue(drawn.contains("Debug export needs an active SMPT+ key"), drawn);
        assertTrue(drawn.contains("rules: "), drawn);
    }
}
