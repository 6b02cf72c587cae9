// Stand-in for Minecraft's PlayerEntity (class_1657), flattened with LivingEntity: inventory and screen handlers.
package net.minecraft;

public class class_1657 {
    private final class_1661 inventory = new class_1661();
    public final class_1723 field_7498 = new class_1723(inventory);
    public class_1703 field_7512 = field_7498;

    public class_1661 method_31548() { return inventory; }
    public class_1799 method_6047() { return inventory.method_7391(); }
    public void method_7346() { field_7512 = field_7498; }
}
