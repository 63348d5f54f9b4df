/*
 * Runs a small particle system for one of five preset kinds. The constructor reads a typeTable row
 * to build the sprite parts and the spawn settings. Each update() first runs a spawn-window step
 * that may rebuild the placement transform, then ages, moves or respawns the first particleCount
 * particles, and render() draws them. Types 1, 3 and 4 keep particles in effect-local space placed
 * through transform, type 2 keeps them in world space as 2D dust, and type 0 draws one sprite at
 * the effect origin. The dirty flag set during update gates render, so render must follow update.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public final class Effect {
    /**
     * Fixed pool of 20, of which only the first particleCount are updated and drawn; a count above
     * 20 makes update throw.
     */
    private Particle[] particles = new Particle[20];
    private short particleCount = 0;
    public short type = 0;
    public short originX = 0;
    public short originY = 0;
    public short originZ = 0;
    public short offsetX = 0;
    public short offsetY = 0;
    public short offsetZ = 0;
    public short worldX = 0;
    public short worldY = 0;
    public short worldZ = 0;
    public short prevX = 0;
    public short prevY = 0;
    public short prevZ = 0;
    public short heading = 1024;
    public short tilt = 0;
    public short roll = 0;
    public short emitYaw = 1024;
    public short emitPitch = 0;
    private short cycleSpawns = 0;
    private short spawnQuota = 0;
    private short tickSpawns = 0;
    private boolean active = false;
    private short tick = 0;
    public short partCount = 1;
    public short partIndex = 0;
    public AnimatedSprite[] parts = null;
    public Image image = null;
    /**
     * Placement rebuilt by updateTransform: translate to origin, rotate by heading, tilt and roll,
     * then translate by offset.
     */
    public Transform transform = new Transform();
    public boolean suspended = false;
    public boolean dirty = false;
    public int[] colors = null;
    public short delay;
    public short lifetime;
    public short cycleMask;
    public short cycleStart;
    /**
     * One row per kind: partCount, then partCount pairs of AnimatedSprite constructor arguments,
     * then delay, lifetime, cycleMask and cycleStart.
     */
    public static int[][] typeTable = new int[5][];
    /**
     * Shared scratch for Transform.get, which M3G fills row-major, so entries 3, 7 and 11 are the
     * translation; being static, it is overwritten by every effect that uses it.
     */
    public static float[] matrixBuffer = new float[16];

    static {
        // Kind 0 has three parts, (3,6), (4,6) and (5,6), then delay 1, lifetime 1, cycleMask 1
        // and cycleStart 0, so at most one particle spawns per two-tick cycle.
        typeTable[0] = new int[]{3, 3, 6, 4, 6, 5, 6, 1, 1, 1, 0};
        typeTable[1] = new int[]{1, 6, -1, 3, 4, 3, 2};
        typeTable[2] = new int[]{1, 1, 4, 7, 10, 3, 0};
        typeTable[3] = new int[]{1, 7, -1, 3, 4, 3, 0};
        typeTable[4] = new int[]{1, 6, -1, 3, 4, 3, 2};
    }

    /**
     * kind must be 0 to 4 because it indexes typeTable; colors is allocated only for kinds 1, 3
     * and 4, and kind 3 falls through with both entries 0 until setColor fills them.
     */
    public Effect(int kind) {
        switch(kind) {
        case 1:
            this.colors = new int[2];
            this.colors[0] = -256;
            this.colors[1] = -14848;
            break;
        case 2:
            // Kind 2 draws cells of the shared dust image instead of tinted sprites.
            this.image = GameScreen.dustImage;
            break;
        case 3:
            this.colors = new int[2];
        case 0:
        default:
            break;
        case 4:
            this.colors = new int[2];
            this.colors[0] = -256;
            this.colors[1] = -14848;
        }

        int index;
        for(index = 0; index < this.particles.length; ++index) {
            this.particles[index] = new Particle();
        }

        this.partCount = (short)typeTable[kind][0];
        this.parts = new AnimatedSprite[this.partCount];

        for(index = 0; index < this.partCount; ++index) {
            this.parts[index] = new AnimatedSprite(typeTable[kind][1 + (index * 2 + 0)], typeTable[kind][1 + (index * 2 + 1)]);
        }

        // spawn parameters follow the pairs of part arguments
        index = 1 + this.partCount * 2;
        // For kind 1, partCount is 1 and index is 3, giving delay 3, lifetime 4, cycleMask 3 and
        // cycleStart 2.
        this.delay = (short)typeTable[kind][index + 0];
        this.lifetime = (short)typeTable[kind][index + 1];
        this.cycleMask = (short)typeTable[kind][index + 2];
        this.cycleStart = (short)typeTable[kind][index + 3];
        this.type = (short)kind;
    }

    /**
     * Gives a particle a fresh life of 64 that timerStep drains each update, so it lasts about 64
     * / timerStep updates; types 1, 3 and 4 share the tail below for acceleration, stretch and
     * color.
     */
    private void initParticle(Particle particle) {
        particle.timer = 64;
        int speed;
        int rotationX;
        int rotationZ;
        switch(this.type) {
        case 0:
            particle.setPosition(0, 0, 0);
            particle.timerStep = 6;
            particle.cell = 0;
            particle.visible = true;
            return;
        case 1:
        case 4:
            // Types 1 and 4 start at the local origin with a small Z jitter and fan out up to 128
            // either side of emitYaw and 256 either side of emitPitch.
            particle.setPosition(0, 0, 10 - FixedMath.randomBetween(0, 20));
            speed = FixedMath.randomBetween(20, 25);
            particle.setVelocity(speed, this.emitYaw + 128 - FixedMath.randomBetween(0, 256), this.emitPitch + 256 - FixedMath.randomBetween(0, 512));
            rotationX = FixedMath.randomBetween(0, 1);
            rotationZ = 2048 - FixedMath.randomBetween(0, 1024);
            break;
        case 2:
            // Type 2 starts at the emitter's last world point, because its particles move and are
            // projected in world space rather than through transform.
            particle.setPosition(this.worldX, this.worldY, this.worldZ);
            speed = FixedMath.randomBetween(3, 8);
            particle.setVelocity(speed, this.emitYaw + this.heading, this.emitPitch + this.tilt);
            particle.setAcceleration(FixedMath.randomBetween(0, 1), 0, 1024);
            // Slower dust also ages slower: speed 3 gives timerStep 3 and 21 live updates before
            // the timer goes negative.
            particle.timerStep = (short)speed;
            int scale = FixedMath.randomBetween(1, 3) * 4096;
            particle.scaleX = particle.scaleY = particle.scaleZ = scale;
            particle.cell = 0;
            particle.visible = true;
            return;
        case 3:
            particle.setPosition(0, 200 - FixedMath.randomBetween(0, 400), FixedMath.randomBetween(0, 200));
            speed = FixedMath.randomBetween(20, 25);
            particle.setVelocity(speed, this.emitYaw, this.emitPitch);
            rotationX = 0;
            rotationZ = 0;
            break;
        default:
            particle.cell = 0;
            particle.visible = true;
            return;
        }

        particle.setAcceleration(rotationX, 0, rotationZ);
        // Half the speed: speed 20 gives timerStep 10, so the timer reaches -6 and expires on the
        // 7th update.
        particle.timerStep = (short)(speed >> 1);
        // Scales are fixed point with 4096 as 1.0, as renderParticle divides them by 4096; only Y
        // is stretched.
        particle.scaleX = 4096;
        particle.scaleY = FixedMath.randomBetween(3, 4) * 4096;
        particle.scaleZ = 4096;
        particle.color = this.colors[FixedMath.randomBetween(0, 8) >> 2];
        particle.cell = 0;
        particle.visible = true;
    }

    /**
     * Types 1, 3 and 4 push the particle's local position through transform, read the world
     * translation back, and rebuild the part transform from that translation plus a Z turn, so the
     * effect's own rotation does not tilt the sprite.
     */
    private void renderParticle(Particle particle, Graphics3D graphics3D) {
        if (particle.visible) {
            int dx;
            int dy;
            int turn;
            AnimatedSprite part = this.parts[this.partIndex];
            switch(this.type) {
            case 0:
                this.transform.get(matrixBuffer);
                part.transform.setIdentity();
                // Type 0 ignores the particle position and sits at the effect's own world
                // translation, divided by Config.unitScale.
                part.transform.postTranslate(matrixBuffer[3] / Config.unitScale, matrixBuffer[7] / Config.unitScale, matrixBuffer[11] / Config.unitScale);
                dx = GameScreen.cameraX - (int)matrixBuffer[3];
                dy = GameScreen.cameraY - (int)matrixBuffer[7];
                // turn is the angle left between the effect's facing and the XY direction to the
                // camera; a nonzero value adds one more Z rotation.
                turn = FixedMath.positiveAngle(FixedMath.positiveAngle(this.heading + this.emitYaw) + 4096 - FixedMath.angle(dx, dy));
                // postRotate takes degrees, hence dividing the integer angle by 11.37.
                part.transform.postRotate((float)(this.heading + this.emitYaw) / 11.37F, 0.0F, 0.0F, 1.0F);
                part.transform.postRotate(90.06157F, 0.0F, 1.0F, 0.0F);
                if (turn != 0) {
                    part.transform.postRotate((float)turn / 11.37F, 0.0F, 0.0F, 1.0F);
                }

                // particle.cell selects the frame that advanceParticle steps through.
                part.renderAt(graphics3D, 0, particle.cell);
                return;
            case 1:
            case 4:
                part.transform.set(this.transform);
                part.transform.postTranslate(particle.posX, particle.posY, particle.posZ);
                part.transform.get(matrixBuffer);
                part.transform.setIdentity();
                part.transform.postTranslate(matrixBuffer[3] / Config.unitScale, matrixBuffer[7] / Config.unitScale, matrixBuffer[11] / Config.unitScale);
                part.transform.postRotate(((float)(this.heading + particle.heading) - 1024.0F) / 11.37F, 0.0F, 0.0F, 1.0F);
                break;
            case 2:
                // The drawing below reads FixedMath.screenOffsetX and screenOffsetY after this
                // call, so the projection has to run first.
                FixedMath.projectToScreen(GameScreen.nearDistance, GameScreen.nearHalfWidth, GameScreen.nearHalfHeight, GameScreen.halfViewWidth, GameScreen.halfViewHeight, GameScreen.forwardX, GameScreen.forwardY, GameScreen.forwardZ, GameScreen.upX, GameScreen.upY, GameScreen.upZ, GameScreen.rightX, GameScreen.rightY, GameScreen.rightZ, GameScreen.cameraX, GameScreen.cameraY, GameScreen.cameraZ, particle.posX, particle.posY, particle.posZ);
                if (this.image != null) {
                    Image source = this.image;
                    // The image is read as 32-pixel cells two wide: cell 0 is at (0,0), cell 1 at
                    // (32,0), cell 2 at (0,32).
                    int srcX = (particle.cell & 1) * 32;
                    int srcY = (particle.cell >> 1) * 32;
                    int width = 32;
                    int height = 32;
                    int transformFlag = 0;
                    int screenX = (GameScreen.screenWidth >> 1) + FixedMath.screenOffsetX;
                    // Screen Y grows downward, so the projected offset is subtracted from the view
                    // centre below headerHeight.
                    int screenY = GameScreen.headerHeight + (GameScreen.viewHeight >> 1) - FixedMath.screenOffsetY;
                    // Anchor 3 is HCENTER plus VCENTER, centring the 32x32 cell on the projected
                    // point.
                    GameScreen.screenGraphics.drawRegion(source, srcX, srcY, width, height, transformFlag, screenX, screenY, 3);
                }

                return;
            case 3:
                part.transform.set(this.transform);
                part.transform.postTranslate(particle.posX, particle.posY, particle.posZ);
                part.transform.get(matrixBuffer);
                part.transform.setIdentity();
                part.transform.postTranslate(matrixBuffer[3] / Config.unitScale, matrixBuffer[7] / Config.unitScale, matrixBuffer[11] / Config.unitScale);
                // Type 3 also turns the sprite about its Y axis by the angle left between its
                // facing and the camera direction.
                dx = GameScreen.cameraX - (int)matrixBuffer[3];
                dy = GameScreen.cameraY - (int)matrixBuffer[7];
                turn = FixedMath.positiveAngle(FixedMath.positiveAngle(this.heading + particle.heading) + 4096 - FixedMath.angle(dx, dy));
                part.transform.postRotate(((float)(this.heading + particle.heading) - 1024.0F) / 11.37F, 0.0F, 0.0F, 1.0F);
                if (turn != 0) {
                    part.transform.postRotate((float)(-turn) / 11.37F, 0.0F, 1.0F, 0.0F);
                }
                break;
            default:
                return;
            }

            // Types 1, 3 and 4 apply the particle's fixed-point scale last, then tint the sprite
            // with its color.
            part.transform.postScale((float)particle.scaleX / 4096.0F, (float)particle.scaleY / 4096.0F, (float)particle.scaleZ / 4096.0F);
            part.sprite.setColor(particle.color);
            part.draw(graphics3D);
        }
    }

    /**
     * When a particle expires it is respawned only while the effect stays active. Active stops
     * once this tick's spawnQuota or the cycle's lifetime is used up.
     */
    private void updateParticle(Particle particle) {
        // An expired slot keeps a negative timer and takes this branch every update, which is how
        // idle slots get respawned when spawning reopens.
        particle.timer -= particle.timerStep;
        if (particle.timer < 0) {
            deactivateParticle(particle);
            // Before cycleStart the quota is 0, so the first expiry in those phases closes
            // spawning.
            if (this.tickSpawns >= this.spawnQuota || this.cycleSpawns >= this.lifetime) {
                this.active = false;
            }

            if (this.active) {
                // dirty lets render draw this update and makes the next updateSpawn rebuild
                // transform even when spawning is closed.
                this.dirty = true;
                this.initParticle(particle);
                ++this.cycleSpawns;
                ++this.tickSpawns;
            }
        } else {
            this.dirty = true;
            this.advanceParticle(particle);
        }

    }

    /**
     * Offset is applied after the rotations, so it moves along the rotated axes, while origin is
     * applied before them.
     */
    private void updateTransform() {
        this.transform.setIdentity();
        this.transform.postTranslate(this.originX, this.originY, this.originZ);
        if (this.heading != 0) {
            this.transform.postRotate((float)this.heading / 11.37F, 0.0F, 0.0F, 1.0F);
        }

        if (this.tilt != 0) {
            this.transform.postRotate(-((float)this.tilt) / 11.37F, 0.0F, 1.0F, 0.0F);
        }

        if (this.roll != 0) {
            this.transform.postRotate((float)this.roll / 11.37F, 1.0F, 0.0F, 0.0F);
        }

        this.transform.postTranslate(this.offsetX, this.offsetY, this.offsetZ);
        if (this.type == 2) {
            // For type 2 the previous world point is kept so advanceParticle can carry live dust
            // along with the emitter's motion.
            this.prevX = this.worldX;
            this.prevY = this.worldY;
            this.prevZ = this.worldZ;
            this.transform.get(matrixBuffer);
            this.worldX = (short)((int)matrixBuffer[3]);
            this.worldY = (short)((int)matrixBuffer[7]);
            this.worldZ = (short)((int)matrixBuffer[11]);
        }

    }

    private static void deactivateParticle(Particle particle) {
        particle.visible = false;
    }

    /**
     * Runs once per update before the particles. Within each cycle of cycleMask + 1 ticks,
     * spawning opens at phase cycleStart and resets cycleSpawns there. Each tick gets a random spawn
     * quota.
     */
    private void updateSpawn() {
        // cycleMask acts as a cycle length only when it is one less than a power of two; for kind
        // 1 (mask 3, start 2) phases 0 and 1 spawn nothing, phase 2 resets the count and phase 3
        // is last.
        int phase = this.tick & this.cycleMask;
        // Quota and count are per tick, so an unspent quota is lost.
        this.tickSpawns = 0;
        this.spawnQuota = 0;
        if (!this.suspended) {
            if (phase >= this.cycleStart) {
                if (phase == this.cycleStart) {
                    this.cycleSpawns = 0;
                    this.active = true;
                }

                int remaining = this.lifetime - this.cycleSpawns;
                if (remaining > 0) {
                    this.active = true;
                    // For kind 1 with no spawns yet, remaining is 4 and the quota is
                    // randomBetween(0, 4).
                    this.spawnQuota = (short)FixedMath.randomBetween(0, remaining);
                    // On the last phase of the cycle, the quota is forced up to delay - cycleSpawns,
                    // so at least delay particles get spawned per cycle.
                    if (phase == this.cycleMask && this.cycleSpawns < this.delay) {
                        this.spawnQuota = (short)(this.delay - this.cycleSpawns);
                    }
                }
            }
        } else {
            // Suspending stops new spawns only; live particles keep aging.
            this.active = false;
        }

        // The transform is not rebuilt while idle, so pose or offset changes wait until spawning
        // or a live particle resumes.
        if (this.active || this.dirty) {
            this.updateTransform();
        }

        ++this.tick;
        // Cleared here so that only this update's particle pass decides whether render draws.
        this.dirty = false;
    }

    /**
     * The life fraction (64 - timer) / 64 drives frames and growth; for type 1 with scaleY 12288
     * at timer 32, growth is (69632 - 12288) * 32 >> 6 = 28672, giving 40960.
     */
    private void advanceParticle(Particle particle) {
        int growth;
        switch(this.type) {
        case 0:
            // Type 0 frames run 0 to 3: with timerStep 6 the last live timer is 4, and 4 * 60 >> 6
            // is 3.
            particle.cell = (short)(4 * (64 - particle.timer) >> 6);
            return;
        case 1:
        case 4:
            growth = ((this.type == 4 ? 81920 : 69632) - particle.scaleY) * (64 - particle.timer) >> 6;
            break;
        case 2:
            // Dust scale eases toward 12288, which is 3.0, by the same life fraction.
            growth = particle.scaleX + ((12288 - particle.scaleX) * (64 - particle.timer) >> 6);
            particle.scaleX = particle.scaleY = particle.scaleZ = growth;
            particle.cell = (short)(3 * (64 - particle.timer) >> 6);
            particle.velX += particle.accelX;
            particle.velY += particle.accelY;
            particle.velZ += particle.accelZ;
            // Velocity is 4096-scaled, so >> 12 turns it into whole position units.
            particle.posX += particle.velX >> 12;
            particle.posY += particle.velY >> 12;
            particle.posZ += particle.velZ >> 12;
            // Adds 7/8 of the emitter's move since the last rebuild, so dust trails slightly
            // behind a moving emitter.
            particle.posX += 7 * (this.worldX - this.prevX) >> 3;
            particle.posY += 7 * (this.worldY - this.prevY) >> 3;
            particle.posZ += 7 * (this.worldZ - this.prevZ) >> 3;
            return;
        case 3:
            // Type 3 stretches toward 57344, which is 14.0.
            growth = (57344 - particle.scaleY) * (64 - particle.timer) >> 6;
            break;
        default:
            return;
        }

        particle.scaleX = 4096;
        particle.scaleY += growth;
        particle.scaleZ = 4096;
        particle.velX += particle.accelX;
        particle.velY += particle.accelY;
        particle.velZ += particle.accelZ;
        particle.posX += particle.velX >> 12;
        particle.posY += particle.velY >> 12;
        particle.posZ += particle.velZ >> 12;
    }

    public final void release() {
        this.image = null;
        this.colors = null;

        int index;
        for(index = 0; index < this.particles.length; ++index) {
            this.particles[index] = null;
        }

        this.particles = null;

        // parts[index].release() is called before each part is dropped. After this call the effect
        // must not be updated or rendered again.
        for(index = 0; index < this.partCount; ++index) {
            this.parts[index].release();
            this.parts[index] = null;
        }

        this.parts = null;
    }

    /**
     * partIndex must be below partCount; kinds 1 to 4 have one part, so only 0 is valid for them.
     */
    public final void setPartIndex(int index) {
        this.partIndex = (short)index;
    }

    /**
     * Values are cut to short and take effect at the next updateTransform.
     */
    public final void setPose(int heading, int tilt, int roll, int emitYaw, int emitPitch) {
        this.heading = (short)heading;
        this.tilt = (short)tilt;
        this.roll = (short)roll;
        this.emitYaw = (short)emitYaw;
        this.emitPitch = (short)emitPitch;
    }

    public final void setOffset(int originX, int originY, int originZ, int offsetX, int offsetY, int offsetZ) {
        this.originX = (short)originX;
        this.originY = (short)originY;
        this.originZ = (short)originZ;
        this.offsetX = (short)offsetX;
        this.offsetY = (short)offsetY;
        this.offsetZ = (short)offsetZ;
    }

    /**
     * Draws nothing unless the last update left a live or respawned particle.
     */
    public final void render(Graphics3D graphics3D) {
        if (this.dirty) {
            for(int index = 0; index < this.particleCount; ++index) {
                if (this.particles[index].visible) {
                    this.renderParticle(this.particles[index], graphics3D);
                }
            }
        }

    }

    public final void update() {
        this.updateSpawn();

        for(int index = 0; index < this.particleCount; ++index) {
            this.updateParticle(this.particles[index]);
        }

    }

    /**
     * Hides all 20 slots, not just the first count, and restarts the spawn cycle at phase 0.
     */
    public final void setParticleCount(int count) {
        this.particleCount = (short)count;

        for(int index = 0; index < this.particles.length; ++index) {
            deactivateParticle(this.particles[index]);
        }

        this.tick = 0;
        this.active = false;
        this.tick = 0;
        this.cycleSpawns = 0;
        this.dirty = false;
    }

    public final void setColor(int index, int alpha, int red, int green, int blue) {
        // Packs ARGB with 8 bits per channel, so (255, 255, 0, 0) gives 0xFFFF0000; only kinds 1,
        // 3 and 4 have a colors array.
        this.colors[index] = (alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255;
    }
}
