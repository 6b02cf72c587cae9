// Stand-in for Minecraft's DefaultedList (class_2371): a plain list.
package net.minecraft;

import java.util.ArrayList;

/**
 * This list can grow and accepts null, unlike the game's DefaultedList, which rejects null
 * elements.
 */
public class class_2371<E> extends ArrayList<E> {
    public class_2371() {}
}
