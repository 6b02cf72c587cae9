// Stand-in for Minecraft's LoreComponent (class_9290): the lore lines as Text.
package net.minecraft;

import java.util.List;

public record class_9290(List<class_2561> comp_2400) {
    public class_9290 { comp_2400 = List.copyOf(comp_2400); }
}
