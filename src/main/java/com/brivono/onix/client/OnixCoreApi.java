package com.brivono.onix.client;

import com.brivono.onix.Onix;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * The small integration surface Onix exposes for companion mods.
 * <p>
 * An Onix-aware shader mod can use it to:
 * <ul>
 *   <li>lift the blanket shader auto-disable and take over the shader-safety job</li>
 *   <li>supply a predicate that is true while culling is unsafe (shadow
 *       passes), suppressing culling while it returns true</li>
 *   <li>report whether a shader pack is actually in use</li>
 * </ul>
 * A mod that never calls these methods gets the conservative auto-disable
 * path, unchanged. The API is static and null-safe.
 */
public final class OnixCoreApi {

	/**
	 * Volatile so a registration from any thread is seen by the render thread without locking.
	 */
	private static volatile BooleanSupplier cullingSuppressor;
	private static volatile String integrationOwner;

	private static volatile BooleanSupplier shaderPackQuery;


	private static volatile Identifier desiredPostEffect;

	private OnixCoreApi() {
	}

	/**
	 * Declares that a shader mod with an Onix-aware integration is present.
	 * Lifts the blanket shaderModAutoDisable (culling stays on except while
	 * {@code suppressCullingWhile} returns true — typically "a shadow pass
	 * is being rendered").
	 *
	 * @param owner                 the integrating mod's id, for logs
	 * @param suppressCullingWhile  predicate; true = render everything
	 *                              (shadow passes)
	 */
	public static void enableShaderIntegration(String owner,
			BooleanSupplier suppressCullingWhile) {
		// shaderIntegrationActive() keys off the suppressor alone, so passing a null predicate
		// leaves integration inactive. A later call replaces the earlier owner and predicate.
		integrationOwner = owner;
		cullingSuppressor = suppressCullingWhile;
		// Forces the shader check to be re-run now that an integration may lift the auto-disable.
		CullingState.resetShaderCheck();
		Onix.LOGGER.info("Onix: shader integration enabled by '{}' — blanket shader "
				+ "auto-disable lifted; culling now pauses only during shadow passes", owner);
	}

	/** Whether an integrating shader mod is present. */
	public static boolean shaderIntegrationActive() {
		return cullingSuppressor != null;
	}

	/** The integrating mod's id, or null. */
	public static String integrationOwner() {
		return integrationOwner;
	}

	/** Should culling be suppressed right now (a shadow pass is
	 *  being rendered)? False when no integration is active. */
	public static boolean suppressCulling() {
		// Read once into a local so a concurrent change cannot swap or clear it between the null
		// check and the call.
		BooleanSupplier s = cullingSuppressor;
		if (s == null) {
			return false;
		}
		// A throwing predicate answers true, which means render everything.
		try {
			return s.getAsBoolean();
		} catch (Throwable t) {
			// A broken supplier must not break rendering: be conservative
			// (never cull something we cannot evaluate).
			return true;
		}
	}

	/**
	 * Registers whether the installed shader mod is actively rendering a
	 * pack right now (vs. merely present), so terrain multidraw can coexist
	 * with the shader mod.
	 */
	public static void registerShaderPackQuery(String owner,
			BooleanSupplier packInUse) {
		// A later registration replaces the earlier query.
		shaderPackQuery = packInUse;
		Onix.LOGGER.info("Onix: shader pack query registered by '{}' — terrain "
				+ "multidraw can now coexist with the shader mod", owner);
	}

	/** Whether a shader-pack query is registered. */
	public static boolean hasShaderPackQuery() {
		return shaderPackQuery != null;
	}

	/** The shader-pack answer; false without a query, and an unevaluable
	 *  query answers true (conservative). */
	public static boolean shaderPackInUse() {
		// Single read for the same reason as in suppressCulling.
		var s = shaderPackQuery;
		if (s == null) {
			return false;
		}
		try {
			return s.getAsBoolean();
		} catch (Throwable t) {
			// Treated as "pack in use", the cautious answer for coexisting with the shader mod.
			return true;
		}
	}

	/**
	 * Declares the companion post-effect to apply, or null to clear it.
	 * On the client thread, null clears the current post effect; otherwise
	 * the camera entity's post effect is re-resolved.
	 *
	 * @param id the post-effect identifier, or null to clear
	 */
	public static void setCompanionPostEffect(Identifier id) {
		// Stored before the task is queued, so desiredPostEffect() already returns the new id when
		// the task runs.
		desiredPostEffect = id;
		final var mc = Minecraft.getInstance();

		// The game renderer is touched only on the client thread. From any other thread the work
		// is queued.
		mc.execute(() -> {
			try {
				// Uses the captured id, not the field, so each queued task acts on the value of
				// its own call.
				if (id == null) {
					mc.gameRenderer.clearPostEffect();
				} else if (mc.getCameraEntity() != null) {
					mc.gameRenderer.checkEntityPostEffect(mc.getCameraEntity());
				}
			} catch (Throwable t) {
				// Best-effort: failures are ignored.
			}
		});
	}

	/** The declared companion effect id, or null. */
	public static Identifier desiredPostEffect() {
		return desiredPostEffect;
	}
}
