/**
 * One pooled particle of an Effect. Positions are in the effect's units (world units for kind
 * 2); velocities and accelerations carry 12 fractional bits, so Effect moves a particle by
 * vel >> 12 per update after adding accel to vel. Scales use 4096 as 1.0.
 */
public final class Particle {
    public int timer = 0;
    public short timerStep = 0;
    public short cell = 0;
    public boolean visible = false;
    public int color = 0;
    public int posX = 0;
    public int posY = 0;
    public int posZ = 0;
    public int velX = 0;
    public int velY = 0;
    public int velZ = 0;
    public int accelX = 0;
    public int accelY = 0;
    public int accelZ = 0;
    public int scaleX = 4096;
    public int scaleY = 4096;
    public int scaleZ = 4096;
    public int heading = 0;

    public final void setPosition(int x, int y, int z) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
    }

    /**
     * speed is in units per update. yaw turns in the x-y plane (0 = +x, 1024 = +y) and pitch
     * lifts towards +z, both 4096 per turn. sin and cos return 4096 for 1.0, so speed * cos
     * already has the 12 fractional bits; the second factor is shifted back by 12. heading keeps
     * the yaw, so kinds 1, 3 and 4 turn their quad along the direction of motion.
     */
    public final void setVelocity(int speed, int yaw, int pitch) {
        // cos(pitch) is the horizontal share of the speed, so x and y shrink as the particle
        // climbs and the total speed stays the same.
        int horizontal = FixedMath.cos(pitch);
        // The multiplications run before the shift, so speed * 4096 * 4096 must fit in an int:
        // |speed| must stay below 128. For example, speed 2, yaw 0, pitch 0 gives velX 8192, 2
        // units per update.
        this.velX = speed * FixedMath.cos(yaw) * horizontal >> 12;
        this.velY = speed * FixedMath.sin(yaw) * horizontal >> 12;
        // Only one table factor here, so no shift.
        this.velZ = speed * FixedMath.sin(pitch);
        this.heading = yaw;
    }

    /**
     * Sets the constant acceleration that Effect adds to the velocity on every update, in the
     * same fixed point as the velocity: 1024 is a quarter unit per update, per update. The
     * world is z-up, so a positive z lifts the particle.
     */
    public final void setAcceleration(int x, int y, int z) {
        this.accelX = x;
        this.accelY = y;
        this.accelZ = z;
    }
}
