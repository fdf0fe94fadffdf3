/**
 * The y of the three entry lanes that GameScreen.spawnFighter places a wave's fighters on, inside
 * the walking band (y 110..176).
 */
public final class LookupTable {
    static final int[] values = {
        125, 145, 165
    };
}
