/*
 * Holds an axis-aligned rectangle given by two opposite points, scaled by 1000/13 at construction.
 * Each updateCorners call projects both points, shifts them by the offset and rebuilds all four
 * corners in order around the rectangle.
 */
package TelvaDex;

public final class Bounds
{
	int[] startX;
	int[] startY;
	int[] cornerX;
	int[] cornerY;

	public final void updateCorners(Transform transform, int offsetX, int offsetY)
	{
		Point3D point = transform.projectPoint(new Point3D(this.startX[0], this.startY[0], 0));
		this.cornerX[0] = (point.x + offsetX);
		this.cornerY[0] = (point.y + offsetY);
		point = transform.projectPoint(new Point3D(this.startX[1], this.startY[1], 0));
		this.cornerX[2] = (point.x + offsetX);
		this.cornerY[2] = (point.y + offsetY);
		// Corners 1 and 3 mix the projected coordinates, so the corners run (x0,y0), (x0,y2),
		// (x2,y2), (x2,y0).
		this.cornerX[1] = this.cornerX[0];
		this.cornerY[1] = this.cornerY[2];
		this.cornerX[3] = this.cornerX[2];
		this.cornerY[3] = this.cornerY[0];
	}

	public Bounds(int x1, int y1, int x2, int y2) {
		this.startX = new int[2];
		this.startY = new int[2];
		this.cornerX = new int[4];
		this.cornerY = new int[4];
		// Multiplying before dividing keeps precision: 1 gives 76 rather than 0.
		this.startX[0] = (x1 * 1000 / 13);
		this.startY[0] = (y1 * 1000 / 13);
		this.startX[1] = (x2 * 1000 / 13);
		this.startY[1] = (y2 * 1000 / 13);
	}

	public Bounds() { this.startX = new int[2];
		this.startY = new int[2];
		this.cornerX = new int[4];
		this.cornerY = new int[4];
	}
}
