/*
 * Keeps a 3 by 3 integer matrix in which 100 stands for 1.0, plus a translation column, and
 * applies it to Point3D values. reset() sets the identity, and rotateY and rotateZ build a
 * rotation from the sin and cos tables and compose it onto the current matrix. transformPoint and
 * projectPoint then map points through the result. Points carry two extra decimal places, so an
 * identity matrix maps 1000 to 10.
 */
package TelvaDex;

public final class Transform {
    int m00, m01, m02, tx;
    int m10, m11, m12, ty;
    int m20, m21, m22, tz;
    
    public Transform() {
        reset();
    }
    
    public final void reset() {
        m00 = 100; m01 = 0;  m02 = 0;  tx = 0;
        m10 = 0;   m11 = 100;m12 = 0;  ty = 0;
        m20 = 0;   m21 = 0;  m22 = 100;tz = 0;
    }
    
    /**
     * Rotates within the second and third components (the m11, m12, m21, m22 block) and leaves the
     * first as it is; rotateY(90) from identity gives m12 -100 and m21 100.
     */
    public final void rotateY(int degrees) {
        int c = cos(degrees);
        int s = sin(degrees);
        Transform r = new Transform();
        r.m11 = c;
        r.m12 = -s;
        r.m21 = s;
        r.m22 = c;
        compose(r);
    }
    
    /**
     * Rotates within the first and third components, with the sine placed the other way round from
     * rotateY: m02 gets +s and m20 gets -s.
     */
    public final void rotateZ(int degrees) {
        int c = cos(degrees);
        int s = sin(degrees);
        Transform r = new Transform();
        r.m00 = c;
        r.m02 = s;
        r.m20 = -s;
        r.m22 = c;
        compose(r);
    }
    
    /**
     * Multiplies t on the left, so t acts after the current transform. Each sum of products is at
     * scale 10000 and is divided back to 100, truncating toward zero, so every compose drops any
     * remainder below one hundredth.
     */
    final void compose(Transform t) {
        int a, b, c, d;
        int e, f, g, h;
        int i, j, k, l;
        
        a = (m00 * t.m00) + (m10 * t.m01) + (m20 * t.m02);
        b = (m01 * t.m00) + (m11 * t.m01) + (m21 * t.m02);
        c = (m02 * t.m00) + (m12 * t.m01) + (m22 * t.m02);
        // The current translation is carried through t's matrix, and t's own translation is added
        // at the same scale, so the result translates first by this transform and then by t.
        d = (tx * t.m00) + (ty * t.m01) + (tz * t.m02) + (t.tx * 100);
        e = (m00 * t.m10) + (m10 * t.m11) + (m20 * t.m12);
        f = (m01 * t.m10) + (m11 * t.m11) + (m21 * t.m12);
        g = (m02 * t.m10) + (m12 * t.m11) + (m22 * t.m12);
        h = (tx * t.m10) + (ty * t.m11) + (tz * t.m12) + (t.ty * 100);
        i = (m00 * t.m20) + (m10 * t.m21) + (m20 * t.m22);
        j = (m01 * t.m20) + (m11 * t.m21) + (m21 * t.m22);
        k = (m02 * t.m20) + (m12 * t.m21) + (m22 * t.m22);
        l = (tx * t.m20) + (ty * t.m21) + (tz * t.m22) + (t.tz * 100);
        
        m00 = a/100;
        m01 = b/100;
        m02 = c/100;
        tx = d/100;
        m10 = e/100;
        m11 = f/100;
        m12 = g/100;
        ty = h/100;
        m20 = i/100;
        m21 = j/100;
        m22 = k/100;
        tz = l/100;
    }
    
    public final Point3D transformPoint(Point3D p) {
        int a, b, c;
        // Dividing by 10000 removes both the matrix scale of 100 and the point's two extra places;
        // adding 5000 first rounds halves up when the sum is not negative. Identity maps 1250 to
        // (125000 + 5000) / 10000 = 13.
        a = (((p.x * m00) + (p.y * m01) + (p.z * m02) + tx + 5000) / 10000);
        b = (((p.x * m10) + (p.y * m11) + (p.z * m12) + ty + 5000) / 10000);
        c = (((p.x * m20) + (p.y * m21) + (p.z * m22) + tz + 5000) / 10000);
        return new Point3D(a,b,c);
    }
    
    public final Point3D projectPoint(Point3D p) {
        int a, b;
        // Uses only the x and y rows and ignores z and the translation, giving a flat offset that
        // Actor and Mover add to their centre.
        a = (((p.x * m00) + (p.y * m01) + 5000) / 10000);
        b = (((p.x * m10) + (p.y * m11) + 5000) / 10000);
        return new Point3D(a,b,0);
    }
    
