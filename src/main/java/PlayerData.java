import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * One saved game. The store "kart2D_save" holds one record per save id, the record id being the
 * save id (KartCanvas.slots[i][1]).
 */
public final class PlayerData {
    // colours of the astro holes by type: red, yellow, blue, green, white, many-coloured
    private static final int[] HOLE_COLOURS = {0xff3333, 0xffcc00, 0x3399ff, 0x33cc33, 0xffffff, 0xcc66ff};
    public int coins;
    // special items bought (nitro in the race's third item slot)
    public short bonus;
    // stones held: rows {stone id, count}, the first itemCount rows used, the rest {-1, 0}
    public byte[][] slots;
    public int itemCount;
    // astro holes of the sign's board a<sign>.2d: [1] hole required first (-1 none), [2] type 0..5,
    // [3] price, [4] x, [5] y, [6] stone id, or -1 not bought, -2 bought and empty
    public short[][] items;
    // tutorials already shown
    public byte[] flags;
    // races, wins, battles, battle wins, syntheses, dresses owned
    public short[] counters;
    // [0] dress owned, [1] stone ever held, one flag an entry
    public byte[][] progress;
    public byte row;
    // story stage
    public byte stage;
    // first (0) or second (1) race of a tutorial pair
    public byte trackType;
    // furthest story stage reached (getPlayerLevel)
    public byte level;
    // birthday: month 0..11, day 1..31
    public byte month;
    public byte day;
    public byte sex;
    // 1 for each of the 12 karts owned
    public byte[] kartStates;
    public byte currentKart;
    // above 0, the kart skins are on sale in the kart grid (MenuScreen state 96)
    public int extraKarts;
    public short energy;
    // dresses worn, -1 none
    public short slotA;
    public short slotB;
    public int lapCount;
    public int raceCount;
    // the player's car, rebuilt from currentKart on load
    public PlayerCar car;
    private int id;

