// Stand-in for Minecraft's BlockEntityRenderDispatcher: the renderer of each block-entity type, each drawing a model
// through its sprite of the block-entity atlas.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SpriteCoordinateExpander;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

public class BlockEntityRenderDispatcher {
    private final BlockEntityRenderer<BlockEntity, Object> modelRenderer =
            new ModelRenderer(part(new ModelPart.Cube(2, 0, 2, 14, 14, 14), Map.of()),
                    new TextureAtlasSprite(0.25F, 0.5F, 0, 0.25F), false);
    private final BlockEntityRenderer<BlockEntity, Object> chestRenderer =
            new ModelRenderer(chest(), new TextureAtlasSprite(0, 0.25F, 0, 0.25F), false);
    private final BlockEntityRenderer<BlockEntity, Object> beaconRenderer =
            new ModelRenderer(beacon(), new TextureAtlasSprite(0.5F, 0.75F, 0, 0.25F), true);

    public BlockEntityRenderer<BlockEntity, Object> getRenderer(BlockEntity blockEntity) {
        // Any other block entity gets the plain cube renderer, where Minecraft looks the renderer
        // up by block-entity type and gives null when none is registered.
        return blockEntity instanceof BeaconBlockEntity ? beaconRenderer
                : blockEntity instanceof ChestBlockEntity ? chestRenderer : modelRenderer;
    }

    private static ModelPart part(ModelPart.Cube cube, Map<String, ModelPart> children) {
        return new ModelPart(cube == null ? List.of() : List.of(cube), children);
    }

    // A base, and a lid hinged at the back holding the lock; the lid turns up by openness.
    private static ModelPart chest() {
        Map<String, ModelPart> lidChildren = new LinkedHashMap<>(), children = new LinkedHashMap<>();
        lidChildren.put("lock", part(new ModelPart.Cube(7, -2, 14, 9, 2, 15), Map.of()));
        ModelPart lid = part(new ModelPart.Cube(1, 0, 0, 15, 5, 14), lidChildren);
        lid.y = 9;
        lid.z = 1;
        children.put("bottom", part(new ModelPart.Cube(1, 0, 1, 15, 10, 15), Map.of()));
        children.put("lid", lid);
        return part(null, children);
    }

    // The base block and a beam to the build limit: an inner and an outer box per block, 768 boxes.
    private static ModelPart beacon() {
        List<ModelPart.Cube> cubes = new ArrayList<>();
        cubes.add(new ModelPart.Cube(0, 0, 0, 16, 16, 16));
        for (int y = 1; y <= 384; y++) {
            cubes.add(new ModelPart.Cube(6, y * 16, 6, 10, y * 16 + 16, 10));
            cubes.add(new ModelPart.Cube(5, y * 16, 5, 11, y * 16 + 16, 11));
        }
        return new ModelPart(cubes, Map.of());
    }

    private record ModelRenderer(ModelPart model, TextureAtlasSprite sprite, boolean offScreen)
            implements BlockEntityRenderer<BlockEntity, Object> {
        @Override
        public boolean shouldRenderOffScreen() {
            return offScreen;
        }

        @Override
        public void render(BlockEntity blockEntity, PoseStack poseStack, VertexConsumer buffer, int light,
                int overlay) {
            if (blockEntity instanceof ChestBlockEntity chest) {
                // The lid turns in step with openness, while Minecraft's chest renderer first
                // eases openness as 1 - (1 - openness)^3.
                model.getChild("lid").xRot = -(chest.getOpenness() * (float) Math.PI / 2);
            }
            model.render(poseStack, new SpriteCoordinateExpander(buffer, sprite), light, overlay, 0xFFFFFFFF);
        }
    }
}
