/*
 * Base scene object whose methods do nothing or return 0 or false, except that getKind returns the
 * constructor's kind and getDrawRange follows Config.highSpeed.
 */
import javax.microedition.m3g.Graphics3D;

public class Entity {
    /**
     * Stored as a byte, so kinds outside -128 to 127 wrap.
     */
    private byte kind = 0;
    boolean active = true;

    Entity(int kind) {
        this.kind = (byte)kind;
    }

    public void release() {
    }

    public void setAxisPose(int x, int y, int z, int angle, int axisX, int axisY, int axisZ) {
    }

    public void loadMesh(int id, byte[] data) {
    }

    public void draw(Graphics3D graphics3D) {
    }

    public int getSize() {
        return 0;
    }

    public int getDrawRange() {
        // 12000 with the highSpeed setting, otherwise 8500.
        return Config.highSpeed ? 12000 : 8500;
    }

    public boolean isDead() {
        return false;
    }

    public int getPriority() {
        return 0;
    }

    public void setType(int type) {
    }

    final int getKind() {
        return this.kind;
    }

    public void setTurn(int angle) {
    }
}
