/*
 * Holds three integer coordinates, which other code reads and writes directly as fields.
 */
package TelvaDex;

/**
 * A point or vector in the fixed-point space of Transform.
 */
final class Point3D {
    int x;
    int y;
    int z;

    public Point3D(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
