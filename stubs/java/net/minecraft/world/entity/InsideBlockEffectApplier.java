// Stand-in for Minecraft's InsideBlockEffectApplier: the effects of the blocks an entity stands in, gathered step
// by step and then applied in order.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public interface InsideBlockEffectApplier {
    void apply(Consumer<Entity> effect);

    class StepBasedCollector implements InsideBlockEffectApplier {
        /** Effects applied, step lists copied and how many of those were empty, since the last reset. */
        public static int applied, copied, copiedEmpty;
        private final List<Consumer<Entity>> stepEffects = new ArrayList<>();
        private final List<Consumer<Entity>> finalEffects = new ArrayList<>() {
            @Override
            public boolean addAll(java.util.Collection<? extends Consumer<Entity>> step) {
                copied++;
                if (step.isEmpty()) copiedEmpty++;
                return super.addAll(step);
            }
        };

        public static void resetStats() {
            applied = copied = copiedEmpty = 0;
        }

        @Override
        public void apply(Consumer<Entity> effect) {
            stepEffects.add(effect);
        }

        /** Ends a step: its effects are copied to the end of the effects to apply. */
        public void advanceStep() {
            finalEffects.addAll(stepEffects);
            stepEffects.clear();
        }

        public void applyAndClear(Entity entity) {
            advanceStep();
            for (Consumer<Entity> effect : finalEffects) {
                effect.accept(entity);
                applied++;
            }
            finalEffects.clear();
        }
    }
}
