// Stand-in for the game server itself: a small console that starts a universe with the world
// "default" and one connected player, loads the plugin jar named on the command line as the server
// does, and lets that player act through typed commands, one a line (see the README).
package standin;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginLoader;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import de.fenmenex.plotworld.FenmenexPlotWorld;
import org.joml.Vector3d;
import org.joml.Vector3i;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Console {

    private static final String USAGE = "usage: world NAME | plots NAME | fill X1 Y1 Z1 X2 Y2 Z2 ID | player X Y Z"
        + " | npc X Y Z | place X Y Z ITEM [ROT] | use X Y Z [ITEM] | break X Y Z | signal X Y Z STATE | wait MS"
        + " | block X Y Z | count X1 Y1 Z1 X2 Y2 Z2 | report | quit";
    private static final String[] PACKET_TYPES = {"DisplayDebug", "PlaySoundEvent3D", "SpawnParticleSystem"};

    private final Universe universe = Universe.reset();
    private final PlayerRef playerRef = new PlayerRef();
    private final TransformComponent playerTransform = new TransformComponent(new Vector3d(0, 64, 0));
    private final Map<Ref<EntityStore>, String> names = new ConcurrentHashMap<>();
    private final Queue<String> damages = new ConcurrentLinkedQueue<>();
    private World world;
    private Ref<EntityStore> player;
    private int npcs;

    public Console() {
        FenmenexPlotWorld.setPlotWorld(null);
        SoundEvent.getAssetMap().register("SFX_Goblin_Lobber_Bomb_Death");
        SoundEvent.getAssetMap().register("SFX_Mouse_Alerted");
        universe.getPlayers().add(playerRef);
        // Keeps each Damage an entity is sent, for the report
        universe.getEntityStoreRegistry().registerSystem(new EntityEventSystem<EntityStore, Damage>(Damage.class) {
            @Override
            public Query<EntityStore> getQuery() {
                return Archetype.empty();
            }

            @Override
            public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                               CommandBuffer<EntityStore> commandBuffer, Damage damage) {
                damages.add("damage: " + names.get(chunk.getReferenceTo(index)) + " " + damage.getCause() + " " + damage.getAmount());
            }
        });
        moveTo("default");
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console();
        // Only the one jar named on the command line is loaded, as a single plugin; the server
        // loads all the plugins it is given.
        JavaPlugin plugin = PluginLoader.load(Path.of(args[0]));
        System.out.println("loaded " + plugin.getClass().getName() + " in world default; quit to stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (!line.isBlank()) System.out.println(console.run(line));
        }
        PluginLoader.unload(plugin);
        System.out.println("stopped");
        System.exit(0);
    }

    // Runs one command and gives what it prints
    public String run(String line) throws InterruptedException {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "world":
                    moveTo(a[1]);
                    return "ok";
                case "plots":
                    FenmenexPlotWorld.setPlotWorld(a[1]);
                    return "ok";
                case "fill": {
                    int[] c = ints(a, 6);
                    String id = a[7];
                    return forBox(c, (x, y, z) -> {
                        chunk(x, z).setBlock(x, y, z, id, 0, 0);
                        return true;
                    }) + " blocks";
                }
                case "player": {
                    int[] p = ints(a, 3);
                    playerTransform.getPosition().set(p[0], p[1], p[2]);
                    return "ok";
                }
                case "npc": {
                    int[] p = ints(a, 3);
                    String name = "npc" + ++npcs;
                    addEntity(name, Map.of(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(p[0], p[1], p[2]))));
                    return name;
                }
                case "place": {
                    int[] p = ints(a, 3);
                    int rotation = a.length > 5 ? Integer.parseInt(a[5]) : 0;
                    invoke(new PlaceBlockEvent(new ItemStack(a[4]), new Vector3i(p[0], p[1], p[2])));
                    chunk(p[0], p[2]).setBlock(p[0], p[1], p[2], a[4], rotation, 0);
                    return "ok";
                }
                case "use": {
                    int[] p = ints(a, 3);
                    ItemStack held = a.length > 4 ? new ItemStack(a[4]) : null;
                    invoke(new UseBlockEvent.Post(blockAt(p), new InteractionContext(held), new Vector3i(p[0], p[1], p[2])));
                    return "ok";
                }
                case "break": {
                    int[] p = ints(a, 3);
                    invoke(new BreakBlockEvent(blockAt(p), new Vector3i(p[0], p[1], p[2])));
                    // Likewise the block is always cleared, as BreakBlockEvent here cannot be
                    // cancelled, unlike the server's.
                    chunk(p[0], p[2]).setBlock(p[0], p[1], p[2], "Empty", 0, 0);
                    return "ok";
                }
                case "signal": {
                    int[] p = ints(a, 3);
                    WorldChunk chunk = chunk(p[0], p[2]);
                    chunk.setBlockInteractionState(p[0], p[1], p[2], chunk.getBlockType(p[0], p[1], p[2]), a[4]);
                    return "ok";
                }
                case "wait":
                    Thread.sleep(Long.parseLong(a[1]));
                    return "ok";
                case "block": {
                    int[] p = ints(a, 3);
                    WorldChunk chunk = loadedChunk(p[0], p[2]);
                    if (chunk == null) return "none";
                    BlockType type = chunk.getBlockType(p[0], p[1], p[2]);
                    return type.getId() + " " + type.getStateForBlock(type) + " " + chunk.getRotationIndex(p[0], p[1], p[2]);
                }
                case "count":
                    return String.valueOf(forBox(ints(a, 6), (x, y, z) -> {
                        BlockType type = blockAt(new int[]{x, y, z});
                        return type != null && !type.getId().equals("Empty");
                    }));
                case "report":
                    return report();
                default:
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            // a missing or wrong argument: the usage line below
        }
        return USAGE;
    }

    private String report() {
        StringBuilder out = new StringBuilder();
        for (Message m; (m = playerRef.getMessages().poll()) != null; ) out.append("message: ").append(m.getText()).append('\n');
        Map<String, Integer> counts = new TreeMap<>();
        for (String type : PACKET_TYPES) counts.put(type, 0);
        for (Object p; (p = playerRef.getPacketHandler().getWritten().poll()) != null; )
            counts.merge(p.getClass().getSimpleName(), 1, Integer::sum);
        out.append("packets:");
        counts.forEach((type, n) -> out.append(' ').append(type).append('=').append(n));
        for (String d; (d = damages.poll()) != null; ) out.append('\n').append(d);
        return out.toString();
    }

    // The player leaves its world's store and enters the store of world `name`
    private void moveTo(String name) {
        if (player != null) world.getEntityStore().getStore().removeEntity(player);
        world = universe.getOrAddWorld(name);
        player = addEntity("Player", Map.of(PlayerRef.getComponentType(), playerRef,
            TransformComponent.getComponentType(), playerTransform));
    }

    private Ref<EntityStore> addEntity(String name, Map<ComponentType<EntityStore, ?>, Object> components) {
        Ref<EntityStore> ref = world.getEntityStore().getStore().addEntity(components);
        names.put(ref, name);
        return ref;
    }

    // Hands the event to the plugin's systems as the server does: through the player's store
    private void invoke(Object event) {
        world.getEntityStore().getStore().invoke(player, event);
    }

    // The chunk holding column (x, z), loaded when it was not
    private WorldChunk chunk(int x, int z) {
        // A chunk first reached here is made empty, every position holding Empty, where the server
        // would load or generate its terrain.
        return world.getChunk(ChunkUtil.indexChunkFromBlock(x, z));
    }

    // The chunk holding column (x, z), null when it is not loaded
    private WorldChunk loadedChunk(int x, int z) {
        return world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(x, z));
    }

    // The block at p, null where its chunk is not loaded
    private BlockType blockAt(int[] p) {
        WorldChunk chunk = loadedChunk(p[0], p[2]);
        return chunk == null ? null : chunk.getBlockType(p[0], p[1], p[2]);
    }

    private static int[] ints(String[] a, int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) values[i] = Integer.parseInt(a[i + 1]);
        return values;
    }

    private interface BlockTest {
        boolean at(int x, int y, int z);
    }

    // Runs the test on every block of the box c (two corners) and counts where it holds
    private static int forBox(int[] c, BlockTest test) {
        int n = 0;
        for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++)
            for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++)
                for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++)
                    if (test.at(x, y, z)) n++;
        return n;
    }
}
