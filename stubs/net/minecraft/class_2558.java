// Stand-in for Minecraft's ClickEvent (class_2558), 1.21.5+ shape: an interface with one record per action.
// class_10608 = OpenUrl(URI) (its real accessor name is unknown here: uri()), class_10609 = RunCommand(String comp_3506).
package net.minecraft;

import java.net.URI;

public interface class_2558 {
    record class_10608(URI uri) implements class_2558 {}
    record class_10609(String comp_3506) implements class_2558 {}
}
