/*
 * Runs PathFinder on small text maps and checks the tile path it reports, read back one step at a
 * time from the end. One test needs the shortest way round a wall, and the other a walled-off end
 * that yields an empty path.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PathFinderTest {

    /** '#' is an unpassable tile (flag 1); the finder is set up as the game sets it up. */
    private static PathFinder finder(String... rows) {
        // Every row is as wide as the first; tiles is stored row by row at index y * width + x.
        int width = rows[0].length(), height = rows.length;
        byte[] tiles = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) { tiles[y * width + x] = (byte) (rows[y].charAt(x) == '#' ? 1 : 0); }
        }
        PathFinder finder = new PathFinder();
        finder.configure(width, height, tiles, 10, 14, 0, 8, 1, 0);
        return finder;
    }

    @Test
    public void pathGoesRoundTheWallTheShortestWay() {
        PathFinder finder = finder(
            ".....",
            "..#..",
            "..#..",
            "..#..",
            ".....");
        finder.findPath(0, 2, 3, 4, 2);

        // end first, start last; no diagonal cuts a corner of the wall
        int[][] path = { {4, 2}, {3, 1}, {3, 0}, {2, 0}, {1, 0}, {1, 1}, {0, 2} };
        // Seven tiles, start and end included, each checked by index.
        assertEquals(path.length, finder.getPathLength());
        for (int i = 0; i < path.length; i++) {
            assertEquals(path[i][0], finder.getPathX(i));
            assertEquals(path[i][1], finder.getPathY(i));
        }
    }

    @Test
    public void walledOffEndGivesNoPath() {
        PathFinder finder = finder(
            "..#..",
            "..#..",
            "..#..");
        finder.findPath(0, 1, 3, 4, 1);

        // Column 2 is blocked in every row, so no path reaches the far side.
        assertEquals(0, finder.getPathLength());
    }
}
