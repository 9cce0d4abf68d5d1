// Stand-in for Minecraft's GameRenderer: renders the level from the camera, then the GUI; owns the post-effect slot.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private Identifier postEffectId;
    private GuiGraphicsExtractor lastGui = new GuiGraphicsExtractor();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        Entity cameraEntity = minecraft.getCameraEntity();
        if (renderLevel && minecraft.level != null && cameraEntity != null) {
            mainCamera.setup(cameraEntity);
            minecraft.levelRenderer.render(deltaTracker, mainCamera);
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        minecraft.gui.extractRenderState(graphics);
        lastGui = graphics;
    }

    /** The GUI drawn by the last frame. */
    public GuiGraphicsExtractor lastGui() {
        return lastGui;
    }

    /** Takes the post effect of the camera entity; none of the session's entity types has one, so the slot clears. */
    public void checkEntityPostEffect(Entity entity) {
        postEffectId = null;
    }

    public void clearPostEffect() {
        postEffectId = null;
    }

    public Identifier currentPostEffect() {
        return postEffectId;
    }
}
