package common.engine.base.math.vector;

/**
 * A three-component float vector.
 */
public class Vector3 {

    private final float[] values = new float[3];

    public Vector3(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    /**
     * Component 0, 1 or 2 (x, y, z).
     */
    public float get(int index) {
        return values[index];
    }

    public Vector3 cross(Vector3 other) {
        float[] a = values;
        float[] b = other.values;
        return new Vector3(a[1] * b[2] - a[2] * b[1],
                a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]);
    }
}
