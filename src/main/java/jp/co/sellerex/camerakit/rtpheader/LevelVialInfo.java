/*
 * Decodes the level gauge entry. It reads two unsigned 16-bit values, a valid-mode bit field and a
 * status, then two 32-bit angles in tenths, roll first and pitch second. Bit 0 of the mode turns
 * roll on and bit 1 turns pitch on. The status is kept as its raw code.
 */
package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.BufferReader;

/**
 * 水準器情報
 *
 * @hide
 */
public final class LevelVialInfo extends RtpFunction {

    public boolean getRollLevelOn() {
        return rollLevelOn;
    }

    private boolean rollLevelOn;

    public boolean getPitchLevelOn() {
        return pitchLevelOn;
    }

    private boolean pitchLevelOn;

    /**
     * @hide
     */
    public int getLevelStatus() {
        return levelStatus;
    }

    private int levelStatus;

    public float getRollAngle() {
        return rollAngle;
    }

    private float rollAngle;

    public float getPitchAngle() {
        return pitchAngle;
    }

    private float pitchAngle;

    /**
     * 指定されたバイト列を {@link LevelVialInfo} に変換します
     */
    public LevelVialInfo(final byte[] buffer, final int offset, final int length) {
        BufferReader br = BufferReader.wrap(buffer, offset, length);

        // Read byte array
        int validMode = br.readUnsignedShort();
        int levelStatusRaw = br.readUnsignedShort();
        long rollAngleRaw = br.readInt();
        long pitchAngleRaw = br.readInt();

        // Parse bitfields
        if ((validMode & (1 << 0)) == (1 << 0)) {
            rollLevelOn = true;
        } else {
            rollLevelOn = false;
        }
        // Example: mode 0x0003 sets both flags, while 0x0002 sets only pitch.
        if ((validMode & (1 << 1)) == (1 << 1)) {
            pitchLevelOn = true;
        } else {
            pitchLevelOn = false;
        }
        // Stored without any mapping, so callers get the camera's code as read.
        levelStatus = levelStatusRaw;

        // Convert angles
        rollAngle = rollAngleRaw * 0.1f;
        // Example: raw 125 gives 12.5; pitch uses the same scale as roll.
        pitchAngle = pitchAngleRaw * 0.1f;
    }

    @Override
    public String getKey() {
        return KEY_LEVEL_VIAL;
    }
}
