package com.brivono.onix.client;

import com.brivono.onix.Onix;
import com.brivono.onix.client.terrain.TerrainMultidraw;
import com.brivono.onix.client.terrain.TerrainTable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

/**
 * Live configuration for Onyx's rendering engines.
 * Persisted to {@code config/onyx.properties} (auto-migrated from the
 * older {@code onix.properties}). Every key is documented in the file
 * itself; {@code /onyx reload} re-reads it in-session.
 */
public final class OnixConfig {
	/**
	 * Volatile so a reload or a companion call on another thread is seen by the render thread.
	 * load() writes the fields one at a time, so a reader mid-reload can see old and new values
	 * mixed.
	 */
	public static volatile boolean entityOcclusion = true;
	public static volatile boolean blockEntityOcclusion = true;
	public static volatile boolean blockEntityFrustum = true;
	public static volatile boolean shaderAutoDisable = true;

	/** Raw distances in blocks; the squared copies are kept alongside. */
	public static volatile double minDistRaw = 6.0;
	/**
	 * Keep the raw and squared fields in step by going through setDistances: 6 → 36 and 96 → 9216.
	 */
	public static volatile double maxDistRaw = 96.0;
	public static volatile double minDistSq = 36.0;
	public static volatile double maxDistSq = 9216.0;
	public static volatile double boxMargin = 0.5;
	/**
	 * Stored in nanoseconds but written to the file in microseconds: 1_500_000 ns is 1500 µs.
	 */
	public static volatile long budgetNanos = 1_500_000L;
	public static volatile boolean hiddenResultCaching = true;
	public static volatile boolean minimalF3 = true;
	/** Show live GPU utilization in the F3 overlay (costs a small GPU sync
	 *  while F3 is open; the 10-minute average is not affected). */
	public static volatile boolean f3GpuMeter = true;
	/** Skip meshing the invisible faces between adjacent leaf blocks
	 *  (glass-style). Off by default: the canopy interiors look visibly
	 *  thinner, which users rejected. Opt-in only. */
	public static volatile boolean leafCulling = false;
	public static volatile boolean adaptiveIdle = true;
	/** Skip the per-frame section extract scan while nothing changed
	 *  (re-armed by any block update or render rebuild). Behavior-identical. */
	public static volatile boolean fastExtract = true;
	/** During block-entity extraction, iterate only the sections that
	 *  actually contain block entities instead of every visible section. */
	public static volatile boolean fastBeExtract = true;
	/** Geometry-cache pose-stable block-entity models (chests while closed,
	 *  signs, banners...) and replay the vertices instead of re-tessellating.
	 *  Anything animated is excluded. */
	public static volatile boolean beGeometryCache = true;
	/** Cache light lookups for entities and block entities, invalidated
	 *  when a block changes within 15 blocks (light only changes through
	 *  block changes). */
	public static volatile boolean lightCaching = true;
	/** Reuse scratch math objects in the per-particle extract/vertex loop. */
	public static volatile boolean particleScratch = true;
	/** Reuse one scratch rotation object in item model transforms
	 *  (measured: nearly three quarters of all churn in an item-heavy base). */
	public static volatile boolean itemTransformScratch = true;
	/** Skip the empty-list copying the game does for every entity every tick
	 *  while checking in-block effects — measured as most of the memory churn
	 *  around big ground item collections. Skipping an empty copy changes
	 *  nothing about behavior. */
	public static volatile boolean insideEffectSkip = true;
	/** Reuse two scratch vectors when writing block/item model quads
	 *  instead of allocating per quad (the biggest remaining memory churn
	 *  in chest- and item-heavy scenes). */
	public static volatile boolean quadScratch = true;
	/** Entity geometry caching. Hidden option (not written to the generated
	 *  file); off by default. */
	public static volatile boolean entityGeometryCache = false;
	/** Keep the terrain table alive across submissions instead of rebuilding
	 *  it. Hidden option (not written to the generated file); off by default. */
	public static volatile boolean terrainPersistentTable = false;
	/** Pace terrain section uploads to a per-frame budget instead of
	 *  flushing the whole queue at once. Hidden option (not written to the
	 *  generated file); off by default. */
	public static volatile boolean uploadPacing = false;
	/** Sections uploaded per frame when pacing is on (clamped to 4..512). */
	public static volatile int uploadPacingBudget = 32;
	/** Vulkan frames in flight: the command encoder's ring size and submit throttle. Hidden
	 *  option (not written to the generated file); vanilla's 2 by default. */
	public static volatile int vkSubmitDepth = 2;
	/** Write block-entity (chest etc.) models into the vertex buffer in
	 *  bulk per model instead of per-vertex bookkeeping (measured: nearly
	 *  half the CPU in chest-heavy bases). */
	public static volatile boolean beBatchEmit = true;
	/** Transform each cached BE model's few unique corners once per frame
	 *  instead of per vertex. Bit-identical output: the same math runs on
	 *  the same numbers, just on the unique positions first. */
	public static volatile boolean beCornerDedup = true;
	/** Onyx steers Minecraft's "Default" renderer selection to Vulkan at
	 *  launch — measured about twice as fast as OpenGL on this game
	 *  version, with every Onyx feature validated on it. Set true to steer to OpenGL instead:
	 *  the Onyx GL terrain engine only runs there; an explicit user
	 *  choice in Video Settings is always respected. Stored under the file
	 *  key {@code preferOpenGL}; changing this takes effect on the NEXT
	 *  game launch. */
	public static volatile boolean forceOpenGL = false;
	/** The Lag Detective: classifies frame-rate dips (GC pause, chunk
	 *  rebuild burst, particle storm, entity crowd, server tick, memory
	 *  pressure) and explains them. Silent when everything is smooth. */
	public static volatile boolean lagDetective = true;
	/** Show the Detective's verdict as a line in the F3 overlay. */
	public static volatile boolean f3LagLine = true;
	/** ONIX TERRAIN: submit terrain as multidraw instead of per-section
	 *  calls — identical pixels, far fewer GPU commands. Automatically
	 *  stays off with Sodium or a shader mod without Onix Shaders. */
	public static volatile boolean terrainMultidraw = true;
	/** ONIX TERRAIN: compact 16-byte terrain vertices (vanilla uses 28),
	 *  43% less vertex bandwidth and mesh memory. Needs
	 *  terrainMultidraw; takes effect when you JOIN a world; automatically
	 *  stays off with Sodium or Iris installed. */
	public static volatile boolean terrainCompactVertices = true;
	/**
	 * Never mutated in place; load() swaps in a whole new unmodifiable set, so readers always see
	 * a complete set.
	 */
	public static volatile Set<String> entityBlacklist = Set.of();
	public static volatile Set<String> blockEntityBlacklist = Set.of();

