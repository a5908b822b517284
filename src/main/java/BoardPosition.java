/**
 * A cell on the board: layer, column and row. A new position has layer -1, which callers read as
 * "no position found".
 */
final class BoardPosition {
    int layer = -1;
    int col;
    int row;

    final void set(int layer, int col, int row) {
        this.layer = layer;
        this.col = col;
        this.row = row;
    }
}
