package TelvaDex;

/**
 * Each wall, the floor, the ceiling and both flags are stored as one byte.
 */
final class MazeCell {
    byte northWall;
    byte eastWall;
    byte southWall;
    byte westWall;
    byte floor;
    byte ceiling;
    
    byte visited;
    byte marked;

    public MazeCell() {
        northWall = 0;
        eastWall = 0;
        southWall = 0;
        westWall = 0;
        floor = 0;
        ceiling = 0;
    
        visited = 0;
        marked = 0;
    }

    /**
     * Arguments are cast to byte, so values outside -128..127 wrap.
     */
    public MazeCell(int nw, int ew, int sw, int kw, int rf, int ce, int vi, int mk) {
        northWall = (byte) nw;
        eastWall  = (byte) ew;
        southWall = (byte) sw;
        westWall  = (byte) kw;
        floor     = (byte) rf;
        ceiling   = (byte) ce;

        visited = (byte) vi;
        marked  = (byte) mk;
    }
}