	private OnixConfig() {
	}

	/** The file contents for the current values — used for saving, the
	 *  fingerprint, and new-install generation. */
	private static String render() {
		// The formatted arguments fill the %s slots strictly in order, so an option needs its line
		// and its argument at the same position. Literal percent signs in the text must be written
		// as %%. The hidden options are not written here, so save() rewrites the file without any
		// hidden keys the user added. Blacklists are joined with "," so that idSet reads them
		// back.
		return ("""
				# Onyx — ultra-performance vanilla-parity optimization engine (Minecraft 26.2 / Fabric)
				# Every option preserves vanilla visuals; disable individually if another mod misbehaves.
				# Edit these values, then run /onyx reload in game to apply them (or just restart).

				# Skip rendering entities entirely hidden behind opaque blocks. Raycasts are synchronous
				# (zero frame lag) and fail visible, so nothing vanilla shows is ever hidden late.
				entityOcclusionCulling=%s

				# Skip rendering block entities (chests, signs, banners...) hidden behind opaque blocks.
				blockEntityOcclusionCulling=%s

				# Frustum-cull block entities individually (vanilla 26.2 only culls whole 16x16x16 sections).
				blockEntityFrustumCulling=%s

				# Automatically disable occlusion culling when a shader mod (Iris/OptiFabric) is installed
				# WITHOUT Onix Shaders; with Onix Shaders the integration handles shadow passes precisely.
				shaderModAutoDisable=%s

				# Objects closer than this (blocks) are never occlusion-tested.
				occlusionMinDistance=%s

				# Objects farther than this (blocks) are rendered without occlusion testing (ray cost cap).
				occlusionMaxDistance=%s

				# Extra margin (blocks) added around every tested bounding box. Larger = safer, fewer culls.
				occlusionBoxMargin=%s

				# Per-frame time budget for occlusion raycasts, in microseconds.
				# When exhausted, everything else simply renders (vanilla behavior).
				occlusionBudgetMicros=%s

				# Remember hidden verdicts while nothing that could reveal them changed (no block
				# updates, camera stationary, entity hasn't moved). Parity-exact; near-zero ray cost
				# when standing still in a busy base.
				hiddenResultCaching=%s

				# Minimalist F3 overlay: only coordinates, facing, entity count, FPS + average.
				# Set false for the full vanilla debug screen.
				minimalF3=%s

				# Show live GPU utilization in the F3 overlay. This runs Minecraft's GPU timer
				# query while F3 is open, which costs a small GPU sync (so the instant FPS shown
				# while F3 is up is a touch lower). It does NOT affect the 10-minute average or
				# anything while F3 is closed. Turn off if you want F3 to be perfectly free.
				f3GpuMeter=%s

				# Skip meshing the invisible faces between adjacent leaf blocks (glass-style).
				# Off by default: canopy interiors look visibly thinner (user-rejected). Opt in
				# for the fps if you don't mind the look.
				leafCulling=%s

				# After 60 frames with zero culling wins (open terrain), only test 1 frame in 8;
				# any win resumes full rate instantly. Guarantees near-zero overhead where
				# there is nothing to cull. Skipped frames only ever render MORE (parity-safe).
				adaptiveIdle=%s

				# Skip the every-frame scan of all visible chunk sections when nothing changed
				# (re-armed instantly by any block update or when the visible set is rebuilt).
				# Pure CPU win; behavior-identical.
				fastExtract=%s

				# During block-entity extraction, iterate only the sections that actually
				# contain block entities instead of every visible section. Rebuilt the moment
				# the visible set or any section mesh changes; behavior-identical.
				fastBeExtract=%s

				# Cache the geometry of pose-stable models (closed chests, signs, banners...)
				# once and replay it, instead of re-tessellating every frame. Anything that
				# animates automatically uses the vanilla path. Visually identical.
				beGeometryCache=%s

				# Remember entity/block-entity light levels until a block changes nearby
				# (light can only change through block changes; 15-block reach honored).
				# Kills thousands of per-frame light-engine queries in a busy base.
				lightCaching=%s

				# Reuse scratch math objects in the per-particle extract and vertex loops
				# instead of allocating fresh ones every particle every frame (~8%% of all
				# memory churn in heavy scenes). Values are identical; only the garbage goes.
				particleScratch=%s

				# Reuse one scratch rotation object in item model transforms instead of
				# allocating a fresh one for every item, every display layer, every frame
				# (measured: nearly three quarters of the memory churn in an item-heavy
				# base). Identical math; only the garbage goes.
				itemTransformScratch=%s

				# Skip the empty-list copying the game does for every entity every tick
				# while checking the blocks it stands in (measured: most of the memory
				# churn around big item drops was copies of EMPTY lists). Skipping an
				# empty copy changes nothing about behavior.
				insideEffectSkip=%s

				# Reuse two scratch vectors when writing block/item model quads instead of
				# allocating five fresh ones per quad, per model, per frame (measured: the
				# biggest remaining memory churn in chest- and item-heavy scenes).
				# Identical vertices; only the garbage goes.
				quadScratch=%s

				# Write cached block-entity models into the vertex buffer as one batched
				# operation per model instead of per-vertex bookkeeping (measured: nearly
				# half the CPU in chest-heavy bases was that bookkeeping). Byte-identical
				# output; automatically falls back per-model whenever anything is unusual.
				beBatchEmit=%s

				# Transform each cached model's unique corners once per frame instead of
				# every vertex (a cube has 24 vertices but only 8 corners). Bit-identical
				# output — the same math runs on the same numbers, just once instead of
				# three times. Big CPU saver in chest-heavy bases.
				beCornerDedup=%s

				# Onyx steers the game's "Default" renderer pick to VULKAN at launch —
				# measured about twice as fast as OpenGL on this game version, with every
				# Onyx feature validated on it. Set true to steer to OpenGL instead (the
				# Onyx GL terrain engine only runs there). An explicit choice you make in
				# Video Settings is ALWAYS respected either way. Takes effect on next launch.
				# (This key replaces the old forceOpenGL setting.)
				preferOpenGL=%s

				# The Lag Detective: when your frame rate dips, name the cause (GC pause,
				# chunk rebuilds, particle storm, entity crowd, server tick, memory, or an
				# honest "external" when nothing in Minecraft changed). Silent when smooth.
				# /onyx lag-detector shows the recent history.
				lagDetective=%s

				# Show the Detective's verdict as a line in the F3 overlay.
				f3LagLine=%s

				# ONIX TERRAIN: submit terrain as true GPU multidraw (one GL call per buffer
				# group instead of one per chunk section). Pixel-identical output; requires
				# ARB_shader_draw_parameters (any GPU since ~2016) and automatically stays off
				# with Sodium (which replaces terrain) or a shader mod without Onix Shaders.
				terrainMultidraw=%s

				# ONIX TERRAIN: compact 16-byte terrain vertices (vanilla uses 28) — 43%% less
				# vertex bandwidth and mesh memory. Positions quantized to ~0.06mm (far below
				# visible), lighting and colors byte-identical. Takes effect when you JOIN a
				# world; requires terrainMultidraw and stays off with Sodium or Iris installed.
				terrainCompactVertices=%s

				# Comma-separated type ids that must never be culled, e.g. minecraft:ghast,somemod:custom
				entityBlacklist=%s

				# Comma-separated block entity type ids that must never be culled, e.g. minecraft:chest
				blockEntityBlacklist=%s
				""").formatted(entityOcclusion, blockEntityOcclusion, blockEntityFrustum, shaderAutoDisable,
				trim(minDistRaw), trim(maxDistRaw), trim(boxMargin), budgetNanos / 1000L, hiddenResultCaching, minimalF3, f3GpuMeter, leafCulling, adaptiveIdle, fastExtract, fastBeExtract, beGeometryCache, lightCaching, particleScratch, itemTransformScratch, insideEffectSkip, quadScratch, beBatchEmit, beCornerDedup, forceOpenGL, lagDetective, f3LagLine, terrainMultidraw, terrainCompactVertices,
				String.join(",", entityBlacklist), String.join(",", blockEntityBlacklist));
	}

