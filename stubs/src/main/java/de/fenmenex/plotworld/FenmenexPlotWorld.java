// Stand-in for the separate plot mod, which is not to be had here: one plot world, set by the
// console's `plots NAME`, cut into plots of 32 by 32 columns. The plugin reaches it by reflection.
package de.fenmenex.plotworld;

public class FenmenexPlotWorld {

    private static final int PLOT_SIZE = 32;

    private static volatile FenmenexPlotWorld instance;

    private final String plotWorldName;

    private FenmenexPlotWorld(String plotWorldName) {
        this.plotWorldName = plotWorldName;
    }

    // The mod's instance, null while no plot world is set
    public static FenmenexPlotWorld get() {
        return instance;
    }

    // Makes that world the plot world; null sets none
    public static void setPlotWorld(String worldName) {
        instance = worldName == null ? null : new FenmenexPlotWorld(worldName);
    }

    public String plotWorldName() {
        return plotWorldName;
    }

    // True when column (targetX, targetZ) lies in the same plot as column (fromX, fromZ)
    public static boolean canMoveBlock(String worldName, int fromX, int fromZ, int targetX, int targetZ) {
        return Math.floorDiv(fromX, PLOT_SIZE) == Math.floorDiv(targetX, PLOT_SIZE)
            && Math.floorDiv(fromZ, PLOT_SIZE) == Math.floorDiv(targetZ, PLOT_SIZE);
    }
}
