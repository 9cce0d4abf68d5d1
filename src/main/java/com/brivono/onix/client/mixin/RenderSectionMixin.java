/*
 * Hooks two points on a render section: the upload of its buffers and the swap of its mesh. The
 * redirect replaces only the first addAllocation call in addSectionBuffersToUberBuffer (ordinal 0,
 * the vertex allocation). That call's byte source goes through
 * TerrainMultidraw.transcodeForUpload, while the id and writer are passed on unchanged and
 * addAllocation's boolean is returned as is. At the head of setSectionMesh, before the new mesh is
 * stored, shared state in CullingState, TerrainShape, TerrainTable and TerrainMultidraw is updated
 * so each of them sees the change.
 */
package com.brivono.onix.client.mixin;

import com.brivono.onix.client.CullingState;
import com.brivono.onix.client.terrain.OnixHooks;
import com.brivono.onix.client.terrain.TerrainMultidraw;
import com.brivono.onix.client.terrain.TerrainShape;
import com.brivono.onix.client.terrain.TerrainTable;
import com.mojang.blaze3d.vertex.UberGpuBuffer;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Terrain upload path: vertex allocations are transcoded by
 * {@link TerrainMultidraw} before upload; index allocations stay vanilla.
 *
 * <p>Also reacts to mesh swaps by marking block-entity sections stale and
 * notifying the terrain table.
 */
@Mixin(value = SectionRenderDispatcher.RenderSection.class, remap = false)
public abstract class RenderSectionMixin implements OnixHooks.Upload {

    @Redirect(
            method = "addSectionBuffersToUberBuffer",
            at =
                    @At(
                            value = "INVOKE",
                            target =
                                    "Lcom/mojang/blaze3d/vertex/UberGpuBuffer;addAllocation(Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/UberGpuBuffer$UploadCallback;Ljava/nio/ByteBuffer;)Z",
                            ordinal = 0),
            require = 0)
    private boolean onix$transcodeVertexUpload(
            UberGpuBuffer buffer, Object id, UberGpuBuffer.UploadCallback writer, ByteBuffer source,
            ChunkSectionLayer layer, CompiledSectionMesh mesh, ByteBuffer transformed, ByteBuffer index) {
        // The parameters after source are the enclosing method's own arguments, captured by the
        // redirect. Only layer is used, and it selects how the source is transcoded.
        return buffer.addAllocation(id, writer, TerrainMultidraw.transcodeForUpload(layer, source));
    }

    @Inject(method = "setSectionMesh", at = @At("HEAD"), require = 0)
    private void onyx$meshSwapped(
            SectionMesh newMesh, CallbackInfoReturnable<SectionMesh> cir) {
        // The block-entity section list is flagged so the selection held before this mesh change
        // is not reused.
        CullingState.beSectionsStale = true;
        TerrainShape.meshSwaps.increment();
        // The cast through Object is needed because the mixin class is not statically a
        // RenderSection. The render origin's block coordinates identify the section for the
        // terrain-table notification.
        BlockPos origin = ((SectionRenderDispatcher.RenderSection) (Object) this).getRenderOrigin();
        TerrainTable.onMeshSwap(origin.getX(), origin.getY(), origin.getZ());
        // A mesh swap bumps the submission epoch.
        TerrainMultidraw.submissionEpoch++;
    }
}