	/** A short fingerprint of the CURRENT effective settings — file
	 *  contents plus the render distance, vsync and framerate limit
	 *  video options. */
	public static String fingerprint() {
		// Stays empty when the client options are not available yet, which leaves a file-only
		// fingerprint.
		String extra = "";
		try {
			Options o = Minecraft.getInstance().options;
			extra = o.renderDistance().get() + "/" + o.enableVsync().get() + "/"
					+ o.framerateLimit().get();
		} catch (Throwable t) {
			// options unavailable: file-only fingerprint
		}
		// A 32-bit String hash in hex, so two different settings can share a fingerprint.
		return Integer.toHexString((render() + "|" + extra).hashCode());
	}

	/**
	 * Whole numbers print without ".0" (6.0 → "6", 0.5 → "0.5"), and dbl() parses both back to the
	 * same value.
	 */
	private static String trim(double v) {
		return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v);
	}

	private static Path file() {
		return FabricLoader.getInstance().getConfigDir().resolve("onyx.properties");
	}

	/** One-time migration from the older config name, so a user's tuned
	 *  settings are not reset by the rename. No-op once onyx.properties exists. */
	private static void migrateLegacyFile() {
		try {
			Path newFile = file();
			Path old = FabricLoader.getInstance().getConfigDir().resolve("onix.properties");
			// Moves only when the new file is absent and the old one exists. If both exist, the
			// old file is left alone and ignored.
			if (!Files.exists(newFile) && Files.exists(old)) {
				Files.move(old, newFile);
				Onix.LOGGER.info("Onyx: migrated config to {} (settings preserved)", newFile);
			}
		} catch (IOException e) {
			Onix.LOGGER.warn("Onyx: legacy config migration failed — defaults will be used", e);
		}
	}

	public static void load() {
		// Must run before the existence check; otherwise a default file would be written first and
		// the migration would never fire.
		migrateLegacyFile();
		Path file = file();
		try {
			// Writes the current in-memory values. These are the field defaults on first launch,
			// but the live values if the file is deleted before a reload.
			if (!Files.exists(file)) {
				Files.createDirectories(file.getParent());
				Files.writeString(file, render(), StandardCharsets.UTF_8);
				Onix.LOGGER.info("Onix: wrote default config to {}", file);
			}
			Properties p = new Properties();
			// Properties.load(InputStream) decodes as ISO-8859-1 while the file is written as
			// UTF-8, so only ASCII values read back exactly. Non-ASCII text in comment lines is
			// ignored.
			try (InputStream in = Files.newInputStream(file)) {
				p.load(in);
			}
			entityOcclusion = bool(p, "entityOcclusionCulling", true);
			blockEntityOcclusion = bool(p, "blockEntityOcclusionCulling", true);
			blockEntityFrustum = bool(p, "blockEntityFrustumCulling", true);
			shaderAutoDisable = bool(p, "shaderModAutoDisable", true);
			// Each bound is clamped before the pair is ordered. Min 64 with max 16 gives 64/64,
			// because setDistances raises max to min.
			setDistances(clamp(dbl(p, "occlusionMinDistance", 6.0), 0.0, 64.0),
					clamp(dbl(p, "occlusionMaxDistance", 96.0), 16.0, 256.0));
			boxMargin = clamp(dbl(p, "occlusionBoxMargin", 0.5), 0.0, 2.0);
			// Clamped in microseconds, then converted: 1500 → 1_500_000 ns, and 20000 → 10_000_000
			// ns.
			budgetNanos = (long) (clamp(dbl(p, "occlusionBudgetMicros", 1500.0), 50.0, 10000.0) * 1000.0);
			hiddenResultCaching = bool(p, "hiddenResultCaching", true);
			minimalF3 = bool(p, "minimalF3", true);
			f3GpuMeter = bool(p, "f3GpuMeter", true);
			leafCulling = bool(p, "leafCulling", false);
			adaptiveIdle = bool(p, "adaptiveIdle", true);
			fastExtract = bool(p, "fastExtract", true);
			fastBeExtract = bool(p, "fastBeExtract", true);
			beGeometryCache = bool(p, "beGeometryCache", true);
			lightCaching = bool(p, "lightCaching", true);
			particleScratch = bool(p, "particleScratch", true);
			itemTransformScratch = bool(p, "itemTransformScratch", true);
			insideEffectSkip = bool(p, "insideEffectSkip", true);
			quadScratch = bool(p, "quadScratch", true);
			entityGeometryCache = bool(p, "entityGeometryCache", false);
			terrainPersistentTable = bool(p, "terrainPersistentTable", false);
			uploadPacing = bool(p, "uploadPacing", false);
			// The cast truncates, so 32.9 becomes 32.
			uploadPacingBudget = (int) clamp(dbl(p, "uploadPacingBudget", 32.0), 4.0, 512.0);
			vkSubmitDepth = (int) dbl(p, "vkSubmitDepth", 2.0);
			beBatchEmit = bool(p, "beBatchEmit", true);
			beCornerDedup = bool(p, "beCornerDedup", true);
			// The file key preferOpenGL feeds the forceOpenGL field.
			forceOpenGL = bool(p, "preferOpenGL", false);
			lagDetective = bool(p, "lagDetective", true);
			f3LagLine = bool(p, "f3LagLine", true);
			terrainMultidraw = bool(p, "terrainMultidraw", true);
			terrainCompactVertices = bool(p, "terrainCompactVertices", true);
			entityBlacklist = idSet(p, "entityBlacklist");
			blockEntityBlacklist = idSet(p, "blockEntityBlacklist");
			Onix.LOGGER.info("Onix config loaded: entityOcclusion={}, blockEntityOcclusion={}, blockEntityFrustum={}",
					entityOcclusion, blockEntityOcclusion, blockEntityFrustum);
			// Runs only after every field parsed. An IOException can only come from the file steps
			// before any field is assigned, so on error the old values stay and no caches are
			// reset.
			onSettingsChanged();
		} catch (IOException e) {
			Onix.LOGGER.error("Onix: failed to load config, using defaults", e);
		}
	}

	/**
	 * Does not call onSettingsChanged; the caller is expected to have applied the values already.
	 */
	public static void save() {
		try {
			Files.createDirectories(file().getParent());
			Files.writeString(file(), render(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Onix.LOGGER.error("Onix: failed to save config", e);
		}
	}

	/** Updates a distance pair and its precomputed squared values together. */
	public static void setDistances(double min, double max) {
		// Guarantees max >= min, so no range is inverted.
		if (max < min) {
			max = min;
		}

		// Four separate volatile writes, so a concurrent reader may briefly pair a raw value with
		// a squared value from the previous call.
		minDistRaw = min;
		maxDistRaw = max;
		minDistSq = min * min;
		maxDistSq = max * max;
	}

	/** Resets config-dependent terrain and culling state after the settings change. */
	public static void onSettingsChanged() {
		TerrainTable.reset();
		// The epoch moves on every settings change, so work tagged with the old epoch can be told
		// apart.
		TerrainMultidraw.submissionEpoch++;
		// The shader decision depends on shaderAutoDisable, so it is re-evaluated.
		CullingState.resetShaderCheck();
		// Cached hidden/visible verdicts depend on distances, margin and blacklists, so all of
		// them are dropped.
		CullingState.HIDDEN_ENTITY_VERSION.clear();
		CullingState.HIDDEN_ENTITY_POS.clear();
		CullingState.HIDDEN_BE_VERSION.clear();
		CullingState.VISIBLE_ENTITY_VERSION.clear();
		CullingState.VISIBLE_ENTITY_POS.clear();
		CullingState.VISIBLE_BE_VERSION.clear();
	}

	/**
	 * Missing key → default. Any present value other than "true" (case-insensitive), including
	 * "yes" or "1", becomes false rather than the default.
	 */
	private static boolean bool(Properties p, String key, boolean def) {
		String v = p.getProperty(key);
		return v == null ? def : Boolean.parseBoolean(v.trim());
	}

	/**
	 * Missing or unparsable values fall back to the default. Surrounding spaces are trimmed first.
	 */
	private static double dbl(Properties p, String key, double def) {
		try {
			String v = p.getProperty(key);
			return v == null ? def : Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static double clamp(double v, double lo, double hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	/**
	 * Entries are trimmed, blanks are dropped and duplicates collapse: "a, ,b,a" → {a, b}. The
	 * result is unmodifiable.
	 */
	private static Set<String> idSet(Properties p, String key) {
		String v = p.getProperty(key, "");
		if (v.isBlank()) {
			return Set.of();
		}
		return Arrays.stream(v.split(",")).map(String::trim).filter(s -> !s.isEmpty())
				.collect(Collectors.toUnmodifiableSet());
	}
}
