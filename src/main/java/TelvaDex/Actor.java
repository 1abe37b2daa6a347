package TelvaDex;

/**
 * x and y start as grid coordinates, but updateScreenPosition overwrites them with screen pixels.
 */
final class Actor {

    int x;
    int y;
    int z;

    int scaledX;
    int scaledY;

    int scaledDx;
    int scaledDy;

    public Actor(int gx, int gy, int value) {
        z = value;

        // Grid units become thousandths of a 13-cell span: cell 13 gives 1000, cell 1 gives 76
        // after integer division.
        scaledX = gx * 1000 / 13;
        scaledY = gy * 1000 / 13;

        x = gx;
        y = gy;

        scaledDx = 0;
        scaledDy = 0;
    }

    public Actor(int gx, int gy, int gz, int gdx, int gdy) {
        z = gz;

        scaledX = gx * 1000 / 13;
        scaledY = gy * 1000 / 13;

        x = gx;
        y = gy;

        scaledDx = gdx * 1000 / 13;
        scaledDy = gdy * 1000 / 13;
    }

    public Actor() {
        scaledX = 0;
        scaledY = 0;
        x = 0;
        y = 0;
        z = 0;
        scaledDx = 0;
        scaledDy = 0;
    }

    public final void updateScreenPosition(Transform tics, int centreX, int centreY) {
        Point3D t;
        t = tics.projectPoint(new Point3D(scaledX, scaledY, 0));
        x = t.x + centreX;
        y = t.y + centreY;
    }

}
