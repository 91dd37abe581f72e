/*
 * Moves one coin, item box or coin popup along the road and collects it when the player touches
 * it. A road pickup takes its depth from how far the player has driven since setup, and its x from
 * the road at that depth. A popup drifts sideways and rises until its lifetime runs out. resetAll
 * must run first so that race points at the current race screen.
 */
import javax.microedition.lcdui.Graphics;

public final class Pickup {
    static RaceScreen race;
    public int kind, elapsed, lifetime;
    public boolean active;
    private int lane, start, row, slot, x, z;

    public static void resetAll() {
        race = (RaceScreen) KartCanvas.getInstance().gameState;
    }

    /**
     * data = {kind, trigger, lane -2..2} of gold.3d with pos = {row, slot}: kind 1 is an item
     * box, any other a coin; it enters at the horizon. With pos null it is a popup {6, 0, drift}
     * rising from the player.
     */
    public void setup(short[] data, short[] pos) {
        kind = data[0];
        // Lane -2..2 becomes -80..80, which roadX scales by the road width at that row; a popup
        // instead keeps data[2] as pixels of drift a frame.
        lane = data[2] * 40;
        start = RaceScreen.player.distance;
        elapsed = 0;
        lifetime = 3000;
        if (pos == null) {
            lane = data[2];
            lifetime = 600;
            x = RaceScreen.player.position.x;
            z = 270;
        } else {
            row = pos[0];
            slot = pos[1];
            RaceScreen.player.lapsTotal[kind == 1 ? 1 : 0]++;
        }
        setActive(true);
    }

    public void setActive(boolean value) {
        active = value;
    }

    public void update(int dt) {
        if (!active) {
            return;
        }
        if (kind == 6) {
            x += lane;
            z -= dt / 5;
            active = (lifetime -= dt) > 0;
            return;
        }
        PlayerCar p = RaceScreen.player;
        // Starts at 100 and grows one step a distance unit; after the player drives 190, z is 290,
        // the player's row.
        z = 100 + p.distance - start;
        x = Character.roadX(z, lane);
        if (z > 330) {
            active = false;
        } else if (Math.abs(z - 290) < 20 && Math.abs(x - p.position.x) < 24) {
            active = false;
            p.lapsDone[kind == 1 ? 1 : 0]++;
            if (kind == 1) {
                // an item box gives an item of the rank's row in pkitem/gain
                elapsed = 1;
                // Ranks past the table's end use its last row.
                short[] r = race.pickupData[Math.min(p.rank, race.pickupData.length - 1)];
                // The first empty slot of the two is filled; when both hold items the box gives
                // none.
                int i = p.slotData[0][0] < 0 ? 0 : 1;
                if (p.slotData[i][0] < 0) {
                    p.slotData[i][0] = r[GameUtils.randomInt(r.length)];
                    p.slotData[i][1] = 1;
                }
                p.drawItems.addElement(new short[] {1, (short) (x - ForestScene.scrollOffset), (short) z});
            } else {
                // Marks this coin taken in the race's grid.
                RaceScreen.coinCollected[row][slot] = 1;
                KartCanvas.getInstance().playerData.coins += 10;
                race.addPopup(x, z);
            }
        }
    }

    public void draw(Graphics g) {
        if (active) {
            // Image 1 is the box, 2 the popup and 0 the coin.
            g.drawImage(race.itemImages[kind == 1 ? 1 : kind == 6 ? 2 : 0], x - ForestScene.scrollOffset, z - ForestScene.baseOffset, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
}