    /**
    Calculate the sin of an integer angle in degrees.
     
    The actual results are 100 times larger than expected.
     
    @param angle The input angle in degrees.
    @return sin(angle) * 100
     */
    static final int sin(int angle) {
        int a = angle;
        int neg = 1;
        int sin = 0;
     
        // A negative angle flips the sign, whole turns are removed, the second half-turn flips the
        // sign again, and 91 to 180 mirror onto 0 to 90; sin(-200) becomes 20 with sign +1 and
        // returns 34.
        if (a < 0) {a *= -1; neg = -1;}
        while (a > 360) {a -= 360;}
        if (a > 180) {a -= 180; neg *= -1;}
        if (a > 90) a = 180 - a;
     
        switch(a) {
        case 0: sin = 0 * neg; break;
        case 1: sin = 2 * neg; break;
        case 2: sin = 3 * neg; break;
        case 3: sin = 5 * neg; break;
        case 4: sin = 7 * neg; break;
        case 5: sin = 9 * neg; break;
        case 6: sin = 10 * neg; break;
        case 7: sin = 12 * neg; break;
        case 8: sin = 14 * neg; break;
        case 9: sin = 16 * neg; break;
        case 10: sin = 17 * neg; break;
        case 11: sin = 19 * neg; break;
        case 12: sin = 21 * neg; break;
        case 13: sin = 22 * neg; break;
        case 14: sin = 24 * neg; break;
        case 15: sin = 26 * neg; break;
        case 16: sin = 28 * neg; break;
        case 17: sin = 29 * neg; break;
        case 18: sin = 31 * neg; break;
        case 19: sin = 33 * neg; break;
        case 20: sin = 34 * neg; break;
        case 21: sin = 36 * neg; break;
        case 22: sin = 37 * neg; break;
        case 23: sin = 39 * neg; break;
        case 24: sin = 41 * neg; break;
        case 25: sin = 42 * neg; break;
        case 26: sin = 44 * neg; break;
        case 27: sin = 45 * neg; break;
        case 28: sin = 47 * neg; break;
        case 29: sin = 48 * neg; break;
        case 30: sin = 50 * neg; break;
        case 31: sin = 51 * neg; break;
        case 32: sin = 53 * neg; break;
        case 33: sin = 54 * neg; break;
        case 34: sin = 56 * neg; break;
        case 35: sin = 57 * neg; break;
        case 36: sin = 59 * neg; break;
        case 37: sin = 60 * neg; break;
        case 38: sin = 62 * neg; break;
        case 39: sin = 63 * neg; break;
        case 40: sin = 64 * neg; break;
        case 41: sin = 66 * neg; break;
        case 42: sin = 67 * neg; break;
        case 43: sin = 68 * neg; break;
        case 44: sin = 69 * neg; break;
        case 45: sin = 71 * neg; break;
        case 46: sin = 72 * neg; break;
        case 47: sin = 73 * neg; break;
        case 48: sin = 74 * neg; break;
        case 49: sin = 75 * neg; break;
        case 50: sin = 77 * neg; break;
        case 51: sin = 78 * neg; break;
        case 52: sin = 79 * neg; break;
        case 53: sin = 80 * neg; break;
        case 54: sin = 81 * neg; break;
        case 55: sin = 82 * neg; break;
        case 56: sin = 83 * neg; break;
        case 57: sin = 84 * neg; break;
        case 58: sin = 85 * neg; break;
        case 59: sin = 86 * neg; break;
        case 60: sin = 87 * neg; break;
        case 61: sin = 87 * neg; break;
        case 62: sin = 88 * neg; break;
        case 63: sin = 89 * neg; break;
        case 64: sin = 90 * neg; break;
        case 65: sin = 91 * neg; break;
        case 66: sin = 91 * neg; break;
        case 67: sin = 92 * neg; break;
        case 68: sin = 93 * neg; break;
        case 69: sin = 93 * neg; break;
        case 70: sin = 94 * neg; break;
        case 71: sin = 95 * neg; break;
        case 72: sin = 95 * neg; break;
        case 73: sin = 96 * neg; break;
        case 74: sin = 96 * neg; break;
        case 75: sin = 97 * neg; break;
        case 76: sin = 97 * neg; break;
        case 77: sin = 97 * neg; break;
        case 78: sin = 98 * neg; break;
        case 79: sin = 98 * neg; break;
        case 80: sin = 98 * neg; break;
        case 81: sin = 99 * neg; break;
        case 82: sin = 99 * neg; break;
        case 83: sin = 99 * neg; break;
        case 84: sin = 99 * neg; break;
        case 85: sin = 100 * neg; break;
        case 86: sin = 100 * neg; break;
        case 87: sin = 100 * neg; break;
        case 88: sin = 100 * neg; break;
        case 89: sin = 100 * neg; break;
        case 90: sin = 100 * neg; break;
        default: sin = -1; break;
        }
        return sin;
    }
     
    /**
    Calculate the cos of an integer angle in degrees.
     
    The actual results are 100 times larger than expected.
     
    @param angle The input angle in degrees.
    @return cos(angle) * 100
     */
    
    static final int cos(int angle) {
       // Shifting by 90 degrees turns the sine table into cosine; cos(60) is sin(150), folded to
       // 30, giving 50.
       return sin(angle + 90);
    }
   
}
