/*
 * Pins MatrixGridRules' grid and 16:9 tile arithmetic to exact numbers.
 */
package eu.jaldeza.security.owner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MatrixGridRulesTest {
    @Test public void gridShapeByTileCount() {
        assertEquals(1, MatrixGridRules.rowCount(0));
        assertEquals(2, MatrixGridRules.rowCount(3));
        assertEquals(1, MatrixGridRules.columnCount(1));
        assertEquals(2, MatrixGridRules.columnCount(3));
        // With three tiles the tile at position 2 spans both columns and fills the last row alone;
        // with four, or at position 1, a tile spans one.
        assertEquals(2, MatrixGridRules.columnSpan(2, 3));
        assertEquals(1, MatrixGridRules.columnSpan(2, 4));
        assertEquals(1, MatrixGridRules.columnSpan(1, 3));
    }

    @Test public void tileKeeps16By9WithinWidthAndHeight() {
        assertEquals(500, MatrixGridRules.tileWidth(1000, 2, 1, 1000));
        // At height 180 the 16:9 limit wins: 180 × 16 / 9 = 320, below the 500 that the width
        // alone allows.
        assertEquals(320, MatrixGridRules.tileWidth(1000, 2, 1, 180));
        assertEquals(180, MatrixGridRules.tileHeight(320, 1000));
        // Height is capped at the available 100 even when that breaks 16:9.
        assertEquals(100, MatrixGridRules.tileHeight(320, 100));
    }
}
