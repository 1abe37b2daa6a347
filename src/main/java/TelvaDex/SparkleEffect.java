/*
 * Animates a sparkle of four copies of one image around a centre point. start() activates it,
 * update() per frame grows then shrinks the radius until finished is set, and draw() places the
 * copies at the angles age*15 and age*15 + 90.
 */
package TelvaDex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SparkleEffect
{
  int x, y, targetX, targetY, size, maxSize, age;
  Image image;
  boolean active, fading, finished;
  
  public SparkleEffect(int x, int y, int maxSize)
  {
    this.x = x;
    this.y = y;
    this.maxSize = maxSize;
    this.size = 0;
    age = 0;
    active = false;
    fading = false;
    finished = false;
    targetX = 0;
    targetY = 0;
    
    try 
    { 
      image = Image.createImage("/particle2.png");
    }
    catch (Exception e) 
    { 
    }
  }
  
  public final void start(int x, int y, int targetX, int targetY)
  {
    this.x = x;
    this.y = y;
    active = true;
    this.targetX = targetX;
    this.targetY = targetY;
  }
  
  public final void update()
  {
    if (active)
    {
      age++;
      
      if (!fading)
      {
        // Size grows one step per frame for ages 6 to 39, capped at maxSize; e.g. maxSize 20 is
        // reached at age 25.
        if (age > 5 && age < 40 && size < maxSize)
          size++;
        
        // From age 56 size shrinks by one each frame; finished is set once it is already 0, while
        // active stays true.
        if (age > 55)
        {
          if (size > 0)
            size--;
          else
            finished = true;
        }
      }
      else
      {
        fadeTimer++;
        // fadeTimer counts 1 to 4, so the effect deactivates on the fourth fading frame.
        if (fadeTimer > 3)
        {
          fadeTimer = 0;
          active = false;
          fading = false;
          age = 0;
        }
      }
    }
  }
  
  int fadeTimer = 0;
  
  public final void beginFade()
  {
    age = 0;
    finished = false;
    fading = true;
  }
  
  public final void draw(Graphics g)
  {
    // While fading, age stays 0, so nothing is drawn.
    if (active && age > 5)
    {
      int px, py;
      
      px = (size*Transform.cos(age*15))/100;
      py = (size*Transform.sin(age*15))/100;
      g.drawImage(image, x + px, y - py, Graphics.HCENTER | Graphics.VCENTER);
      g.drawImage(image, x - px, y + py, Graphics.HCENTER | Graphics.VCENTER);
      
      px = (size*Transform.cos(age*15 + 90))/100;
      py = (size*Transform.sin(age*15 + 90))/100;
      g.drawImage(image, x + px, y - py, Graphics.HCENTER | Graphics.VCENTER);
      g.drawImage(image, x - px, y + py, Graphics.HCENTER | Graphics.VCENTER);
    }
  }
}
