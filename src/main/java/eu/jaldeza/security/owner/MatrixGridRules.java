/*
 * Sizes a tile grid of 16:9 tiles: one column for a single tile and two otherwise. Rows are
 * rounded up, and the last of exactly three tiles spans both columns.
 */
package eu.jaldeza.security.owner;

final class MatrixGridRules {
    private MatrixGridRules() {}

    /**
     * Rounds up: 3 tiles give 2 rows, and 0 tiles still give 1.
     */
    static int rowCount(int tileCount) { return Math.max(1, (tileCount + 1) / 2); }
    /**
     * Example: width 1000, 2 columns, span 1 and maximum height 200 give 500 and 355, so 355;
     * tileHeight(355, 200) then gives 199.
     */
    static int tileWidth(int availableWidth, int columns, int span, int maxHeight) {
        int fittedToWidth = Math.max(1, availableWidth * span / columns);
        // Widest 16:9 tile that still fits the height limit.
        int fittedToHeight = Math.max(1, maxHeight * 16 / 9);
        return Math.min(fittedToWidth, fittedToHeight);
    }
    static int tileHeight(int tileWidth, int maxHeight) {
        return Math.max(1, Math.min(tileWidth * 9 / 16, maxHeight));
    }
    static int columnCount(int tileCount) { return tileCount == 1 ? 1 : 2; }
    static int columnSpan(int tileIndex, int tileCount) {
        return tileCount == 3 && tileIndex == 2 ? 2 : 1;
    }
}
