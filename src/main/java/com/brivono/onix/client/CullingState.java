package com.brivono.onix.client;

import com.brivono.onix.Onix;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Arrays;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

/**
 * Shared per-frame state for both occlusion systems (entities and block entities). Hot-path code
 * reads the static fields directly.
 */
public final class CullingState {

  /** Frustum for the frame being rendered. Cleared at frameStart and on reset. */
  public static Frustum frustum;

  public static double camX;
  public static double camY;
  public static double camZ;

  /** Set once frameStart has run; cleared on reset. */
  public static boolean frameReady;

  /** True while the block-entity extraction pass is running. Cleared at frameStart. */
  public static boolean beExtractActive;

  /** Occlusion may run this frame: a non-spectator player exists and no shader mod gates it
   * (evaluated once per frame in frameStart). */
  public static boolean occlusionActive;

  /** Adaptive idle: after a long streak of frames with nothing culled, occlusion work is skipped
   * on all but every 8th frame. Full testing resumes as soon as anything is culled. */
  public static boolean probeSkipThisFrame;

  /** Consecutive frames with nothing culled; drives the probe gate. */
  private static int zeroWinStreak;

  /** Monotonic frame counter; gates the periodic heap sample. */
  private static long frameId;

  /** Block-pos (asLong) → opacity, so repeat rays skip the block-state lookup. Cleared on reset
   * and when the light-epoch map overflows. */
  public static final Long2LongOpenHashMap OPACITY_CACHE = new Long2LongOpenHashMap(4096);

  /** Incremented whenever the world changes or the camera moves; invalidates the hidden- and
   * visible-result caches. */
  public static long worldVersion = 1;

  /**
   * Unconditional; see bumpWorldVersionNear for the distance-limited form.
   */
  public static void bumpWorldVersion() {
    worldVersion++;
  }

  /** Invalidate only if (x,y,z) lies within maxDist + 24 blocks of the camera; before the first
   * frame every call invalidates. */
  public static void bumpWorldVersionNear(double x, double y, double z) {
    // Before the first frame camX..camZ hold no camera position, so distance cannot be judged.
    if (!frameReady) {
      worldVersion++;
      return;
    }
    // Compared squared to avoid a square root. Example: maxDistRaw 64 gives reach 88, limit 7744.
    double reach = OnixConfig.maxDistRaw + 24.0;
    double dx = x - camX;
    double dy = y - camY;
    double dz = z - camZ;
    if (dx * dx + dy * dy + dz * dz <= reach * reach) {
      worldVersion++;
    }
  }

  /** Hidden-result cache: entity id → worldVersion at which it was last found hidden. */
  public static final Long2LongOpenHashMap HIDDEN_ENTITY_VERSION = new Long2LongOpenHashMap(256);

  /** Block-pos key the cached hiding decision was made at. If it changes, the entity moved and is
   * re-tested. */
  public static final Long2LongOpenHashMap HIDDEN_ENTITY_POS = new Long2LongOpenHashMap(256);

  /**
   * Block-entity hidden verdicts, keyed by version only, with no position map.
   */
  public static final Long2LongOpenHashMap HIDDEN_BE_VERSION = new Long2LongOpenHashMap(256);

  /** Visible-result cache: worldVersion at which the entity (or BE) was last found visible. Same
   * invalidation rules as HIDDEN_*. */
  public static final Long2LongOpenHashMap VISIBLE_ENTITY_VERSION = new Long2LongOpenHashMap(256);
  public static final Long2LongOpenHashMap VISIBLE_ENTITY_POS = new Long2LongOpenHashMap(256);
  public static final Long2LongOpenHashMap VISIBLE_BE_VERSION = new Long2LongOpenHashMap(256);

  /**
   * NaN never equals a real coordinate, so the next frameStart counts as a camera move.
   */
  private static double lastCamX = Double.NaN, lastCamY, lastCamZ;

  /** Per-frame work accounting; the last* fields hold the previous frame's values. */
  public static long spentNanos;

  public static int entitiesTested;
  public static int entitiesCulled;
  public static int besTested;
  public static int besCulled;
  public static int besFrustumCulled;
  public static int raysCast;
  public static int blockSamples;
  public static int cacheHits;
  /** Tests skipped for lack of ray budget. */
  public static int budgetSkips;
  /** Entities not re-tested because their hidden-result cache still held. */
  public static int hiddenCacheHits;
  /** Entities not re-tested because their visible-result cache still held. */
  public static int visibleCacheHits;

