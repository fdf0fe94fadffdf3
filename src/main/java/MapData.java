/**
 * Fighter reads only the length of row 1, four entries, as the unit of a planned move: an
 * approach of pathSteps << 2 steps is 16 steps.
 */
public final class MapData {
    static final int[][] frameTable = {
        {}, {0, 1, 2, 3}
    };
}
