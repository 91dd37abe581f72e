public final class Point3 {
    // x: screen column, z: screen row, value: height above z (effects rise with it)
    public int x, value, z;

    public Point3(int x, int value, int z) {
        this.x = x;
        this.value = value;
        this.z = z;
    }

    /**
     * A new object, so changing the copy leaves this one as it was.
     */
    public final Point3 copy() {
        return new Point3(x, value, z);
    }
}