  /** Snapshot of the previous frame's counters, taken at frameStart before they are zeroed. */
  public static int lastEntitiesTested;

  public static int lastEntitiesCulled;
  public static int lastBesTested;
  public static int lastBesCulled;
  public static int lastBesFrustumCulled;
  public static int lastRaysCast;
  public static int lastBlockSamples;
  public static int lastCacheHits;
  public static int lastBudgetSkips;
  public static int lastHiddenCacheHits;
  public static int lastVisibleCacheHits;

  /** Hook-liveness flags, set once the corresponding hook has run. */
  public static boolean frameHookFired;

  public static boolean entityHookFired;
  public static boolean beHookFired;

  /** Exponential moving averages of the per-frame counters, updated once per frameStart before
   * the counters reset. */
  private static final float EMA_ALPHA = 0.05f;

  public static float emaEntitiesTested;
  public static float emaEntitiesCulled;
  public static float emaBesTested;
  public static float emaBesCulled;

  public static float emaOcclusionMicros;

  /** Frame-time ring buffer: elapsed nanos between consecutive frameStart calls. Index wraps;
   * ringFilled tracks fill until full. */
  private static final long[] FRAME_NANOS = new long[8192];

  private static int ringIndex;
  private static int ringFilled;
  private static long lastFrameNano;

  /** Windowed totals, accumulated at frameStart and cleared by resetFrameStats. */
  public static long winTested, winRays, winHidHits, winVisHits, winBudgetSkips;

  public static long extractStartNanos;
  public static long winExtractNanos;
  public static long winFrames;
  public static long winScanRuns;

  public static long bePassStartNanos;

  public static long winBeExtractNanos;
  public static long winHeapSum, winHeapPeak, winHeapSamples;

  public static long winLightHits, winLightCalls, winBeEntered, winEntEntered;

  /** Frame stats from the ring buffer: average, 95th, 99th and 99.9th percentile frame time in ms,
   * plus the sample count. All zero below 10 samples. */
  public static double[] frameStats() {
    // Returns {avg, p95, p99, p99.9, n}. Only the first ringFilled slots are read: the ring fills
    // from index 0 after a reset, and once full n equals the array length, so the prefix always
    // holds real samples.
    int n = ringFilled;
    if (n < 10) return new double[] {0, 0, 0, 0, n};
    long[] copy = Arrays.copyOf(FRAME_NANOS, n);
    Arrays.sort(copy);
    long sum = 0;
    for (long v : copy) sum += v;
    double avg = (double) sum / n / 1e6;
    // Nearest-rank percentile at index ceil(n*p)-1, e.g. n=100 gives index 94 for p95 and 98 for
    // p99. Math.min keeps the index at or below n-1.
    double p95 = copy[(int) Math.min(n - 1, Math.ceil(n * 0.95) - 1)] / 1e6;
    double p99 = copy[(int) Math.min(n - 1, Math.ceil(n * 0.99) - 1)] / 1e6;
    double p999 = copy[(int) Math.min(n - 1, Math.ceil(n * 0.999) - 1)] / 1e6;
    return new double[] {avg, p95, p99, p999, n};
  }

  /** Reset the frame-time ring buffer and the windowed totals, without touching the per-frame
   * counters. */
  public static void resetFrameStats() {
    // Zeroing lastFrameNano keeps the next frame gap from spanning the reset.
    ringIndex = 0;
    ringFilled = 0;
    lastFrameNano = 0;
    winExtractNanos = 0;
    winBudgetSkips = 0;
    winVisHits = 0;
    winHidHits = 0;
    winRays = 0;
    winTested = 0;
    winBeExtractNanos = 0;
    winScanRuns = 0;
    winFrames = 0;
    winHeapSamples = 0;
    winHeapPeak = 0;
    winHeapSum = 0;
    winLightHits = 0;
    winLightCalls = 0;
    winBeEntered = 0;
    winEntEntered = 0;
    BeModelGeometry.winVanilla = 0;
    BeModelGeometry.winCaptures = 0;
    BeModelGeometry.winReplays = 0;
    BeModelGeometry.winFallbackReplays = 0;
    BeModelGeometry.winBatchVerts = 0;
    BeModelGeometry.winBatchReplays = 0;
    BeModelGeometry.winDedupVerts = 0;
    BeModelGeometry.winUniqueXf = 0;
    Arrays.fill(BeModelGeometry.BATCH_SIZE_HISTO, 0);
    Arrays.fill(BeModelGeometry.FB_REASONS, 0L);
  }

