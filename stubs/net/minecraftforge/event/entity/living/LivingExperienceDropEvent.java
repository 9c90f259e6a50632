// Stand-in for Forge's LivingExperienceDropEvent: experience dropped on death, settable.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingExperienceDropEvent extends LivingEvent {
    private int droppedExperience;

    /**
     * Unlike Forge's, this takes no attacking player, and the set amount has no getter here.
     */
    public LivingExperienceDropEvent(LivingEntity entity, int originalExperience) {
        super(entity);
        this.droppedExperience = originalExperience;
    }

    public void setDroppedExperience(int droppedExperience) { this.droppedExperience = droppedExperience; }
}
