/*
 * Three-component float vector whose components are set only by the constructor; its one operation
 * is the cross product.
 */
package common.engine.base.math.vector;

/**
 * Three-component float vector.
 */
public class Vector3 {

    private final float[] values = new float[3];

    public Vector3(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    /**
     * Component i: 0 = x, 1 = y, 2 = z.
     */
    public float get(int i) {
        return values[i];
    }

    /**
     * Cross product this × other; for example, (1,0,0) × (0,1,0) gives (0,0,1).
     */
    public Vector3 cross(Vector3 other) {
        return new Vector3(values[1] * other.values[2] - values[2] * other.values[1],
                values[2] * other.values[0] - values[0] * other.values[2],
                values[0] * other.values[1] - values[1] * other.values[0]);
    }
}
