/*
 * Each move() call while alive shifts the point by dx and minus dy and ages it.
 */
package TelvaDex;

public final class Particle
{
  int x, y, dx, dy, age, maxAge;
  boolean alive;
  
  public Particle(int x, int y, int dx, int dy)
  {
    this.x = x;
    this.y = y;
    this.dx = dx;
    this.dy = dy;
    age = 0;
    alive = false;
    maxAge = 40;
  }
  
  public final void move()
  {
    if (alive)
    {
      x += dx;
      y -= dy;
      age++;
      // A maxAge of -1 disables expiry.
      if (maxAge != -1 && age > maxAge)
        alive = false;
    }
  }
}
