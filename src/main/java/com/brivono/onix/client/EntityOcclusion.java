package com.brivono.onix.client;

import com.brivono.onix.Onix;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.phys.AABB;

/**
 * Decides per entity whether occlusion hides it. Verdicts are cached per entity id until
 * worldVersion or the entity's block position changes.
 */
public final class EntityOcclusion {
	/**
	 * Only the first failure is logged; later failures are silent.
	 */
	private static boolean warnedError;

	/**
	 * Should the entity be hidden? Any error is logged once and the entity renders normally.
	 */
	public static boolean shouldCull(Entity e, Frustum frustum, double camX, double camY, double camZ) {
		try {
			return shouldCullInner(e, camX, camY, camZ);
		} catch (Throwable t) {
			if (!warnedError) {
				warnedError = true;
				Onix.LOGGER.warn(
						"Onix: entity culling hit an unexpected error (mod conflict?) — affected entities render vanilla",
						t);
			}
			// On error the entity renders, so a fault never hides something.
			return false;
		}
	}

	private static boolean shouldCullInner(Entity e, double camX, double camY, double camZ) {
		if (!CullingState.frameReady)
			return false;
		// Counts calls that passed the frameReady gate, before any other check.
		CullingState.winEntEntered++;
		if (!CullingState.entityHookFired) {
			CullingState.entityHookFired = true;
		}
		if (CullingState.probeSkipThisFrame)
			return false;
		/* Per-frame gate: config and shader state are re-read live. */
		if (!OnixConfig.entityOcclusion || !CullingState.occlusionActive)
			return false;

		if (OnixCoreApi.suppressCulling())
			return false;
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null)
			return false;

		/* Glowing or named entities stay visible. */
		if (e.isCurrentlyGlowing() || e.hasCustomName())
			return false;

		/* Players are never culled. */
		if (e instanceof Player)
			return false;

		/* Leash knots are never culled. */
		if (e instanceof LeashFenceKnotEntity)
			return false;

		/* Entity types excluded from culling. */
		if (e instanceof FishingHook
				|| e instanceof LightningBolt
				|| e instanceof EnderDragon
				|| e instanceof EndCrystal
				|| e instanceof Display)
			return false;

		/* Guardians with an active attack target stay visible. */
		if (e instanceof Guardian g && g.hasActiveAttackTarget())
			return false;

		/* Leashed entities stay visible while their lead has a holder. */
		if (e instanceof Leashable lead && lead.getLeashHolder() != null)
			return false;

		/* Never cull the camera entity. */
		if (e == mc.getCameraEntity())
			return false;

		/* A vehicle carrying a player, named or glowing passenger stays visible. */
		if (e.isVehicle() && hasProtectedPassenger(e))
			return false;

		/* Distance gate: only entities between minDist and maxDist are tested. */
		double dSq = e.distanceToSqr(camX, camY, camZ);
		// Squared distances against squared limits, so no square root is needed.
		if (dSq < OnixConfig.minDistSq)
			return false;
		if (dSq > OnixConfig.maxDistSq)
			return false;

		/* Blacklist — match on the entity type id. */
		if (!OnixConfig.entityBlacklist.isEmpty()) {
			Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
			// An unregistered type yields no id and is never blacklisted.
			if (id != null && OnixConfig.entityBlacklist.contains(id.toString()))
				return false;
		}

		// Counted before the caches, so cache hits also count as tested.
		CullingState.entitiesTested++;
		// Absent keys read as 0 and worldVersion starts at 1, so an entity with no entry never
		// matches either cache.
		long eid = e.getId();
		/* Block position of the entity, packed as a long. */
		long entPosKey = BlockPos.asLong(
				Mth.floor(e.getX()), Mth.floor(e.getY()), Mth.floor(e.getZ()));

		/* Hidden-result cache: reuse a hidden verdict while neither worldVersion nor the entity's
		 * block position has changed. */
		if (OnixConfig.hiddenResultCaching
				&& CullingState.HIDDEN_ENTITY_VERSION.get(eid) == CullingState.worldVersion
				&& CullingState.HIDDEN_ENTITY_POS.get(eid) == entPosKey) {
			CullingState.hiddenCacheHits++;
			CullingState.entitiesCulled++;
			return true;
		}
		/* Visible-result cache: same contract as the hidden-result cache above, for a visible
		 * verdict. */
		if (OnixConfig.hiddenResultCaching
				&& CullingState.VISIBLE_ENTITY_VERSION.get(eid) == CullingState.worldVersion
				&& CullingState.VISIBLE_ENTITY_POS.get(eid) == entPosKey) {
			// The visible cache is gated by the same hiddenResultCaching flag.
			CullingState.visibleCacheHits++;
			return false;
		}
		/* Inflate the box by boxMargin + 0.5; at least 1.0 block when result caching is on. */
		double inflate = OnixConfig.boxMargin + 0.5;
		if (OnixConfig.hiddenResultCaching) {
			// Example: boxMargin 0.25 gives 0.75, raised to 1.0; boxMargin 1.0 gives 1.5, kept.
			inflate = Math.max(inflate, 1.0);
		}

		AABB bb = e.getBoundingBox();
		boolean cull = Raycaster.occludedWithinBudget(
				level,
				bb.minX - inflate, bb.minY - inflate, bb.minZ - inflate,
				bb.maxX + inflate, bb.maxY + inflate, bb.maxZ + inflate);
		if (cull) {
			CullingState.entitiesCulled++;
			if (OnixConfig.hiddenResultCaching) {
				// The opposite verdict is removed below whether or not caching is on, so an entity
				// never sits in both caches.
				CullingState.HIDDEN_ENTITY_VERSION.put(eid, CullingState.worldVersion);
				CullingState.HIDDEN_ENTITY_POS.put(eid, entPosKey);
			}
			CullingState.VISIBLE_ENTITY_VERSION.remove(eid);
			CullingState.VISIBLE_ENTITY_POS.remove(eid);
		} else {
			CullingState.HIDDEN_ENTITY_VERSION.remove(eid);
			CullingState.HIDDEN_ENTITY_POS.remove(eid);
			/* Cache the visible verdict unless it came from a budget skip. */
			if (OnixConfig.hiddenResultCaching && !Raycaster.lastVerdictWasBudgetSkip) {
				// A budget-skipped test did not prove visibility; caching it would block a real
				// test until the version changes.
				CullingState.VISIBLE_ENTITY_VERSION.put(eid, CullingState.worldVersion);
				CullingState.VISIBLE_ENTITY_POS.put(eid, entPosKey);
			}
		}
		return cull;
	}

	private static boolean hasProtectedPassenger(Entity e) {
		// Nested passengers count too, so a player riding a passenger protects the whole stack.
		for (Entity passenger : e.getIndirectPassengers()) {
			if (passenger instanceof Player || passenger.hasCustomName() || passenger.isCurrentlyGlowing())
				return true;
		}
		return false;
	}

	private EntityOcclusion() {
	}
}
