import javax.microedition.lcdui.Graphics;

public final class PlayerData {
    public int coins;
    public short bonus;
    public byte[][] slots;
    public int itemCount;
    public short[][] items;
    public byte[] flags;
    public short[] counters;
    public byte[][] progress;
    public byte row;
    public byte stage;
    public byte trackType;
    public byte level;
    public byte month;
    public byte day;
    public byte sex;
    public byte[] kartStates;
    public byte currentKart;
    public int extraKarts;
    public short energy;
    public short slotA;
    public short slotB;
    public int lapCount;
    public int raceCount;
    public PlayerCar cursor;

    public PlayerData() { }
    public boolean load(byte id) { return false; }
    public void useSlot(int id) { }
    public void save() { }
    public void reset() { }
    public void addItem(int id, int n) { }
    public byte getItemCount(short id) { return 0; }
    public short[] getStonesForType(short type) { return null; }
    public void placeItem(int hole, short stoneId) { }
    public void paint(Graphics g) { }
    public void buyItem(short dressIcon) { }
    public int getPlayerLevel(boolean b) { return 0; }
    public int getZodiac() { return 0; }
    public int getKartSlot() { return 0; }
    public int getKartCount() { return 0; }
}