  /** Clear all state tied to the current world, so a fresh world can't match stale entity ids or
   * old versions. */
  public static void reset() {
    LagDetective.reset();
    frustum = null;
    frameReady = false;
    beExtractActive = false;
    HIDDEN_ENTITY_VERSION.clear();
    HIDDEN_ENTITY_POS.clear();
    HIDDEN_BE_VERSION.clear();
    VISIBLE_ENTITY_VERSION.clear();
    VISIBLE_ENTITY_POS.clear();
    VISIBLE_BE_VERSION.clear();
    OPACITY_CACHE.clear();
    /* Treat the first camera position of the new world as a move. */
    lastCamX = Double.NaN;
    /* Fresh world: run one full section scan. */
    sectionScanNeeded = true;
    /* Fresh world: drop stale BE sections and force a refilter on first use. */
    beSectionsStale = true;
    BE_SECTIONS.clear();
    // -1 never equals a list size, so the next beSections call refilters.
    beSectionsSrcSize = -1;
    /* Fresh world: drop light epochs and cached light values. */
    SECTION_LIGHT_EPOCH.clear();
    LIGHT_COORDS_CACHE.clear();
    SKY_BRIGHTNESS_CACHE.clear();
    BLOCK_BRIGHTNESS_CACHE.clear();
    resetFrameStats();
  }

  /** Mark shader-mod detection as stale so the next shaderModPresent call re-evaluates it. */
  public static void resetShaderCheck() {
    shaderChecked = false;
  }

  /** When set, the next gateSections call returns the full list and clears it; otherwise, with
   * fastExtract, sections are handed out in rotating slices. Set on reset(). */
  public static boolean sectionScanNeeded = true;

  /**
   * Zeroed at every frameStart.
   */
  public static int pacingBudgetUsed;

  /** Per-frame copy of the uploadPacing config, refreshed at frameStart. */
  public static boolean pacingActive;

  /** Returns the full section list when a full scan is due, otherwise the next eighth of it. */
  public static ObjectArrayList<?> gateSections(ObjectArrayList<?> full) {
    if (!OnixConfig.fastExtract || sectionScanNeeded) {
      sectionScanNeeded = false;
      winScanRuns++;
      return full;
    }
    int n = full.size();
    if (n == 0) return full;
    // Slice size is ceil(n/8). Example: n=20 gives 3, handing out 0-3, 3-6, …, 18-20, then
    // wrapping to 0 after seven frames.
    int slice = (n + 7) >> 3;
    // The rotor can point past the end if the list shrank since the last call; restart at 0.
    int start = scanRotor >= n ? 0 : scanRotor;
    int end = Math.min(start + slice, n);
    scanRotor = end >= n ? 0 : end;
    SCAN_SLICE.clear();
    // Copies straight from the backing array. SCAN_SLICE is reused, so its contents change on the
    // next call.
    SCAN_SLICE.addElements(0, full.elements(), start, end - start);
    return SCAN_SLICE;
  }

  private static final ObjectArrayList<Object> SCAN_SLICE = new ObjectArrayList<>();
  private static int scanRotor;

  /** Whether Sodium is loaded; beSections filtering is bypassed under it. Resolved once. */
  public static final boolean SODIUM_LOADED = FabricLoader.getInstance().isModLoaded("sodium");

  /**
   * Starts at 1, so every bumped epoch is at least 2 and never equals the 0 read for an absent
   * section.
   */
  private static long lightEpochCounter = 1;
  /** Per-section light epochs. Cache entries seeded under an epoch are served only while the
   * stored epoch matches, so bumpLightEpochNear invalidates a 3×3×3 neighborhood with one epoch
   * raise (absent section = 0). */
  public static final Long2LongOpenHashMap SECTION_LIGHT_EPOCH = new Long2LongOpenHashMap(1024);

