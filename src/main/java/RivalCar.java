public final class RivalCar extends Character {
    // Lightning time in ms: every rival runs at half speed while it is positive
    public static int boostTimer;
    public Character opponent;
    private int lane, wait;

    // type: kart, pos: grid place, stageLevel: level from the stage table
    public void setup(int type, Point3 pos, int stageLevel) {
        super.setup(type, pos, stageLevel);
        reset(randomInt(2));
        team = 1;
        mode = 1;
        // The offset from the road middle; grid x 120 is lane 0.
        lane = pos.x - 120;
        // the grid place ahead of the player is a head start
        distance = (short) (280 - pos.z);
        // At level 2 this is 130..144.
        maxSpeed = 100 + stageLevel * 15 + randomInt(15);
        wait = 5000 + randomInt(5000);
    }

    public void update(int dt) {
        int gap = distance - opponent.distance, baseSpeed = maxSpeed;
        if (mode == 1 && (wait -= dt) < 0) {
            // uses an item of its rank's row in pkitem/gain, more often at higher levels
            wait = 9000 - level * 800 + randomInt(4000);
            short[] r = Pickup.race.pickupData[Math.min(rank, Pickup.race.pickupData.length - 1)];
            useItem(r[randomInt(r.length)]);
        }
        // While the lightning lasts, this rival's counter is at least boostTimer.
        if (counts[2] < boostTimer) {
            counts[2] = boostTimer;
        }
        // The speed is lowered 30 when more than 400 ahead of the opponent and raised 30 when more
        // than 400 behind. It is restored after the update, so the change never builds up.
        maxSpeed += gap > 400 ? -30 : gap < -400 ? 30 : 0;
        super.update(dt);
        maxSpeed = baseSpeed;
        // never 0 while racing: the race divides by it for unfinished rivals
        if (speed < 20) {
            speed = 20;
        }
        // Wanders up to 3 a step, or 9 while counts[1] is set, within -60..60.
        lane = Math.max(-60, Math.min(60, lane + randomSigned(counts[1] > 0 ? 9 : 3)));
        // Placed relative to the opponent's row 280.
        position.z = 280 - distance + opponent.distance;
        position.x = roadX(position.z, lane);
        if (Math.abs(position.z - 280) < 20 && Math.abs(position.x - opponent.position.x) < 24) {
            // On contact, the opponent is pushed 4 px away from this rival.
            opponent.position.x += opponent.position.x < position.x ? -4 : 4;
        }
    }
}
