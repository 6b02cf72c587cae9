// Stand-in for Minecraft's SoundManager (class_1144): records what was played as "<sound id>@<pitch>".
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_1144 {
    /** Stand-in only. */
    public final List<String> played = new CopyOnWriteArrayList<>();

    /**
     * Only records the id and pitch; nothing is played, unlike the real sound manager.
     */
    public void method_4873(class_1113 sound) { played.add(sound.method_4775() + "@" + sound.method_4782()); }
}