  /** Light caches, keyed by the queried BlockPos's long, holding (epoch+1)<<32 | value(int) so
   * one map lookup yields both the epoch check and the light value. */
  public static final Long2LongOpenHashMap LIGHT_COORDS_CACHE = new Long2LongOpenHashMap(4096);

  public static final Long2LongOpenHashMap SKY_BRIGHTNESS_CACHE = new Long2LongOpenHashMap(4096);
  public static final Long2LongOpenHashMap BLOCK_BRIGHTNESS_CACHE = new Long2LongOpenHashMap(4096);

  /** Epoch-bump the 3×3×3 sections around a light mutation, so cached light values near it are
   * re-read. */
  public static void bumpLightEpochNear(int bx, int by, int bz) {
    long epoch = ++lightEpochCounter;
    // The arithmetic shift floors negative coordinates: bx = -1 lands in section -1, not 0.
    int cx = bx >> 4, cy = by >> 4, cz = bz >> 4;
    for (int sx = cx - 1; sx <= cx + 1; sx++) {
      for (int sy = cy - 1; sy <= cy + 1; sy++) {
        for (int sz = cz - 1; sz <= cz + 1; sz++) {
          SECTION_LIGHT_EPOCH.put(SectionPos.asLong(sx, sy, sz), epoch);
        }
      }
    }
    // Bound the epoch map; dropping it invalidates every cached value, so clear those too.
    if (SECTION_LIGHT_EPOCH.size() > 1 << 16) {
      // Every epoch is lost here, so values cached under old epochs must go too, or they could
      // match again at epoch 0.
      SECTION_LIGHT_EPOCH.clear();
      LIGHT_COORDS_CACHE.clear();
      SKY_BRIGHTNESS_CACHE.clear();
      BLOCK_BRIGHTNESS_CACHE.clear();
      OPACITY_CACHE.clear();
    }
  }

  /** LightCoordsUtil.getLightCoords through the per-section epoch cache. */
  public static int cachedLightCoords(BlockAndLightGetter level, BlockPos pos) {
    winLightCalls++;
    if (!OnixConfig.lightCaching) return LightCoordsUtil.getLightCoords(level, pos);
    long key = pos.asLong();
    long sectionKey = SectionPos.asLong(pos);
    long secEpoch = SECTION_LIGHT_EPOCH.get(sectionKey);
    long packed = LIGHT_COORDS_CACHE.get(key);
    // A hit needs the tag to equal the section's current epoch+1. Any bump in the 3×3×3
    // neighborhood raises the epoch and misses every older entry.
    if ((packed >>> 32) == secEpoch + 1) {
      winLightHits++;
      // The low 32 bits hold the value.
      return (int) packed;
    }
    int coords = LightCoordsUtil.getLightCoords(level, pos);
    // Bounded at 16384 entries by a full clear; the next lookups refill it.
    if (LIGHT_COORDS_CACHE.size() > 1 << 14) LIGHT_COORDS_CACHE.clear();
    // Stores the tag secEpoch+1 in the high word, so an absent key, which reads as 0, never
    // matches even at epoch 0. The 0xFFFFFFFFL mask stops a negative int from sign-extending into
    // the tag. Example: secEpoch 0, coords 0x00F000F0 gives 0x00000001_00F000F0.
    LIGHT_COORDS_CACHE.put(key, ((secEpoch + 1) << 32) | (coords & 0xFFFFFFFFL));
    return coords;
  }

  /** Level.getBrightness through the per-section epoch cache — same scheme as
   * cachedLightCoords, one map per light layer. */
  public static int cachedBrightness(Level level, LightLayer layer, BlockPos pos) {
    winLightCalls++;
    if (!OnixConfig.lightCaching) return level.getBrightness(layer, pos);
    Long2LongOpenHashMap cache =
        layer == LightLayer.SKY ? SKY_BRIGHTNESS_CACHE : BLOCK_BRIGHTNESS_CACHE;
    long key = pos.asLong();
    long secEpoch = SECTION_LIGHT_EPOCH.get(SectionPos.asLong(pos));
    long packed = cache.get(key);
    if ((packed >>> 32) == secEpoch + 1) {
      winLightHits++;
      return (int) packed;
    }
    int value = level.getBrightness(layer, pos);
    if (cache.size() > 1 << 14) cache.clear();
    cache.put(key, ((secEpoch + 1) << 32) | (value & 0xFFFFFFFFL));
    return value;
  }

