public final class Cache {
    public static void clear() { }
    public static void init() { }
}
