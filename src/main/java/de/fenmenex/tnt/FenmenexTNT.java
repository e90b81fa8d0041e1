/*
 * Adds explosive blocks: sphere charges whose ids contain FenmenexTNT_ and directional tunnel
 * charges whose ids contain FenmenexTunnel_. A charge is armed by an empty-handed use, or by a 200
 * ms scan of positions recorded at placement that finds the block in an Open or Close state; both
 * paths call startCountdown. After four seconds of blinking and beeping, triggerExplosion
 * re-checks the block on the world thread, clears it, carves blocks, kills nearby entities and
 * plays sounds. Two concurrent maps keyed by "x,y,z" carry the shared state between placement,
 * breaking, scanning and the timers. In a plot world found by reflection, effects stay inside
 * allowed columns.
 */
package de.fenmenex.tnt;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector3i;

public class FenmenexTNT extends JavaPlugin {

    // Block IDs
    private static final String TNT_SMALL    = "FenmenexTNT_Small";
    private static final String TNT_MEDIUM   = "FenmenexTNT_Medium";
    private static final String TNT_LARGE    = "FenmenexTNT_Large";
    /**
     * getBaseTunnelName returns these base tunnel ids; isTunnelTNT matches any id holding the
     * FenmenexTunnel_ prefix, so Up and Down variants built from these names count as tunnel
     * charges too.
     */
    private static final String TUNNEL_SHORT = "FenmenexTunnel_Short";
    private static final String TUNNEL_MEDIUM = "FenmenexTunnel_Medium";
    private static final String TUNNEL_LONG  = "FenmenexTunnel_Long";

    private static final String FLINT_ITEM = "Furniture_Crude_Torch";

    // Explosion sound (goblin lobber bomb death)
    private int explosionSoundIndex = -1;
    // Countdown beep (SFX_Mouse_Alerted)
    private int beepSoundIndex = -1;

    // Performance limits
    private static final int PARTICLE_BUDGET = 200;        // Max particle spawns per window
    /**
     * Together with PARTICLE_BUDGET this caps sampled particle positions at 200 per 3000 ms
     * window. The budget is shared by sphere and tunnel explosions, so several blasts in one
     * window draw from the same 200.
     */
    private static final long PARTICLE_WINDOW_MS = 3000L;

    /**
     * Particle positions sampled in the current window; each carve method resets it to 0 when its
     * window has expired and raises it once per sampled position.
     */
    private int particlesSpawned = 0;
    /**
     * Starting at 0 means the first explosion always finds the window expired (now - 0 > 3000) and
     * opens a fresh one.
     */
    private long particleWindowStart = 0;

    // Timings
    private static final long COUNTDOWN_MS = 4000L;

    private static final float BLOCK_DROP_CHANCE = 0.30f;

    // Explosion radii in blocks
    private static final int TNT_SMALL_RADIUS  = 10;
    private static final int TNT_MEDIUM_RADIUS = 15;
    /**
     * getExplosionRadius picks one of these by substring, so the sphere reaches this many blocks
     * from the charge and entities take damage out to five blocks further.
     */
    private static final int TNT_LARGE_RADIUS  = 20;

    // Cylinder explosion radius
    private static final int TUNNEL_RADIUS = 5;

    // Cylinder tunnel lengths
    private static final int TUNNEL_SHORT_LENGTH = 20;
    private static final int TUNNEL_MEDIUM_LENGTH = 30;
    /**
     * The carve loop runs from step 0 to the length inclusive, so a Long tunnel cuts 41 disc
     * slices, the first at the charge itself.
     */
    private static final int TUNNEL_LONG_LENGTH = 40;

    /**
     * Red, green and blue in the 0 to 1 range for the debug cube drawn by blinkTNT.
     */
    private static final Vector3f BLINK_COLOR = new Vector3f(1.0f, 0.3f, 0.0f);

    // Active countdowns: blockPosKey → CountdownData
    private final ConcurrentHashMap<String, CountdownData> activeCountdowns = new ConcurrentHashMap<>();

    // Tracked TNT positions (blocks placed by players) → the world each was placed in
    private final ConcurrentHashMap<String, World> trackedTNTPositions = new ConcurrentHashMap<>();

    // Bluestone activation scanner
    private java.util.concurrent.ScheduledFuture<?> bluestoneScanner;
    // =========================================================
    // Constructor
    // =========================================================
    public FenmenexTNT(@Nonnull JavaPluginInit init) {
        super(init);
    }

    // =========================================================
    // setup() — register the use/place/break block systems
    // =========================================================
    @Override
    protected void setup() {
        // The systems are inner classes, so they see this instance's countdown and tracking maps;
        // they must be registered here, before the world starts sending block events.
        this.getEntityStoreRegistry().registerSystem(new TNTUseBlockSystem());
        this.getEntityStoreRegistry().registerSystem(new TNTPlaceBlockSystem());
        this.getEntityStoreRegistry().registerSystem(new TNTBreakBlockSystem());
    }