  public static boolean beSectionsStale = true;
  private static final ObjectArrayList<Object> BE_SECTIONS = new ObjectArrayList<>();
  private static int beSectionsSrcSize = -1;

  /** With fastBeExtract (and no Sodium), returns only the sections that hold renderable block
   * entities, refiltered when stale or when the source size changes. */
  public static ObjectArrayList<?> beSections(ObjectArrayList<?> full) {
    if (!OnixConfig.fastBeExtract || SODIUM_LOADED) return full;
    // A same-sized list counts as unchanged; only beSectionsStale forces a refilter then.
    if (beSectionsStale || full.size() != beSectionsSrcSize) {
      BE_SECTIONS.clear();
      for (Object o : full) {
        SectionRenderDispatcher.RenderSection section = (SectionRenderDispatcher.RenderSection) o;
        if (!section.getSectionMesh().getRenderableBlockEntities().isEmpty()) {
          BE_SECTIONS.add(o);
        }
      }
      beSectionsSrcSize = full.size();
      beSectionsStale = false;
    }
    // Shared list, rebuilt in place on the next refilter.
    return BE_SECTIONS;
  }

  /** Entity occlusion may run this frame (computed in frameStart). */
  public static boolean entityCullThisFrame;

  // ---- Shader-mod detection (auto-disable occlusion) ----

  private static boolean shaderChecked;
  private static boolean shaderPresent;

  /** True when shaderAutoDisable is on and Iris or OptiFabric is loaded, unless Onix's shader
   * integration is active. Memoized until resetShaderCheck. */
  public static boolean shaderModPresent() {
    // Checked on every call, before the memo, so integration turning on takes effect at once.
    if (OnixCoreApi.shaderIntegrationActive()) return false;
    if (!shaderChecked) {
      // Evaluated once per resetShaderCheck, so the log line appears at most once per evaluation.
      shaderPresent =
          OnixConfig.shaderAutoDisable
              && (FabricLoader.getInstance().isModLoaded("iris")
                  || FabricLoader.getInstance().isModLoaded("optifabric"));
      shaderChecked = true;
      if (shaderPresent)
        Onix.LOGGER.info(
            "Onix: shader mod detected — occlusion culling disabled to protect shadow passes"
                + " (shaderModAutoDisable=true)");
    }
    return shaderPresent;
  }

  // ---- Frame boundary -------------------------------------------------------