    public PlayerData() {
        KartCanvas game = KartCanvas.getInstance();
        // One row per stone, so addItem always has a free row for a new stone.
        slots = new byte[game.stones.length][];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new byte[] {-1, 0};
        }
        items = new short[0][];
        flags = new byte[5];
        counters = new short[6];
        // load replaces these with the stored lengths.
        progress = new byte[][] {new byte[game.dresses.length], new byte[game.stones.length]};
        day = 1;
        // load reads exactly 12 bytes into this.
        kartStates = new byte[12];
        extraKarts = 1;
        slotA = slotB = -1;
    }

    /** Reads save id; false if the store or the record is missing. */
    public boolean load(byte id) {
        try {
            // false: a missing store throws, and load returns false.
            RecordStore rs = RecordStore.openRecordStore("kart2D_save", false);
            DataInputStream in = KartCanvas.openRecordStream(rs, id);
            rs.closeRecordStore();
            // The order must match save() exactly. Changing one without the other breaks existing
            // records.
            coins = in.readInt();
            bonus = in.readShort();
            // More rows than slots throws, and load returns false.
            itemCount = in.readUnsignedByte();
            for (int i = 0; i < itemCount; i++) {
                in.readFully(slots[i]);
            }
            // Counts are single bytes in save(), so holes and their fields must stay at 255 or
            // fewer.
            items = new short[in.readUnsignedByte()][];
            for (int i = 0; i < items.length; i++) {
                items[i] = new short[in.readUnsignedByte()];
                for (int j = 0; j < items[i].length; j++) {
                    items[i][j] = in.readShort();
                }
            }
            in.readFully(flags);
            for (int i = 0; i < counters.length; i++) {
                counters[i] = in.readShort();
            }
            for (int i = 0; i < progress.length; i++) {
                progress[i] = new byte[in.readUnsignedByte()];
                in.readFully(progress[i]);
            }
            row = in.readByte();
            stage = in.readByte();
            trackType = in.readByte();
            level = in.readByte();
            month = in.readByte();
            day = in.readByte();
            sex = in.readByte();
            in.readFully(kartStates);
            currentKart = in.readByte();
            extraKarts = in.readInt();
            energy = in.readShort();
            slotA = in.readShort();
            slotB = in.readShort();
            lapCount = in.readInt();
            raceCount = in.readInt();
            in.close();
        } catch (Exception e) {
            return false;
        }
        this.id = id;
        car = new PlayerCar();
        // The car starts at x 120, row 280.
        car.setup(currentKart, new Point3(120, 0, 280), 2);
        return true;
    }

    /** Makes id the save id and saves; a new id also becomes KartCanvas.nextSlot. */
    public void useSlot(int id) {
        this.id = id;
        // nextSlot only grows. The byte cast wraps ids above 127.
        if (id > KartCanvas.getInstance().nextSlot) {
            KartCanvas.getInstance().nextSlot = (byte) id;
        }
        save();
    }

    public void save() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            out.writeInt(coins);
            out.writeShort(bonus);
            out.writeByte(itemCount);
            for (int i = 0; i < itemCount; i++) {
                out.write(slots[i]);
            }
            out.writeByte(items.length);
            for (int i = 0; i < items.length; i++) {
                out.writeByte(items[i].length);
                for (int j = 0; j < items[i].length; j++) {
                    out.writeShort(items[i][j]);
                }
            }
            out.write(flags);
            for (int i = 0; i < counters.length; i++) {
                out.writeShort(counters[i]);
            }
            for (int i = 0; i < progress.length; i++) {
                out.writeByte(progress[i].length);
                out.write(progress[i]);
            }
            // Seven single bytes, in the order load reads them.
            out.write(new byte[] {row, stage, trackType, level, month, day, sex});
            out.write(kartStates);
            out.writeByte(currentKart);
            out.writeInt(extraKarts);
            out.writeShort(energy);
            out.writeShort(slotA);
            out.writeShort(slotB);
            out.writeInt(lapCount);
            out.writeInt(raceCount);
            out.close();
            byte[] data = b.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("kart2D_save", true);
            // Records are numbered from 1 in the order added, so empty ones fill any gap up to id.
            while (rs.getNextRecordID() <= id) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(id, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            GameUtils.logError(e, "");
        }
    }

    /** After a race: the level follows the story, and the race's results are saved. */
    public void reset() {
        getPlayerLevel(true);
        save();
    }

    /** Adds n (or removes -n) of stone id; a row whose count reaches 0 is dropped. */
    public void addItem(int id, int n) {
        // Stops a zero from adding a row for a stone not held.
        if (n == 0) {
            return;
        }
        int i = 0;
        while (i < itemCount && slots[i][0] != id) {
            i++;
        }
        // Removing a stone not held adds a row and drops it at once, leaving nothing changed.
        if (i == itemCount) {
            slots[itemCount++][0] = (byte) id;
        }
        // The count is a byte, so it wraps past 127.
        slots[i][1] += n;
        if (n > 0) {
            // Marks the stone as ever held.
            progress[1][id] = 1;
        } else if (slots[i][1] <= 0) {
            // Shifts later rows up so the used rows stay contiguous. The freed last row gets a new
            // array, since it would otherwise share one with the row before it.
            for (itemCount--; i < itemCount; i++) {
                slots[i] = slots[i + 1];
            }
            slots[itemCount] = new byte[] {-1, 0};
        }
    }

    public byte getItemCount(short id) {
        for (int i = 0; i < itemCount; i++) {
            if (slots[i][0] == id) {
                return slots[i][1];
            }
        }
        return 0;
    }

    /**
     * The stones held that fit a hole of this type, or null: a stone's type is column 0 of its
     * row; a white hole (4) takes any but a many-coloured (5) stone.
     */
    public short[] getStonesForType(short type) {
        short[][] stones = KartCanvas.getInstance().stones;
        // Sized for all held stones, then trimmed to the n found.
        short[] ids = new short[itemCount];
        int n = 0;
        for (int i = 0; i < itemCount; i++) {
            short t = stones[slots[i][0]][0];
            // Reads as t == type || (type == 4 && t != 5).
            if (t == type || type == 4 && t != 5) {
                ids[n++] = slots[i][0];
            }
        }
        if (n == 0) {
            return null;
        }
        short[] fit = new short[n];
        System.arraycopy(ids, 0, fit, 0, n);
        return fit;
    }

    /** Sets one held stone in the hole; a stone already there is lost. */
    public void placeItem(int hole, short stoneId) {
        // The stone leaves the stock even when the hole was already filled.
        items[hole][6] = stoneId;
        addItem(stoneId, -1);
    }

    /** The astro board: lines to the hole required first, then the holes (16 x 16 at x, y). */
    public void paint(Graphics g) {
        g.setColor(0x6666cc);
        for (int i = 0; i < items.length; i++) {
            // -1 means no hole is required first. +8 centres the line on the 16 x 16 hole.
            if (items[i][1] >= 0) {
                g.drawLine(items[i][4] + 8, items[i][5] + 8, items[items[i][1]][4] + 8, items[items[i][1]][5] + 8);
            }
        }
        for (int i = 0; i < items.length; i++) {
            // A filled hole shows its stone's icon (column 3 of the stone's row). -1 is grey; -2
            // shows the hole type's colour.
            if (items[i][6] >= 0) {
                g.drawImage(ImageLoader.getInstance().getImage(KartCanvas.getInstance().stones[items[i][6]][3]),
                    items[i][4] + 8, items[i][5] + 8, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.setColor(items[i][6] == -1 ? 0x666666 : HOLE_COLOURS[items[i][2]]);
                g.drawArc(items[i][4] + 2, items[i][5] + 2, 12, 12, 0, 360);
            }
        }
    }

    /** Owns the dress whose icon is dressIcon. */
    public void buyItem(short dressIcon) {
        short[][] dresses = KartCanvas.getInstance().dresses;
        for (int i = 0; i < dresses.length; i++) {
            // Only an unowned dress is taken, so buying an owned one changes nothing.
            if (dresses[i][0] == dressIcon && progress[0][i] == 0) {
                progress[0][i] = 1;
                counters[5]++;
                return;
            }
        }
    }

    /** The level recipes are unlocked by; raise first raises it to the story stage reached. */
    public int getPlayerLevel(boolean raise) {
        // The level never goes down.
        if (raise && stage > level) {
            level = stage;
        }
        return level;
    }

    public int getZodiac() {
        return Zodiac.signOf(month, day);
    }

    /** currentKart's place among the karts owned. */
    public int getKartSlot() {
        int n = 0;
        // With karts 0, 2 and 5 owned and currentKart 5, this gives 2.
        for (int i = 0; i < currentKart; i++) {
            n += kartStates[i] != 0 ? 1 : 0;
        }
        return n;
    }

    public int getKartCount() {
        int n = 0;
        for (int i = 0; i < kartStates.length; i++) {
            n += kartStates[i] != 0 ? 1 : 0;
        }
        return n;
    }
}
