// Stand-in for Minecraft's ServerInfo (class_642): a server entry, its name and address.
package net.minecraft;

public class class_642 {
    /** ServerType; a host builds its entries as OTHER (field_45611). */
    public enum class_8678 { field_45611 }

    public String field_3752;
    public String field_3761;

    /**
     * The type argument is ignored here; the real entry stores it.
     */
    public class_642(String name, String address, class_8678 type) {
        field_3752 = name;
        field_3761 = address;
    }
}