  public static void frameStart(double x, double y, double z) {
    // Frame-time ring-buffer tick.
    long now = System.nanoTime();
    // No previous timestamp on the first frame or after resetFrameStats, so no gap is recorded.
    if (lastFrameNano != 0) {
      FRAME_NANOS[ringIndex] = now - lastFrameNano;
      // Wraps at 8192 samples, overwriting the oldest; ringFilled stops at the array length.
      ringIndex = (ringIndex + 1) % FRAME_NANOS.length;
      if (ringFilled < FRAME_NANOS.length) ringFilled++;
    }
    lastFrameNano = now;

    winFrames++;
    // Per-frame upload-pacing budget reset.
    pacingBudgetUsed = 0;
    pacingActive = OnixConfig.uploadPacing;
    beExtractActive = false;

    /* Averages — sampled once per frame before the per-frame counters zero below. */
    emaEntitiesTested += EMA_ALPHA * (entitiesTested - emaEntitiesTested);
    // Each average moves 5% of the way toward the new value, e.g. an average of 100 and a frame of
    // 200 gives 105.
    emaEntitiesCulled += EMA_ALPHA * (entitiesCulled - emaEntitiesCulled);
    emaBesTested += EMA_ALPHA * (besTested - emaBesTested);
    // Block-entity culls count both occlusion and frustum culls.
    emaBesCulled += EMA_ALPHA * ((besCulled + besFrustumCulled) - emaBesCulled);
    emaOcclusionMicros += EMA_ALPHA * ((spentNanos / 1000f) - emaOcclusionMicros);
    winTested += entitiesTested + besTested;
    winRays += raysCast;
    winHidHits += hiddenCacheHits;
    winVisHits += visibleCacheHits;
    winBudgetSkips += budgetSkips;
    // Snapshot the just-finished frame before the counters zero below.
    lastEntitiesTested = entitiesTested;
    lastEntitiesCulled = entitiesCulled;
    lastBesTested = besTested;
    lastBesCulled = besCulled;
    lastBesFrustumCulled = besFrustumCulled;
    lastRaysCast = raysCast;
    lastBlockSamples = blockSamples;
    lastCacheHits = cacheHits;
    lastBudgetSkips = budgetSkips;
    lastHiddenCacheHits = hiddenCacheHits;
    lastVisibleCacheHits = visibleCacheHits;
    // Zeroing must follow the last* snapshot and the averages above, or the finished frame is
    // lost.
    besFrustumCulled = 0;
    besCulled = 0;
    besTested = 0;
    entitiesCulled = 0;
    entitiesTested = 0;
    visibleCacheHits = 0;
    hiddenCacheHits = 0;
    budgetSkips = 0;
    cacheHits = 0;
    blockSamples = 0;
    raysCast = 0;

    // Adaptive idle: after more than 60 frames with nothing culled, skip occlusion work on all
    // but every 8th frame.
    frameId++;
    // Reads the last* values just snapshotted, so it must stay after the snapshot.
    boolean culledLastFrame = lastEntitiesCulled + lastBesCulled + lastBesFrustumCulled > 0;
    // The streak is capped at 1000 so it cannot grow without bound; only the threshold of 60
    // matters.
    if (culledLastFrame) zeroWinStreak = 0;
    else if (zeroWinStreak < 1000) zeroWinStreak++;
    // frameId & 7 is 0 on one frame in eight, which still runs occlusion. A cull on that frame
    // resets the streak at the next frameStart.
    probeSkipThisFrame = OnixConfig.adaptiveIdle && zeroWinStreak > 60 && (frameId & 7) != 0;

    // Drop the previous frame's frustum and roll the camera position.
    frustum = null;
    camX = x;
    camY = y;
    camZ = z;

    // Heap sample every 64 frames.
    if ((frameId & 63) == 0) {
      // frameId & 63 is 0 every 64th frame.
      Runtime rt = Runtime.getRuntime();
      long used = rt.totalMemory() - rt.freeMemory();
      winHeapSum += used;
      winHeapSamples++;
      if (used > winHeapPeak) winHeapPeak = used;
    }

    // Sub-0.0001 motion is just jitter — not worth a full invalidation.
    if (Double.isNaN(lastCamX)
        || Math.abs(x - lastCamX) > 0.0001
        || Math.abs(y - lastCamY) > 0.0001
        || Math.abs(z - lastCamZ) > 0.0001) {
      worldVersion++;
      // The last position only moves on a bump, so slow drift under 0.0001 per frame still adds up
      // and eventually triggers one.
      lastCamX = x;
      lastCamY = y;
      lastCamZ = z;
    }
    // Version and position maps are cleared together so their entries stay paired; each is bounded
    // at 8192.
    if (HIDDEN_ENTITY_VERSION.size() > 8192 || HIDDEN_ENTITY_POS.size() > 8192) {
      HIDDEN_ENTITY_VERSION.clear();
      HIDDEN_ENTITY_POS.clear();
    }
    if (HIDDEN_BE_VERSION.size() > 8192) HIDDEN_BE_VERSION.clear();
    if (VISIBLE_ENTITY_VERSION.size() > 8192 || VISIBLE_ENTITY_POS.size() > 8192) {
      VISIBLE_ENTITY_VERSION.clear();
      VISIBLE_ENTITY_POS.clear();
    }
    if (VISIBLE_BE_VERSION.size() > 8192) VISIBLE_BE_VERSION.clear();
    /* Zero after the last-frame snapshot above. */
    spentNanos = 0;
    frameReady = true;
    if (!frameHookFired) {
      frameHookFired = true;
    }
    /* Decide once per frame whether occlusion may run: a non-spectator player exists and no
     * shader mod gates it. */
    Minecraft mc = Minecraft.getInstance();
    // frameReady is always true here. Short-circuiting means shaderModPresent only runs with a
    // non-spectator player.
    occlusionActive =
        frameReady && mc.player != null && !mc.player.isSpectator() && !shaderModPresent();
    entityCullThisFrame =
        frameReady
            && occlusionActive
            && !probeSkipThisFrame
            && OnixConfig.entityOcclusion
            && !OnixCoreApi.suppressCulling();
  }

  private CullingState() {}
}