    /**
     * The scan starts 2000 ms after startup and repeats every 200 ms; if a sound lookup below
     * fails its index stays -1 and every sound send checks for that and is skipped.
     */
    @Override
    protected void start() {
        // Scan tracked TNT positions every 200ms for bluestone-activated TNT
        this.bluestoneScanner = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // Exceptions are swallowed because, under ScheduledExecutorService rules, a periodic
            // task that throws is not run again, which would end all scan-based activation.
            try { scanForBluestoneActivation(); } catch (Exception ignored) {}
        }, 2000, 200, TimeUnit.MILLISECONDS);
        // Explosion sound
        try { explosionSoundIndex = com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent.getAssetMap().getIndex("SFX_Goblin_Lobber_Bomb_Death"); } catch (Exception ignored) {}
        // Countdown beep
        try { beepSoundIndex = com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent.getAssetMap().getIndex("SFX_Mouse_Alerted"); } catch (Exception ignored) {}
    }

    @Override
    protected void shutdown() {
        // cancel(false) lets a run already in progress finish. The one-shot explosion timers are
        // not cancelled, but clearing activeCountdowns makes each of them fail its remove(key, cd)
        // check and return without detonating.
        if (this.bluestoneScanner != null) this.bluestoneScanner.cancel(false);
        for (CountdownData cd : activeCountdowns.values())
            if (cd.blinkTask != null) cd.blinkTask.cancel(false);
        activeCountdowns.clear();
        // Tracked positions are kept only in memory, so after a restart previously placed charges
        // are no longer scanned until placed again.
        trackedTNTPositions.clear();
    }

    // =========================================================
    // Helpers
    // =========================================================
    private static boolean isTNTBlock(String id) {
        if (id == null) return false;
        // A plain substring test: any id holding either prefix anywhere qualifies, including up
        // and down tunnel variants whose names merely extend a base id.
        return id.contains("FenmenexTNT_") || id.contains("FenmenexTunnel_");
    }

    private static boolean isNormalTNT(String id) {
        return id != null && id.contains("FenmenexTNT_");
    }

    private static boolean isTunnelTNT(String id) {
        return id != null && id.contains("FenmenexTunnel_");
    }

    /**
     * First match wins in the order Small, Medium, Large, and an id holding none falls back to the
     * small radius. Tunnel ids pass through here too, for example FenmenexTunnel_Medium yields 15.
     */
    private static int getExplosionRadius(String id) {
        if (id.contains("Small"))  return TNT_SMALL_RADIUS;
        if (id.contains("Medium")) return TNT_MEDIUM_RADIUS;
        if (id.contains("Large"))  return TNT_LARGE_RADIUS;
        return TNT_SMALL_RADIUS;
    }

    private static int getTunnelLength(String id) {
        // Same first-match rule as the radius lookup; an id with none of the words gets the short
        // length of 20.
        if (id.contains("Short"))  return TUNNEL_SHORT_LENGTH;
        if (id.contains("Medium")) return TUNNEL_MEDIUM_LENGTH;
        if (id.contains("Long"))   return TUNNEL_LONG_LENGTH;
        return TUNNEL_SHORT_LENGTH;
    }

    // Determine tunnel direction from block ID or rotation state
    private int[] getTunnelDirection(String blockId, World world, Vector3i pos) {
        // Check if it's an up/down tunnel variant
        if (blockId.contains("Up")) {
            // The result is a unit step {dx, dy, dz}. Up and Down in the id win over any rotation,
            // so a vertical variant always carves straight up or down.
            return new int[]{0, 1, 0};
        }
        if (blockId.contains("Down")) {
            return new int[]{0, -1, 0};
        }
        // Horizontal tunnel — check rotation
        try {
            // The chunk lookup only confirms the column's chunk is available before the rotation
            // is read. Rotation 0 to 3 maps to -Z, -X, +Z, +X; any other index, a missing chunk or
            // a failure gives -Z.
            var chunk = WorldBlocks.getChunk(world,
                com.hypixel.hytale.math.util.ChunkUtil.indexChunkFromBlock(pos.x, pos.z));
            if (chunk != null) {
                int rotIndex = WorldBlocks.getRotationIndex(world, pos.x, pos.y, pos.z);
                return switch (rotIndex) {
                    case 0 -> new int[]{0, 0, -1};
                    case 1 -> new int[]{-1, 0, 0};
                    case 2 -> new int[]{0, 0, 1};
                    case 3 -> new int[]{1, 0, 0};
                    default -> new int[]{0, 0, -1};
                };
            }
        } catch (Exception e) {}
        // Fallback direction, same as rotation 0.
        return new int[]{0, 0, -1};
    }

    // Get base tunnel ID (Short/Medium/Long)
    private static String getBaseTunnelName(String blockId) {
        // Maps any tunnel id, including Up and Down variants, to its base id by the same
        // first-match order; an unrecognised id maps to the short tunnel.
        if (blockId.contains("Short")) return TUNNEL_SHORT;
        if (blockId.contains("Medium")) return TUNNEL_MEDIUM;
        if (blockId.contains("Long")) return TUNNEL_LONG;
        return TUNNEL_SHORT;
    }

    private static String posKey(Vector3i p) {
        // Builds keys such as "3,-2,10" from x 3, y -2, z 10. The scan splits on commas to recover
        // the three ints, and minus signs survive because only commas separate the parts.
        return p.x + "," + p.y + "," + p.z;
    }

    private static String posKey(int x, int y, int z) {
        return x + "," + y + "," + z;
    }

    // =========================================================
    // Countdown data
    // =========================================================
    private static class CountdownData {
        /**
         * The world the countdown belongs to; the explosion and all block checks run on this
         * world.
         */
        final World world;
        final Vector3i pos;
        final String blockId;
        final long startTime;
        /**
         * Assigned by startCountdown right after construction; cancelled by the countdown's own
         * timer, by breaking the block and by shutdown.
         */
        java.util.concurrent.ScheduledFuture<?> blinkTask;
        /**
         * Written by the timer thread and read by blink ticks on scheduler threads, so volatile
         * makes the change visible to the next tick.
         */
        volatile boolean exploded = false;

        CountdownData(World world, Vector3i pos, String blockId) {
            this.world = world;
            // Copied so that later changes to the caller's mutable vector cannot move the
            // countdown.
            this.pos = new Vector3i(pos.x, pos.y, pos.z);
            this.blockId = blockId;
            // Wall-clock start that blinkTNT subtracts from to find how far into the four seconds
            // it is.
            this.startTime = System.currentTimeMillis();
        }
    }

    // =========================================================
    // startCountdown — TNT activated, start blink + timer
    // =========================================================
    private void startCountdown(World world, Vector3i pos, String blockId) {
        String key = posKey(pos);
        // One countdown per position: activating a block that already counts down does nothing,
        // whether the second activation comes from a use or from the scan.
        if (activeCountdowns.containsKey(key)) return;

        CountdownData cd = new CountdownData(world, pos, blockId);
        // The entry is stored before the timers are scheduled, so the scan and the break handler
        // can see this countdown as soon as the tasks exist.
        activeCountdowns.put(key, cd);

        // Blink every 50ms
        cd.blinkTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> blinkTNT(cd), 0, 50, TimeUnit.MILLISECONDS
        );

        // After 4s: explode
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            // The flag is set first so that a blink tick still queued sees it and draws nothing.
            // The entry is removed from both maps before detonating so the bluestone scan cannot
            // start a second countdown on the same position. A countdown that is no longer the
            // active one at its position (its TNT was broken) detonates nothing.
            cd.exploded = true;
            if (cd.blinkTask != null) cd.blinkTask.cancel(false);
            // The two-argument remove succeeds only if this same CountdownData is still mapped.
            // After a break and a new activation a newer object sits under the key, so this older
            // timer stops and the newer one keeps its entry.
            if (!activeCountdowns.remove(key, cd)) return;
            trackedTNTPositions.remove(key);
            triggerExplosion(cd);
        }, COUNTDOWN_MS, TimeUnit.MILLISECONDS);
    }

    // =========================================================
    // blinkTNT — debug cube around the block + countdown beep.
    // The blink period shrinks as the countdown runs out.
    // =========================================================
    private void blinkTNT(CountdownData cd) {
        // Runs every 50 ms on a scheduler thread until cancelled; each tick decides on its own
        // from elapsed time whether the cube is shown.
        try {
            long elapsed = System.currentTimeMillis() - cd.startTime;
            if (elapsed >= COUNTDOWN_MS || cd.exploded) return;
            // Half a period on, half off: 500 ms periods for the first two seconds, 250 ms up to
            // three seconds, then 100 ms until the end.
            long periodMs = elapsed < 2000L ? 500L : (elapsed < 3000L ? 250L : 100L);
            // A tick draws only in the even half of its period. Example: at 2600 ms the period is
            // 250, its half 125, and 2600 / 125 = 20 is even, so it draws; at 2700 ms the quotient
            // is 21 and the tick is skipped.
            if ((elapsed / (periodMs / 2L)) % 2 != 0) return;
            // The +0.5 offsets put the cube on the centre of the block rather than its corner.
            float x = cd.pos.x + 0.5f, y = cd.pos.y + 0.5f, z = cd.pos.z + 0.5f;
            float size = 1.05f;
            // A uniform scale of 1.05 on the diagonal with the translation in entries 12 to 14, so
            // the cube sits just outside the block's faces.
            float[] matrix = new float[] {
                size, 0, 0, 0,  0, size, 0, 0,  0, 0, size, 0,  x, y, z, 1
            };
            // The fourth argument shrinks with the period, for example 0.3 for 500 ms and 0.1 for
            // 100 ms; the last grows linearly from 0.3 at the start to 0.8 at four seconds.
            com.hypixel.hytale.protocol.packets.player.DisplayDebug pkt =
                new com.hypixel.hytale.protocol.packets.player.DisplayDebug(
                    com.hypixel.hytale.protocol.DebugShape.Cube, matrix, BLINK_COLOR,
                    (periodMs / 2000f) + 0.05f, (byte) 0, null, 0.3f + 0.5f * (elapsed / (float) COUNTDOWN_MS));
            // Send the cube and the beep to every player
            for (PlayerRef p : Universe.get().getPlayers()) {
                // Each player has its own try, so a failed send to one player does not stop the
                // cube and beep reaching the rest.
                try {
                    p.getPacketHandler().writeNoCache(pkt);
                    if (beepSoundIndex >= 0) {
                        com.hypixel.hytale.protocol.Position pp = new com.hypixel.hytale.protocol.Position(x, y, z);
                        com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D s = new com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D(
                            beepSoundIndex, com.hypixel.hytale.protocol.SoundCategory.SFX, pp, 4.0f, 12.0f);
                        p.getPacketHandler().writeNoCache(s);
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    // =========================================================
    // triggerExplosion — remove TNT block + destroy blocks
    // =========================================================
    private void triggerExplosion(CountdownData cd) {
        // The timer fires on a scheduler thread; block reads and writes are handed to the world's
        // own thread through execute.
        cd.world.execute(() -> {
            try {
                // The block is read again because it may have changed during the four seconds; an
                // empty or missing lookup ends the explosion.
                BlockType current = WorldBlocks.getBlockType(cd.world, cd.pos);
                if (current == null) return;
                String id = current.getId();
                // A countdown whose block was replaced while it ran ends here.
                if (id == null || !isTNTBlock(id)) return;

                // The direction must be read before the charge is cleared, since
                // getTunnelDirection takes the rotation from the block at this position. It uses
                // the id captured at activation, not the current one.
                int[] direction = null;
                if (isTunnelTNT(cd.blockId)) {
                    direction = getTunnelDirection(cd.blockId, cd.world, cd.pos);
                }

                // Remove the TNT block itself
                WorldBlocks.setBlock(cd.world, cd.pos.x, cd.pos.y, cd.pos.z, "Empty", 1028);

                // Destroy blocks based on TNT type
                if (isNormalTNT(cd.blockId)) {
                    // Sphere and tunnel are chosen by the id captured at activation. For a tunnel
                    // id getTunnelDirection always returns an array, so the tunnel branch runs
                    // whenever the sphere one does not.
                    performSphereExplosion(cd);
                } else if (direction != null) {
                    performCylinderExplosion(cd, direction);
                }

                // One sound at the charge's centre, after the carving, in addition to the sampled
                // sounds each carve method schedules.
                spawnExplosionEffects(cd.world, cd.pos, getExplosionRadius(cd.blockId));

            } catch (Exception ignored) {}
        });
    }

    private void performSphereExplosion(CountdownData cd) {
        int radius = getExplosionRadius(cd.blockId);
        // Damage reach is the radius plus five, for example 15 + 5 = 20 blocks from the block
        // centre for a medium charge.
        Vector3d center = new Vector3d(cd.pos.x + 0.5, cd.pos.y + 0.5, cd.pos.z + 0.5);

        // Inside the plot world, confine the explosion to what the plot mod
        // allows. Otherwise (and whenever the plot mod is absent) explode freely.
        if (plotConfined(cd.world)) {
            // The plot variant passes the charge position as origin, so every column and entity is
            // checked against the charge's column.
            manualSphereDestruction(cd.world, cd.pos, radius, true);
            damageNearbyEntities(cd.world, center, radius + 5, 50.0f, cd.pos, true);
            return;
        }
        manualSphereDestruction(cd.world, cd.pos, radius);
        damageNearbyEntities(cd.world, center, radius + 5, 50.0f);
    }

    private void manualSphereDestruction(World world, Vector3i center, int radius) {
        // Non-plot entry point; it carves every column in the radius without consulting the plot
        // mod.
        manualSphereDestruction(world, center, radius, false);
    }

    // Destroys every block inside the radius (except empty and bedrock) with
    // one direct setBlock pass. plotOnly limits the writes to what the plot
    // mod allows.
    private void manualSphereDestruction(World world, Vector3i center, int radius, boolean plotOnly) {
        int destroyed = 0;
        // A position is inside when x² + y² + z² ≤ r². For radius 10 the loops test 21³ = 9261
        // offsets, of which about 4,200 fall inside.
        int radiusSquared = radius * radius;
        java.util.Random rand = new java.util.Random();
        long now = System.currentTimeMillis();
        // Lazy window reset: the budget is refilled only when an explosion starts more than 3000
        // ms after the window opened.
        if (now - particleWindowStart > PARTICLE_WINDOW_MS) {
            particlesSpawned = 0;
            particleWindowStart = now;
        }
        // Filled during the carve and only read by the deferred task scheduled afterwards.
        java.util.List<int[]> particlePos = new java.util.ArrayList<>();
        java.util.List<int[]> soundPos = new java.util.ArrayList<>();
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    int distSq = x * x + y * y + z * z;
                    if (distSq <= radiusSquared) {
                        int worldX = center.x + x;
                        int worldY = center.y + y;
                        int worldZ = center.z + z;
                        // Skip columns the plot mod does not allow to change
                        if (plotOnly && !plotAllows(world, center.x, center.z, worldX, worldZ)) continue;
                        Vector3i blockPos = new Vector3i(worldX, worldY, worldZ);
                        BlockType blockType = WorldBlocks.getBlockType(world, blockPos);
                        if (blockType != null) {
                            String blockId = blockType.getId();
                            // Skips null or empty ids, "Empty", and any id containing
                            // "Bedrock"; only blocks that pass are counted and sampled.
                            if (blockId != null && !blockId.isEmpty()
                                    && !blockId.equals("Empty") && !blockId.contains("Bedrock")) {
                                // Destroyed blocks are written straight to Empty, so nothing is
                                // dropped.
                                WorldBlocks.setBlock(world, worldX, worldY, worldZ, "Empty", 1028);
                                destroyed++;
                                // Each destroyed block has a 1 in 100 chance to become a particle
                                // point while the window budget lasts; 4,000 destroyed blocks give
                                // about 40 points.
                                if (rand.nextInt(100) == 0 && particlesSpawned < PARTICLE_BUDGET) {
                                    particlePos.add(new int[]{worldX, worldY, worldZ});
                                    particlesSpawned++;
                                }
                                // Sounds are sampled at 1 in 150 with no budget, so 4,000
                                // destroyed blocks give about 27 sound points.
                                if (rand.nextInt(150) == 0) {
                                    soundPos.add(new int[]{worldX, worldY, worldZ});
                                }
                            }
                        }
                    }
                }
            }
        }
        // Spawn particles/sounds in a deferred world tick and broadcast them to
        // every player. Particles and sounds use separate random samples.
        // The sample lists are complete before this task is scheduled and are not changed
        // afterwards. The effects are sent 100 ms later on the world thread.
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            // The scheduler waits 100 ms and then hands the broadcast to the world thread.
            world.execute(() -> {
                try {
                    java.util.Collection<PlayerRef> players = Universe.get().getPlayers();
                    // A separate generator, used only for pitch variation.
                    java.util.Random pr = new java.util.Random();
                    // Particles for every sampled position
                    for (int[] pt : particlePos) {
                        try {
                            com.hypixel.hytale.protocol.Position pp = new com.hypixel.hytale.protocol.Position(pt[0] + 0.5, pt[1] + 0.5, pt[2] + 0.5);
                            com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem pkt = new com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem(
                                "Explosion_Small", pp, (com.hypixel.hytale.protocol.Direction) null, 2.0f, (com.hypixel.hytale.protocol.Color) null, 0.0f);
                            // Each packet goes to every player on the server, not only those near
                            // the explosion.
                            for (PlayerRef p : players) p.getPacketHandler().writeNoCache(pkt);
                        } catch (Exception ignored) {}
                    }
                    // Explosion sound per sampled position with varied pitch
                    if (explosionSoundIndex >= 0) {
                        for (int[] pt : soundPos) {
                            try {
                                com.hypixel.hytale.protocol.Position pp = new com.hypixel.hytale.protocol.Position(pt[0] + 0.5, pt[1] + 0.5, pt[2] + 0.5);
                                // Pitch is spread evenly between 0.7 and 1.3.
                                float pitch = 0.7f + pr.nextFloat() * 0.6f;
                                com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D s = new com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D(
                                    explosionSoundIndex, com.hypixel.hytale.protocol.SoundCategory.SFX, pp, 1.0f, pitch);
                                for (PlayerRef p : players) p.getPacketHandler().writeNoCache(s);
                            } catch (Exception ignored) {}
                        }
                    }
                } catch (Exception ignored) {}
            });
        }, 100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private void performCylinderExplosion(CountdownData cd, int[] direction) {
        int radius = TUNNEL_RADIUS;
        int length = getTunnelLength(cd.blockId);

        int destroyed = 0;
        // Using (5 + 0.5)² = 30.25 rounds the disc outward: offset (5, 2) with 29 is kept, offset
        // (5, 3) with 34 is not. Each disc then holds 97 positions, so a short tunnel tests at
        // most 21 × 97 = 2037.
        double radiusSquared = (radius + 0.5) * (radius + 0.5);
        java.util.Random rand = new java.util.Random();
        java.util.List<int[]> particlePos = new java.util.ArrayList<>();
        java.util.List<int[]> soundPos = new java.util.ArrayList<>();
        long now = System.currentTimeMillis();
        // Same lazy window reset as the sphere carve, sharing the same budget counters.
        if (now - particleWindowStart > PARTICLE_WINDOW_MS) {
            particlesSpawned = 0;
            particleWindowStart = now;
        }
        // Checked once per explosion; when true, every disc position is tested against the plot
        // mod from the charge's column.
        boolean plotCylinder = plotConfined(cd.world);

        // Carve a disc at each step along the direction.
        for (int step = 0; step <= length; step++) {
            // The disc centre moves one block per step along the direction; step 0 is the charge's
            // own, already cleared, position.
            int cx = cd.pos.x + direction[0] * step;
            int cy = cd.pos.y + direction[1] * step;
            int cz = cd.pos.z + direction[2] * step;

            for (int i = -radius; i <= radius; i++) {
                for (int j = -radius; j <= radius; j++) {
                    if (i * i + j * j > radiusSquared) continue;

                    int wx, wy, wz;
                    // The disc lies across the direction: along X it spans Y and Z, along Y it
                    // spans X and Z, and along Z it spans X and Y.
                    if (direction[0] != 0) {
                        wx = cx; wy = cy + i; wz = cz + j;
                    } else if (direction[1] != 0) {
                        wx = cx + i; wy = cy; wz = cz + j;
                    } else {
                        wx = cx + i; wy = cy + j; wz = cz;
                    }
                    // Like the sphere, only the x and z of each position are tested, from the
                    // charge's column as origin.
                    if (plotCylinder && !plotAllows(cd.world, cd.pos.x, cd.pos.z, wx, wz)) continue;
                    Vector3i blockPos = new Vector3i(wx, wy, wz);
                    BlockType blockType = WorldBlocks.getBlockType(cd.world, blockPos);
                    if (blockType != null) {
                        String blockId = blockType.getId();
                        if (blockId != null && !blockId.isEmpty()
                            && !blockId.equals("Empty")
                            && !blockId.contains("Bedrock")) {
                            WorldBlocks.setBlock(cd.world, wx, wy, wz, "Empty", 1028);
                            destroyed++;
                            // Same 1 in 100 particle and 1 in 150 sound sampling as the sphere
                            // carve, with the same shared budget.
                            if (rand.nextInt(100) == 0 && particlesSpawned < PARTICLE_BUDGET) {
                                particlePos.add(new int[]{wx, wy, wz});
                                particlesSpawned++;
                            }
                            if (rand.nextInt(150) == 0) soundPos.add(new int[]{wx, wy, wz});
                        }
                    }
                }
            }
        }

        // Deferred world-tick particles+sounds broadcast so every player
        // receives them (same pattern as the sphere explosion).
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            // Same 100 ms delay and world-thread broadcast as in the sphere carve.
            cd.world.execute(() -> {
                try {
                    java.util.Collection<PlayerRef> players = Universe.get().getPlayers();
                    java.util.Random pr = new java.util.Random();
                    for (int[] pt : particlePos) {
                        try {
                            com.hypixel.hytale.protocol.Position pp = new com.hypixel.hytale.protocol.Position(pt[0] + 0.5, pt[1] + 0.5, pt[2] + 0.5);
                            com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem pkt = new com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem(
                                "Explosion_Small", pp, (com.hypixel.hytale.protocol.Direction) null, 2.0f, (com.hypixel.hytale.protocol.Color) null, 0.0f);
                            for (PlayerRef p : players) p.getPacketHandler().writeNoCache(pkt);
                        } catch (Exception ignored) {}
                    }
                    if (explosionSoundIndex >= 0) {
                        for (int[] pt : soundPos) {
                            try {
                                com.hypixel.hytale.protocol.Position pp = new com.hypixel.hytale.protocol.Position(pt[0] + 0.5, pt[1] + 0.5, pt[2] + 0.5);
                                float pitch = 0.7f + pr.nextFloat() * 0.6f;
                                com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D s = new com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D(
                                    explosionSoundIndex, com.hypixel.hytale.protocol.SoundCategory.SFX, pp, 1.0f, pitch);
                                for (PlayerRef p : players) p.getPacketHandler().writeNoCache(s);
                            } catch (Exception ignored) {}
                        }
                    }
                } catch (Exception ignored) {}
            });
        }, 100, java.util.concurrent.TimeUnit.MILLISECONDS);

        // The damage sphere is centred halfway along the tunnel. Example: length 30 along +X from
        // x = 10 gives a centre x of 10.5 + 15 = 25.5.
        Vector3d center = new Vector3d(
            cd.pos.x + 0.5 + direction[0] * length * 0.5,
            cd.pos.y + 0.5 + direction[1] * length * 0.5,
            cd.pos.z + 0.5 + direction[2] * length * 0.5
        );
        // Length 30 gives a reach of 35 from the midpoint, which covers the whole tunnel and
        // reaches well past both of its ends.
        double dmgRadius = Math.max(length, radius) + 5;
        // Confine entity damage to the plot for in-plot cylinders
        damageNearbyEntities(cd.world, center, dmgRadius, 40.0f, cd.pos, plotCylinder);
    }

    // =========================================================
    // damageNearbyEntities — damage entities in radius
    // =========================================================
    private void damageNearbyEntities(World world, Vector3d center, double radius, float maxDamage) {
        // Without an origin the plot test can never apply, so every entity in range is hit.
        damageNearbyEntities(world, center, radius, maxDamage, null, false);
    }

    // Overload with plot bounding: when plotOnly is true only entities whose
    // block column the plot mod allows are damaged. plotOnly=false damages
    // every entity in range.
    private void damageNearbyEntities(World world, Vector3d center, double radius, float maxDamage, Vector3i origin, boolean plotOnly) {
        try {
            Store<EntityStore> store = world.getEntityStore().getStore();
            double radiusSq = radius * radius;

            // Visits every chunk of the store's entities; entities without a transform are
            // skipped.
            store.forEachChunk((chunk, buf) -> {
                int size = chunk.size();
                for (int i = 0; i < size; i++) {
                    try {
                        TransformComponent t = chunk.getComponent(i, TransformComponent.getComponentType());
                        if (t == null) continue;
                        Vector3d ePos = t.getPosition();

                        double dx = center.x() - ePos.x();
                        double dy = center.y() - ePos.y();
                        double dz = center.z() - ePos.z();
                        // Squared distances are compared, so no square root is needed; an entity
                        // exactly on the radius is still hit.
                        if (dx * dx + dy * dy + dz * dz > radiusSq) continue;
                        // Skip entities outside the plot when confined
                        if (plotOnly && origin != null
                                && !plotAllows(world, origin.x, origin.z,
                                        (int) Math.floor(ePos.x()), (int) Math.floor(ePos.z()))) continue;

                        // The entity's reference is checked before use, since an entity that no
                        // longer exists is skipped.
                        Ref<EntityStore> ref = chunk.getReferenceTo(i);
                        if (ref == null || !ref.isValid()) continue;

                        // Any in-range entity takes a fixed lethal amount of
                        // environment damage; maxDamage is not applied.
                        float dmgAmount = 9999.0f;
                        // The same amount hits every entity in range, whatever its distance from
                        // the centre.
                        Damage damage = new Damage(new Damage.EnvironmentSource("explosion"), DamageCause.ENVIRONMENT, dmgAmount);
                        // The damage is applied by invoking it on the store for that entity; a
                        // failure for one entity is caught and the loop moves on.
                        store.invoke(ref, damage);
                    } catch (Exception ignored) {}
                }
            });
        } catch (Exception ignored) {}
    }

    // =========================================================
    // Plot-world blast containment (soft dependency)
    // =========================================================
    // The plot mod is resolved reflectively so this plugin builds without a
    // compile dependency on it; if the class is absent (or the plot-world
    // lookup fails) the guards are no-ops, while a failed per-column check
    // leaves that column untouched. When plotConfined() is true the explosion is
    // restricted to what the plot mod allows: block carves only touch allowed
    // columns and only entities in allowed columns take damage.
    private static volatile boolean PLOT_RESOLVED = false;
    /**
     * Cached reflective handles; resolvePlot sets all three or none, so a null means the plot mod
     * is not usable.
     */
    private static java.lang.reflect.Method PLOT_CAN_MOVE = null;
    private static java.lang.reflect.Method PLOT_GET = null;
    private static java.lang.reflect.Method PLOT_WORLD_NAME = null;

    private static void resolvePlot() {
        // Double-checked lookup: the volatile flag is set only after the handles are assigned, so
        // a thread that sees true also sees the handles.
        if (PLOT_RESOLVED) return;
        synchronized (FenmenexTNT.class) {
            // Checked again under the lock so two threads arriving together resolve only once.
            if (PLOT_RESOLVED) return;
            try {
                // Resolution runs once per class load; if the plot class cannot be found now, it
                // is not looked up again later.
                Class<?> plotWorld = Class.forName("de.fenmenex.plotworld.FenmenexPlotWorld");
                PLOT_CAN_MOVE = plotWorld.getMethod("canMoveBlock", String.class, int.class, int.class, int.class, int.class);
                PLOT_GET = plotWorld.getMethod("get");
                PLOT_WORLD_NAME = plotWorld.getMethod("plotWorldName");
            } catch (Throwable t) {
                // Catching Throwable also covers linkage errors; clearing all three keeps a partly
                // found set of methods from being used.
                PLOT_CAN_MOVE = null; PLOT_GET = null; PLOT_WORLD_NAME = null;
            }
            PLOT_RESOLVED = true;
        }
    }

    /** True iff a plot exists and {@code world} is that plot world. */
    private boolean plotConfined(World world) {
        // get is called as a static method for the plot instance, and plotWorldName on that
        // instance. Any failure returns false, and the explosion is not confined.
        try {
            resolvePlot();
            if (PLOT_GET == null || PLOT_WORLD_NAME == null || world == null) return false;
            Object plot = PLOT_GET.invoke(null);
            if (plot == null) return false;
            Object plotWorldName = PLOT_WORLD_NAME.invoke(plot);
            return plotWorldName != null && plotWorldName.equals(world.getName());
        } catch (Throwable t) { return false; }
    }

    /** Asks the plot mod whether (targetX,targetZ) may be changed from
     *  (fromX,fromZ); true when the plot mod is absent, false when the call
     *  fails or gives no answer. */
    private boolean plotAllows(World world, int fromX, int fromZ, int targetX, int targetZ) {
        // canMoveBlock is called statically with the world name, the source column and the target
        // column.
        try {
            resolvePlot();
            // Because resolvePlot sets all handles or none, this mod-absent branch is not taken
            // when plotConfined returned true.
            if (PLOT_CAN_MOVE == null || world == null) return true;
            String name = world.getName();
            if (name == null) return true;
            Object res = PLOT_CAN_MOVE.invoke(null, name, fromX, fromZ, targetX, targetZ);
            // Only a Boolean true allows the column; null or any other result type blocks it.
            return (res instanceof Boolean) && (Boolean) res;
        } catch (Throwable t) { return false; }
    }

    // =========================================================
    // spawnExplosionEffects — sound at center
    // =========================================================
    private void spawnExplosionEffects(World world, Vector3i center, int explosionRadius) {
        try {
            // Centred on the block, like the other effect positions.
            com.hypixel.hytale.protocol.Position pos = new com.hypixel.hytale.protocol.Position(center.x + 0.5, center.y + 0.5, center.z + 0.5);
            for (PlayerRef player : Universe.get().getPlayers()) {
                try {
                    if (explosionSoundIndex >= 0) {
                        com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D snd = new com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D(
                            explosionSoundIndex, com.hypixel.hytale.protocol.SoundCategory.SFX, pos, 1.0f, 1.0f);
                        player.getPacketHandler().writeNoCache(snd);
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    // =========================================================
    // explosionTool — ItemTool with power 10 for the common block groups
    // =========================================================
    private static com.hypixel.hytale.server.core.asset.type.item.config.ItemTool explosionTool() {
        // Fifteen group names, each turned into one spec with the same power of 10 in array order.
        String[] groups = {
            "SoftBlocks","SoftWoods","Soils","Woods","Rocks","VolcanicRocks",
            "Benches","OreCopper","OreIron","OreSilver","OreGold",
            "OreCobalt","OreThorium","OreMithril","OreAdamantite"
        };
        com.hypixel.hytale.server.core.asset.type.item.config.ItemToolSpec[] specs =
            new com.hypixel.hytale.server.core.asset.type.item.config.ItemToolSpec[groups.length];
        for (int i = 0; i < groups.length; i++)
            specs[i] = new com.hypixel.hytale.server.core.asset.type.item.config.ItemToolSpec(
                groups[i], 10.0f, 0);
        // Built with no durability-loss block types.
        return new com.hypixel.hytale.server.core.asset.type.item.config.ItemTool(
            specs, 1.0f,
            new com.hypixel.hytale.server.core.asset.type.item.config.ItemTool.DurabilityLossBlockTypes[0]);
    }

    // =========================================================
    // setField — reflection helper for private fields
    // =========================================================
    private static void setField(Object obj, String fieldName, Object value) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a field declared in a
            // superclass is not found and the call does nothing.
            java.lang.reflect.Field f = obj.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            f.set(obj, value);
        } catch (Exception ignored) {}
    }

    // =========================================================
    // scanForBluestoneActivation — start a countdown for tracked TNT
    // whose state is Open/Close; drop positions that no longer hold TNT
    // =========================================================
    private void scanForBluestoneActivation() {
        // Runs on the scheduler thread. The concurrent map allows keys to be removed from
        // world tasks while this loop iterates over it.
        for (String key : trackedTNTPositions.keySet()) {
            // Positions that already count down are skipped before any world task is queued.
            if (activeCountdowns.containsKey(key)) continue;
            // Keys come from posKey, so each splits into three integers.
            String[] parts = key.split(",");
            if (parts.length != 3) continue;
            int x = Integer.parseInt(parts[0]);
            int y = Integer.parseInt(parts[1]);
            int z = Integer.parseInt(parts[2]);
            try {
                // Only the world the TNT was placed in is checked, on that world's own thread.
                Universe.get().getWorlds().forEach((name, world) -> {
                    if (world != trackedTNTPositions.get(key)) return;
                    // The block check runs on the world's thread, so each scan queues one task per
                    // tracked, idle position.
                    world.execute(() -> {
                        try {
                            Vector3i pos = new Vector3i(x, y, z);
                            BlockType bt = WorldBlocks.getBlockType(world, pos);
                            // A missing block or one that is no longer a charge drops the position
                            // from tracking, so it is not checked again.
                            if (bt == null) { trackedTNTPositions.remove(key); return; }
                            String id = bt.getId();
                            if (id == null || !isTNTBlock(id)) {
                                trackedTNTPositions.remove(key);
                                return;
                            }
                            // Only a state name containing Open or Close counts as activation; any
                            // other or no state leaves the block waiting for the next scan.
                            String state = bt.getStateForBlock(bt);
                            if (state != null && (state.contains("Open") || state.contains("Close"))) {
                                try {
                                    // The state goes back to default before the countdown starts,
                                    // so the block no longer reports Open or Close to later scans.
                                    WorldBlocks.setBlockInteractionState(world, pos, bt, "default");
                                } catch (Exception ignored) {}
                                // The id read now is passed, so the countdown uses the block as it
                                // stands at activation.
                                startCountdown(world, pos, id);
                            }
                        } catch (Exception ignored) {}
                    });
                });
            } catch (Exception ignored) {}
        }
    }

    // =========================================================
    // TNTUseBlockSystem — right-click activation (ignite countdown)
    // =========================================================
    public class TNTUseBlockSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Post> {

        public TNTUseBlockSystem() {
            // Handles the post phase of block use, after the use itself has been processed.
            super(UseBlockEvent.Post.class);
        }

        @Nullable
        @Override
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index,
                           @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull UseBlockEvent.Post event) {

            // Only charges react; any other used block returns at once.
            BlockType blockType = event.getBlockType();
            if (blockType == null) return;
            String blockId = blockType.getId();
            if (blockId == null || !isTNTBlock(blockId)) return;

            InteractionContext ctx = event.getContext();
            if (ctx == null) return;
            ItemStack heldItem = ctx.getHeldItem();
            // Activation needs an empty hand; holding any item leaves the block untouched.
            if (heldItem != null && !heldItem.isEmpty()) return;

            Vector3i targetBlock = event.getTargetBlock();
            // The world comes from the command buffer's external data, so the countdown is tied to
            // the world where the use happened.
            World world = commandBuffer.getExternalData().getWorld();
            if (world == null) return;

            // startCountdown returns silently when one already runs here, so the message below is
            // still sent on a repeated use.
            startCountdown(world, targetBlock, blockId);
            try {
                // Only an entity with a PlayerRef component gets the message; for other entities
                // it is skipped.
                PlayerRef ref = chunk.getComponent(index, PlayerRef.getComponentType());
                if (ref != null) ref.sendMessage(Message.raw("TNT activated! 4 seconds to detonation!"));
            } catch (Exception ignored) {}
        }
    }

    // =========================================================
    // TNTPlaceBlockSystem — track placed TNT blocks for bluestone scanning
    // =========================================================
    public class TNTPlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {

        public TNTPlaceBlockSystem() {
            super(PlaceBlockEvent.class);
        }

        @Nullable
        @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Override
        public void handle(int index,
                           @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull PlaceBlockEvent event) {
            // Placement is recognised by the item's id, not the block type, so the item must carry
            // a charge id.
            ItemStack item = event.getItemInHand();
            if (item == null) return;
            String itemId = item.getItemId();
            if (itemId == null || !isTNTBlock(itemId)) return;

            Vector3i targetBlock = event.getTargetBlock();
            World world = commandBuffer.getExternalData().getWorld();
            if (world == null) return;

            // For directional tunnel TNT: set up/down variant (place 50ms after vanilla)
            if (isTunnelTNT(itemId)) {
                // The placing entity's position decides the variant; without a transform the block
                // keeps its horizontal form.
                TransformComponent t = chunk.getComponent(index, TransformComponent.getComponentType());
                if (t != null) {
                    double playerY = t.getPosition().y();
                    Vector3i capturedPos = new Vector3i(targetBlock.x, targetBlock.y, targetBlock.z);
                    // Any Up or Down already in the id is stripped first, so the suffix is not
                    // doubled.
                    String baseId = itemId.replace("Up", "").replace("Down", "");
                    // The player's Y is cut to an int. Example: at Y 64.7 the base is 64, a target
                    // at 66 becomes Up, one at 61 becomes Down, and targets from 62 to 65 stay
                    // horizontal.
                    if (targetBlock.y > (int)playerY + 1) {
                        // After 50 ms the variant is written on the world thread, replacing the
                        // block placed by the normal placement.
                        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                            world.execute(() -> WorldBlocks.setBlock(world, capturedPos.x, capturedPos.y, capturedPos.z, baseId + "Up"));
                        }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
                    } else if (targetBlock.y < (int)playerY - 2) {
                        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                            world.execute(() -> WorldBlocks.setBlock(world, capturedPos.x, capturedPos.y, capturedPos.z, baseId + "Down"));
                        }, 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
                    }
                }
            }

            String key = posKey(targetBlock);
            // Every placed charge is tracked, keyed by position and mapped to its world; placing
            // again at the same spot overwrites the earlier entry.
            trackedTNTPositions.put(key, world);
        }
    }

    // =========================================================
    // TNTBreakBlockSystem — clean up tracking when TNT is broken
    // =========================================================
    public class TNTBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

        public TNTBreakBlockSystem() {
            super(BreakBlockEvent.class);
        }

        @Nullable
        @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Override
        public void handle(int index,
                           @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull BreakBlockEvent event) {
            // Unlike placement, breaking is recognised by the block's type.
            BlockType blockType = event.getBlockType();
            if (blockType == null) return;
            String blockId = blockType.getId();
            if (blockId == null || !isTNTBlock(blockId)) return;

            String key = posKey(event.getTargetBlock());
            // Dropping the position stops the scan from arming this spot again until a charge is
            // placed there.
            trackedTNTPositions.remove(key);
            // Cancels the blink as well as dropping the entry, which stops the scheduled explosion.
            // Without the entry, a later scan or click may start a fresh countdown here.
            CountdownData cd = activeCountdowns.remove(key);
            // Removing the entry makes the pending timer's remove(key, cd) fail, so it returns
            // without detonating.
            if (cd != null && cd.blinkTask != null) cd.blinkTask.cancel(false);
        }
    }
}
