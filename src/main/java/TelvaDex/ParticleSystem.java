/*
 * Draws one of two particle effects on each draw call, keeping positions in tenths of a pixel.
 * Mode 0 builds target points for a letter style and keeps twice as many particles, starting on
 * the bottom edge and pulled toward those points, each drawn as a coloured square over a dark
 * shadow. Mode 1 fires bursts of 10 to 19 particles from one random point, spread evenly in all
 * directions, and starts a new burst only when every particle of the last one has died. Both modes
 * share one Random seeded from the clock and the centre.
 */
package TelvaDex;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {
    int width;
    int height;

    int colour;

    /**
     * 0 gives the letter effect and 1 gives bursts; other values build no particles and draw
     * nothing.
     */
    int mode;
    
    Particle[] particles = null;
    Random random;

    /**
     * Target points in tenths of a pixel, set only in mode 0.
     */
    int[] targetX = null,
          targetY = null;

    public ParticleSystem(int _width, int _height, int _cx, int _cy, int style, int _mode) {
        width = _width;
        height = _height;

        mode = _mode;

        if(mode == 0) {
            // In mode 0 the style must be 0, 1 or 2; otherwise targetX stays null and the scaling
            // loop below throws.
            if(style == 0) {
                //W
                targetX = new int[33];
                targetY = new int[33];

                targetX[0] =  -59; targetY[0] =  -15;
                targetX[1] =  -57; targetY[1] =  -9;
                targetX[2] =  -57; targetY[2] =  -4;
                targetX[3] =  -55; targetY[3] =  2;
                targetX[4] =  -54; targetY[4] =  8;
                targetX[5] =  -53; targetY[5] =  13;
                targetX[6] =  -52; targetY[6] =  18;
                targetX[7] =  -50; targetY[7] =  23;
                targetX[8] =  -49; targetY[8] =  27;
                targetX[9] =  -46; targetY[9] =  25;
                targetX[10] = -43; targetY[10] = 20;
                targetX[11] = -41; targetY[11] = 16;
                targetX[12] = -40; targetY[12] = 11;
                targetX[13] = -37; targetY[13] = 6;
                targetX[14] = -35; targetY[14] = 0;
                targetX[15] = -32; targetY[15] = -5;
                targetX[16] = -31; targetY[16] = -10;
                targetX[17] = -30; targetY[17] = -14;
                targetX[18] = -30; targetY[18] = -12;
                targetX[19] = -30; targetY[19] = -6;
                targetX[20] = -27; targetY[20] = 0;
                targetX[21] = -27; targetY[21] = 8;
                targetX[22] = -25; targetY[22] = 15;
                targetX[23] = -24; targetY[23] = 20;
                targetX[24] = -22; targetY[24] = 26;
                targetX[25] = -21; targetY[25] = 30;
                targetX[26] = -18; targetY[26] = 25;
                targetX[27] = -16; targetY[27] = 17;
                targetX[28] = -15; targetY[28] = 10;
                targetX[29] = -13; targetY[29] = 3;
                targetX[30] = -12; targetY[30] = -3;
                targetX[31] = -9; targetY[31] = -9;
                targetX[32] = -7; targetY[32] = -16;
            } else if(style == 1) {
                //I
                targetX = new int[14];
                targetY = new int[14];

                targetX[0] = 7; targetY[0] = -21;
                targetX[1] = 7; targetY[1] = -17;
                targetX[2] = 7; targetY[2] = -13;
                targetX[3] = 7; targetY[3] = -10;
                targetX[4] = 7; targetY[4] = -7;
                targetX[5] = 7; targetY[5] = -4;
                targetX[6] = 7; targetY[6] = 0;
                targetX[7] = 7; targetY[7] = 2;
                targetX[8] = 7; targetY[8] = 7;
                targetX[9] = 7; targetY[9] = 11;
                targetX[10] = 7; targetY[10] = 15;
                targetX[11] = 7; targetY[11] = 18;
                targetX[12] = 6; targetY[12] = 22;
                targetX[13] = 7; targetY[13] = 26;

            } else if(style == 2){
                //N
                targetX = new int[26];
                targetY = new int[26];

                targetX[0] = 32; targetY[0] = -26;
                targetX[1] = 32; targetY[1] = -19;
                targetX[2] = 32; targetY[2] = -12;
                targetX[3] = 32; targetY[3] = -5;
                targetX[4] = 32; targetY[4] = 2;
                targetX[5] = 32; targetY[5] = 11;
                targetX[6] = 31; targetY[6] = 21;
                targetX[7] = 31; targetY[7] = 27;
                targetX[8] = 31; targetY[8] = 17;
                targetX[9] = 35; targetY[9] = -21;
                targetX[10] = 36; targetY[10] = -17;
                targetX[11] = 38; targetY[11] = -11;
                targetX[12] = 40; targetY[12] = -5;
                targetX[13] = 44; targetY[13] = -1;
                targetX[14] = 46; targetY[14] = 3;
                targetX[15] = 48; targetY[15] = 10;
                targetX[16] = 50; targetY[16] = 15;
                targetX[17] = 53; targetY[17] = 22;
                targetX[18] = 55; targetY[18] = 28;
                targetX[19] = 57; targetY[19] = 20;
                targetX[20] = 58; targetY[20] = 13;
                targetX[21] = 58; targetY[21] = 5;
                targetX[22] = 59; targetY[22] = -1;
                targetX[23] = 59; targetY[23] = -8;
                targetX[24] = 59; targetY[24] = -17;
                targetX[25] = 59; targetY[25] = -25;
            }

            // Scales each point by 8 and moves it to the centre, converted from pixels to tenths,
            // then 10 pixels up; point -59, -15 with centre 100, 80 becomes 528, 580, around pixel
            // 52, 58.
            for(int i = 0; i < targetX.length; i++) {
                targetX[i] = targetX[i] * 8 + _cx * 10;
                targetY[i] = targetY[i] * 8 + _cy * 10 - 100;
            }

            particles = new Particle[targetX.length * 2];
            for(int i = 0; i < particles.length; i++) {
                particles[i] = new Particle(width, height, 0, 0);
            }
        }

        random = new Random(System.currentTimeMillis()* _cx + _cy);
    }

    public final void draw(Graphics g) {
        
        if(mode == 0) {
            boolean spawn = true;
            // Revives at most two dead particles per frame, scanning from index 0; the scan also
            // ends at the last particle, so when every particle is alive none is spawned.
            for(int i = 0, spawned = 2; spawn && spawned > 0; i++) {
                if(particles[i].alive) {
                    if(i + 1 >= particles.length)
                        spawn = false;
                } else {
                    spawned--;
                    if(spawned <= 0)
                        spawn = false;
                    if(i + 1 >= particles.length)
                        spawn = false;
                    
                    // nextInt() % width lies within ±(width - 1) and is halved before width / 2 is
                    // added, so with width 176 the start falls between pixel 1 and 175, stored
                    // times 10, on the bottom edge.
                    particles[i].x = (width / 2 + random.nextInt() % width / 2) * 10;
                    particles[i].y = height * 10;
                    particles[i].dx = 0;
                    particles[i].dy = 0;
                    particles[i].maxAge = -1;
                    particles[i].alive = true;
                    particles[i].age = 0;
                }
            }

            for(int i = 0; i < particles.length; i++) {
                // Taking the index modulo length spreads particles over every point, two each.
                // With 14 points, particle 14 targets point 0.
                int dx = targetX[i % targetX.length] - particles[i].x,
                    dy = targetY[i % targetY.length] - particles[i].y;

                int fx = 0, fy = 0;

                // The pull acts only within 2000 tenths (200 pixels) and grows as the particle
                // nears its point: dx 1500 gives fx 500, adding 2 to the speed, while dx 10 gives
                // 1990, adding 9.
                if(dx > 0) {
                    if(dx <= 2000)
                        fx = 2000 - dx;
                } else {
                    if(dx >= -2*1000)
                        fx = -2000 - dx;
                }

                if(dy > 0) {
                    if(dy <= 2000)
                        fy = 2000 - dy;
                } else {
                    if(dy >= -2*1000)
                        fy = -2000 - dy;
                }

                // Each frame keeps nine tenths of the last speed and adds the pull, so old speed
                // decays by a tenth; the y pull enters with the opposite sign to the x pull.
                particles[i].dx = (particles[i].dx * 9) / 10 + fx / 200;
                particles[i].dy = (particles[i].dy * 9) / 10 - fy / 200;

                particles[i].move();

                // This first pass draws a near-black square at the particle position; the coloured
                // square from the second pass sits 2 pixels up and left of it, leaving a shadow
                // below and to the right.
                if(particles[i].alive) {
                    int x = particles[i].x / 10;
                    int y = particles[i].y / 10;
                    g.setColor(15, 15, 15);
                    g.fillRect(x, y, 4, 4);
                }
            }


            for(int i = 0; i < particles.length; i++) {
                if(particles[i].alive) {
                    int x = particles[i].x / 10;
                    int y = particles[i].y / 10;
                    int r, b, gc;
                    // age * 10 wraps at 150, so age 7 gives 70, green 165 and blue 80, and age 15
                    // starts over at full colour.
                    int age = (particles[i].age * 10) % 150;

                    //darken with age, repeating every 15 frames
                    r = 0;
                    gc = 200 - age/2;
                    b = 150 - age;

                    g.setColor(r, gc, b);
                    g.fillRect(x - 2, y - 2, 4, 4);
                }
            }
        } else if(mode == 1) {
            boolean spawn = true;

            // particles is still null on the first mode 1 draw, so a burst is spawned then.
            if(particles != null) {
                for(int i = 0; i < particles.length;i++) {
                    if(particles[i].alive)
                        spawn = false;
                }
            }

            if(spawn) {
                // After the sign flip, colour is 0 to 254, and it sets the green of the whole
                // burst.
                colour = random.nextInt() % 255;
                if(colour < 0)
                    colour *= -1;

                particles = null;
                int spawncnt;
                // After the sign flip the count is 0 to 9, and adding 10 gives 10 to 19 particles.
                if((spawncnt = random.nextInt() % 10) <  0)
                    spawncnt *= -1;

                spawncnt += 10;
               
                particles = new Particle[spawncnt];
                
                for(int i = 0; i < particles.length; i++) {
                    particles[i] = new Particle(width, height, 0, 0);
                }

                for(int i = 0; i < particles.length; i++) {
                    // Directions are spaced 360 / count degrees apart at a speed of about 30
                    // tenths; with 12 particles, particle 1 at 30 degrees gets dx 3 * 87 / 10 = 26
                    // and dy 3 * 50 / 10 = 15.
                    particles[i].dx = 3 * Transform.cos(i * 360 / particles.length) / 10;
                    particles[i].dy = 3 * Transform.sin(i * 360 / particles.length) / 10;
                    
                    //make a random spawn point
                    if(i == 0) {
                        particles[i].x = random.nextInt() % (width * 10 - 200);
                        particles[i].x += width * 10;
                        particles[i].y = random.nextInt() % (height * 10 - 200);
                        particles[i].y += height * 10;

                        particles[i].maxAge = random.nextInt() % 10;
                        if(particles[i].maxAge < 0)
                            particles[i].maxAge = -particles[i].maxAge;

                        particles[i].maxAge += 15;
                    } else {
                        particles[i].maxAge = particles[0].maxAge;
                        particles[i].x = particles[0].x;
                        particles[i].y = particles[0].y;
                    }
                    particles[i].alive = true;
                    particles[i].age = 0;
                }
            }

            for(int i = 0; i < particles.length; i++) {
                
                particles[i].move();

                if(particles[i].alive) {
                    int x = particles[i].x / 10;
                    int y = particles[i].y / 10;
                    int r, b, gc;

                    // Red falls from 255 at age 0 to 105 at maxAge; with maxAge 20, age 10 gives
                    // 180. maxAge is at least 15 here, so the division never sees zero.
                    r = 255 - (particles[i].age * 150) / particles[i].maxAge;
                    gc = colour;
                    b = 0;

                    g.setColor(r, gc, b);
                    g.fillRect(x - 2, y - 2, 4, 4);
                }
            }
        }
    }
}
