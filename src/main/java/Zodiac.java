public final class Zodiac {
    // Day on which the sign changes in each month; signs are numbered from Aries (0, 21 March) to
    // Pisces (11), so January starts in Capricorn (9) and turns Aquarius (10) on the 20th.
    private static final byte[] FIRST_DAYS = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    /** month 0..11, day 1..31 */
    public static int signOf(byte month, byte day) {
        // January 25 gives (0 + 10) % 12 = 10, Aquarius; January 5 gives 9, Capricorn. December 25
        // gives (11 + 10) % 12 = 9.
        return (month + (day < FIRST_DAYS[month] ? 9 : 10)) % 12;
    }
}
