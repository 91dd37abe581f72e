public final class Zodiac {
    public static int signOf(byte month, byte day) { return 0; }
}
