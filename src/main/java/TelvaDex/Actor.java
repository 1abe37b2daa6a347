/*
 * Holds a maze point in grid units, the same point scaled by 1000/13 for transforming, and an
 * optional scaled target. updateScreenPosition overwrites x and y with screen pixels projected
 * through a Transform around a centre.
 */
package TelvaDex;

final class Actor {

    int x;
    int y;
    int type;

    int scaledX;
    int scaledY;

    int scaledTargetX;
    int scaledTargetY;

    public Actor(int gx, int gy, int gtype) {
        type = gtype;

        // Grid 13 scales to 1000, which an identity Transform projects to 10 pixels; integer
        // division truncates, so grid 1 gives 76.
        scaledX = gx * 1000 / 13;
        scaledY = gy * 1000 / 13;

        x = gx;
        y = gy;

        scaledTargetX = 0;
        scaledTargetY = 0;
    }

    public Actor(int gx, int gy, int gtype, int gx2, int gy2) {
        type = gtype;

        scaledX = gx * 1000 / 13;
        scaledY = gy * 1000 / 13;

        x = gx;
        y = gy;

        scaledTargetX = gx2 * 1000 / 13;
        scaledTargetY = gy2 * 1000 / 13;
    }

    public Actor() {
        scaledX = 0;
        scaledY = 0;
        x = 0;
        y = 0;
        type = 0;
        scaledTargetX = 0;
        scaledTargetY = 0;
    }

    public final void updateScreenPosition(Transform transform, int centreX, int centreY) {
        Point3D t;
        t = transform.projectPoint(new Point3D(scaledX, scaledY, 0));
        x = t.x + centreX;
        y = t.y + centreY;
    }

}
