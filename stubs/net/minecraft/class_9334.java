// Stand-in for Minecraft's DataComponentTypes (class_9334): the item components the mod reads.
package net.minecraft;

/**
 * Only these eight component types exist here, each a bare named key, while Minecraft's carry
 * codecs.
 */
public final class class_9334 {
    public static final class_9331<Integer> field_50071 = new class_9331<>("minecraft:max_stack_size");
    public static final class_9331<Integer> field_50072 = new class_9331<>("minecraft:max_damage");
    public static final class_9331<Integer> field_49629 = new class_9331<>("minecraft:damage");
    public static final class_9331<class_2561> field_49631 = new class_9331<>("minecraft:custom_name");
    public static final class_9331<class_9290> field_49632 = new class_9331<>("minecraft:lore");
    public static final class_9331<class_9304> field_49633 = new class_9331<>("minecraft:enchantments");
    public static final class_9331<class_9304> field_49643 = new class_9331<>("minecraft:stored_enchantments");
    public static final class_9331<class_9209> field_49646 = new class_9331<>("minecraft:map_id");

    private class_9334() {}
}
