/*
 * Injects at the head of the container screen's slot-click method and passes every click to
 * Capture before the game handles it; the callback is never cancelled, so the click still runs.
 */
package dev.renvivex.mixin;

import dev.renvivex.Capture;

import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_465;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** HandledScreen.onMouseClick: every slot click in a container screen goes to Capture first. */
@Mixin(class_465.class)
public abstract class HandledScreenMixin {
    @Inject(method = "method_2383", at = @At("HEAD"))
    private void renvivex$onMouseClick(class_1735 slot, int slotId, int button, class_1713 type, CallbackInfo ci) {
        Capture.onSlotClick((class_465<?>) (Object) this, slot, slotId, button, type);
    }
}
