/*
 * Drives the player's kart. Each update reads steering, item and boost input and clamps the car to
 * the road. It then lets Character.update move the car, and feeds the distance gained to the track
 * scroll, the boost gauge and the lap counter. init must run before a race because it rebuilds the
 * item slots, counters and icon list and resets shared race statics.
 */
import java.util.Vector;

public final class PlayerCar extends Character {
    // laps driven in all races (PlayerData.lapCount)
    public int lapTotal, slotIndex, cloudX;
    public int[][] pickupSlots;
    // item slots {kind, count}, kind -1 empty; slot 2 holds the bought nitro (kind 9)
    public short[][] slotData;
    // [0] coins, [1] item boxes: taken / met
    public short[] lapsDone, lapsTotal;
    // icons {image, x, y} rising from the car
    public Vector drawItems;
    private int gauge;

    public void setKart(byte kart) {
        type = kart;
    }

    public void init() {
        cooldown = 2000;
        RivalCar.boostTimer = cloudX = gauge = 0;
        RaceScreen.currentLap = 0;
        ForestScene.scrollOffset = 0;
        position.x = 120;
        reset(KartCanvas.getInstance().playerData.sex == 0 ? 1 : 0);
        maxSpeed = 150;
        slotData = new short[][] {{-1, 0}, {-1, 0}, {-1, 0}};
        lapsDone = new short[2];
        lapsTotal = new short[2];
        drawItems = new Vector();
    }

    public int getProgress() {
        return gauge;
    }

    public int getMaxProgress() {
        return 100;
    }

    // Curves push the car outward
    public void changeSpeed(int d) {
        position.x -= d;
    }

    public void syncWithOpponent() {
        PlayerData d = KartCanvas.getInstance().playerData;
        d.lapCount = lapTotal;
        d.raceCount++;
    }

    public void update(int dt) {
        commitState();
        int old = distance, steer = 0, middle = roadX(280, 0), lapLength = ForestScene.trackLayer.getPatternLength() * 207;
        if (mode == 1 || mode == 7) {
            // Right minus left, so holding both gives 0; touches at x 0..80 steer left and
            // 160..240 steer right.
            steer = (isPressed(32832) || isTouchedIn(160, 0, 80, 270) ? 1 : 0) - (isPressed(16400) || isTouchedIn(0, 0, 80, 270) ? 1 : 0);
            if (counts[1] > 0) {
                steer = -steer;
            }
            // At dt 66 a full steer moves 66 / 8 = 8 pixels.
            position.x += steer * dt / 8;
            if (isHeld(0x10020) || consumePointerPress(80, 0, 80, 270)) {
                // Slot 0 is used first, slot 1 only when slot 0 is empty.
                int i = slotData[0][0] < 0 ? 1 : 0;
                if (slotData[i][0] >= 0) {
                    useItem(slotData[i][0]);
                    if (--slotData[i][1] <= 0) {
                        slotData[i][0] = -1;
                    }
                }
            }
            if (isHeld(4100) || consumePointerPress(40, 280, 140, 40)) {
                PlayerData d = KartCanvas.getInstance().playerData;
                // A full gauge gives a free boost and empties; otherwise one bought nitro is
                // spent, and spending the last clears slot 2.
                if (gauge == 100) {
                    gauge = 0;
                    useItem(0);
                } else if (d.bonus > 0) {
                    if (--d.bonus == 0) {
                        slotData[2][0] = -1;
                    }
                    useItem(0);
                }
            }
        }
        setAction((byte) steer);
        // the road edge, 100 px either side of its middle, scrapes the speed down
        position.x = Math.max(middle - 100, Math.min(middle + 100, position.x));
        // Speed is cut to 80 only while the car is pinned exactly on an edge.
        maxSpeed = Math.abs(position.x - middle) == 100 ? 80 : 150;
        ForestScene.setScroll((short) (position.x - 120));
        super.update(dt);
        ForestScene.trackLayer.position += distance - old;
        // Counts the 50-unit marks crossed: going from 149 to 151 adds 1 although only 2 units
        // passed.
        gauge = Math.min(100, gauge + distance / 50 - old / 50);
        // A lap is counted when distance crosses a multiple of the lap length, which is the
        // pattern length times 207.
        if (distance / lapLength > old / lapLength) {
            lapTotal++;
        }
        if (cloudX > 0) {
            cloudX -= dt;
        }
        // Walks backwards so removing an icon does not skip the next one; icons rise dt / 4 rows a
        // frame.
        for (int i = drawItems.size() - 1; i >= 0; i--) {
            short[] it = (short[]) drawItems.elementAt(i);
            if ((it[2] -= dt / 4) < 0) {
                drawItems.removeElementAt(i);
            }
        }
    }
}
