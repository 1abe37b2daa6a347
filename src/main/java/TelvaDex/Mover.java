/*
 * Animates one entry of a Bounds array by sliding one of its edges toward the opposite edge. Modes
 * 0 and 1 move startX[1] down or startX[0] up, and modes 2 and 3 move startY[0] up or startY[1]
 * down. start() arms it, then step() is called with the same array each tick until the edges meet,
 * while snapToTarget() jumps to that end state at once. A screen position is kept and projected
 * through a Transform as Actor does.
 */
package TelvaDex;

public final class Mover {
    /* Index of bounds object this mover moves*/
    int index;
    /* Counts the steps taken while running */
    int timer;
    /* Running flag */
    boolean running;

    boolean waiting;

    int scaledX;
    int scaledY;

    int x;
    int y;

    /**
     * Distance the moving edge covers per step, in the same units as the Bounds edges.
     */
    int speed;

    int mode;

    /**
     * Starts out waiting and not running, with speed 100, so nothing moves until start() is
     * called.
     */
    public Mover(int _index, int _x, int _y, int _mode) {
        index = _index;
        timer = 0;
        running = false;

        scaledX = _x * 1000 / 13;
        scaledY = _y * 1000 / 13;

        x = _x;
        y = _y;

        waiting = true;
        speed = 100;

        mode = _mode;
    }

    public Mover() {
        // 1000 lies past the end of any shorter Bounds array, so snapToTarget returns without
        // touching it.
        index = 1000;
        timer = 0;
        running = false;

        waiting = false;

        scaledX = 0;
        scaledY = 0;

        x = 0;
        y = 0;

        speed = 30;

        mode = 0;
    }

    public final void start() {
        waiting = false;
        running = true;
        timer = 0;
    }

    public final void step(Bounds[] bounds) {
        // Steps do nothing until start() sets running; timer counts each step, and any mode other
        // than 0 to 3 only counts.
        if(running) {
            timer++;
            if(mode == 0) {
                if(bounds[index].startX[1] > bounds[index].startX[0])
                    bounds[index].startX[1] -= speed;
                else {
                    // Once the edges meet or cross, the moving edge is set equal to the fixed one
                    // and the mover stops; with startX {0, 200} and speed 100, startX[1] goes to
                    // 100, then 0, and the third step stops it.
                    bounds[index].startX[1] = bounds[index].startX[0];
                    // stop() leaves waiting untouched.
                    stop();
                }
            } else if(mode == 1) {
                if(bounds[index].startX[0] < bounds[index].startX[1])
                    bounds[index].startX[0] += speed;
                else {
                    bounds[index].startX[0] = bounds[index].startX[1];
                    stop();
                }
            } else if(mode == 2) {
                if(bounds[index].startY[0] < bounds[index].startY[1])
                    bounds[index].startY[0] += speed;
                else {
                    bounds[index].startY[0] = bounds[index].startY[1];
                    stop();
                }
            } else if(mode == 3) {
                if(bounds[index].startY[1] > bounds[index].startY[0])
                    bounds[index].startY[1] -= speed;
                else {
                    bounds[index].startY[1] = bounds[index].startY[0];
                    stop();
                }
            }
        }
    }

    public final void snapToTarget(Bounds[] bounds) {
        if(index >= bounds.length)
            return;
        // Unlike stop(), this also clears waiting.
        waiting = false;
        timer = 0;
        running = false;
        if(mode == 0) {
            bounds[index].startX[1] = bounds[index].startX[0];
        } else if(mode == 1) {
            bounds[index].startX[0] = bounds[index].startX[1];
        } else if(mode == 2) {
            bounds[index].startY[0] = bounds[index].startY[1];
        } else if(mode == 3) {
            bounds[index].startY[1] = bounds[index].startY[0];
        }
    }

    public final void stop() {
        timer = 0;
        running = false;
    }

    public final void updatePosition(Transform transform, int centreX, int centreY) {
        Point3D t;
        t = transform.projectPoint(new Point3D(scaledX, scaledY, 0));
        x = t.x + centreX;
        y = t.y + centreY;
    }
}
