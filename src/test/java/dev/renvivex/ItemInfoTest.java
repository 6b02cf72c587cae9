/*
 * Checks how ItemInfo builds an item's price-book key: the namespace is added, count and lore are
 * ignored, and enchantments, wear, custom name and map id are folded in.
 */
package dev.renvivex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.class_1799;
import org.junit.jupiter.api.Test;

class ItemInfoTest {
    @Test
    void keyOfPlainStackIgnoresCountAndLore() {
        class_1799 st = new class_1799("diamond", 64).lore("§7Price: $5", "Seller: x");
        assertEquals("minecraft:diamond", ItemInfo.key(st));
        assertEquals(List.of("§7Price: $5", "Seller: x"), ItemInfo.lore(st));
        assertEquals("minecraft:air", ItemInfo.key(class_1799.field_8037));
    }

    @Test
    void keyOfGearSortsEnchantsAndBucketsWear() {
        class_1799 sword = new class_1799("diamond_sword", 1).enchant("unbreaking", 3).enchant("sharpness", 5).damage(100, 1561);
        // Enchantments come out sorted by name whatever order they were added in; 100 damage of
        // 1,561 gives dur3, 1,500 gives dur0, and an undamaged sword gets no wear tag.
        assertEquals("minecraft:diamond_sword{sharpness=5,unbreaking=3}[dur3]", ItemInfo.key(sword));
        assertEquals("minecraft:diamond_sword[dur0]", ItemInfo.key(new class_1799("diamond_sword", 1).damage(1500, 1561)));
        assertEquals("minecraft:diamond_sword", ItemInfo.key(new class_1799("diamond_sword", 1).damage(0, 1561)));
        assertEquals("minecraft:enchanted_book{mending=1}", ItemInfo.key(new class_1799("enchanted_book", 1).enchant("mending", 1)));
    }

    @Test
    void keyCarriesCleanedCustomNameAndMapId() {
        class_1799 named = new class_1799("diamond_pickaxe", 1).name("§6My [Best] {Pick}#1|x");
        // The key's name part drops the § code and the characters [ ] { } # |, while name() keeps
        // the raw text.
        assertEquals("minecraft:diamond_pickaxe[name=My Best Pick1x]", ItemInfo.key(named));
        assertEquals("§6My [Best] {Pick}#1|x", ItemInfo.name(named));
        assertEquals("minecraft:filled_map[map=7]", ItemInfo.key(new class_1799("filled_map", 1).mapId(7)));
        // Without a custom name, searchName builds a capitalised name from the id; with one, it
        // keeps the punctuation but drops the § code.
        assertEquals("Diamond Block", ItemInfo.searchName(new class_1799("diamond_block", 3)));
        assertEquals("My [Best] {Pick}#1|x", ItemInfo.searchName(named));
    }
}
