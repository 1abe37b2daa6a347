package TelvaDex;

/**
 * A rail: each end coordinate is read from a wall's corner, and each wall index and corner number
 * is stored as one byte.
 */
final class MazeCell {
    byte x1Wall;
    byte x1Corner;
    byte y1Wall;
    byte y1Corner;
    byte x2Wall;
    byte x2Corner;
    
    byte y2Corner;
    byte y2Wall;

    public MazeCell() {
        x1Wall = 0;
        x1Corner = 0;
        y1Wall = 0;
        y1Corner = 0;
        x2Wall = 0;
        x2Corner = 0;
    
        y2Corner = 0;
        y2Wall = 0;
    }

    /**
     * Arguments are cast to byte, so values outside -128..127 wrap.
     */
    public MazeCell(int x1w, int x1c, int y1w, int y1c, int x2w, int x2c, int y2c, int y2w) {
        x1Wall   = (byte) x1w;
        x1Corner = (byte) x1c;
        y1Wall   = (byte) y1w;
        y1Corner = (byte) y1c;
        x2Wall   = (byte) x2w;
        x2Corner = (byte) x2c;

        y2Corner = (byte) y2c;
        y2Wall   = (byte) y2w;
    }
}
