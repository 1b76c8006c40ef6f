/*
 * Models one detected beacon by uuid, major and minor plus a capture time, and can be built empty,
 * restored from a Parcel, or parsed from a raw advertisement byte array. The byte-array
 * constructor checks fixed prefix bytes and formats 16 bytes as a dashed UUID. Only when that UUID
 * equals the stamp constant does it set the flag and decode major and minor. Equality and hashing
 * use uuid, major and minor only, so two sightings of the same beacon at different times compare
 * equal.
 */
package jp.co.melsalor.salonapps.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class BeaconInfo implements Parcelable {

    /**
     * Parcelable factory; createFromParcel delegates to the Parcel constructor, which must read
     * fields in the same order writeToParcel writes them.
     */
    public static final Creator<BeaconInfo> CREATOR = new Creator<BeaconInfo>() {
        @Override
        public BeaconInfo createFromParcel(Parcel in) {
            return new BeaconInfo(in);
        }

        @Override
        public BeaconInfo[] newArray(int size) {
            return new BeaconInfo[size];
        }
    };
    // UUID of the stamp beacon
    private static final String MISEPURI_STAMP_UUID = "705861BA-C916-47BB-AA5A-A1453C929351";
    /**
     * Set to true only at the end of the byte-array constructor, after every prefix and UUID check
     * has passed.
     */
    private boolean isMisepuriBeacon = false;
    /**
     * uuid, major and minor default to empty strings, so equals and hashCode work on instances
     * that never matched a beacon.
     */
    private String uuid = "";
    private String major = "";
    private String minor = "";
    /**
     * Minus one means unset; the no-argument constructor overwrites it, but the byte-array
     * constructor does not, so parsed instances keep minus one until setCatchTimeMillis is called.
     */
    private long catchTimeMillis = -1;

    public BeaconInfo() {
        catchTimeMillis = System.currentTimeMillis();
    }

    /**
     * Reads strings, then the long, then the flag byte, mirroring writeToParcel; reordering either
     * side would restore wrong values.
     */
    protected BeaconInfo(Parcel in) {
        uuid = in.readString();
        major = in.readString();
        minor = in.readString();
        catchTimeMillis = in.readLong();
        isMisepuriBeacon = in.readByte() != 0;
    }

    public BeaconInfo(byte[] beacon_byte_data) {
        try {
            ArrayList<String> hex_str_list = new ArrayList<>();
            for (byte b : beacon_byte_data) {
                // %02X turns each byte into two uppercase hex characters, negatives included, so a
                // byte of minus one becomes "FF" and the later comparisons against uppercase
                // literals match.
                hex_str_list.add(String.format("%02X", b));
            }
            // Data Partに含まれるUUIDを判定基準とする
            //
            // 0 to 8 is Prefix
            // 9 to 24 is UUID (16 Byte)
            // 25 to 26 is Major (2 Byte)
            // 27 to 28 is Minor (2 Byte)
            if (hex_str_list.size() < 29) {
                // Fewer than 29 bytes cannot hold the prefix, UUID, major and minor, so the object
                // keeps its defaults with the flag false.
                return;
            }
            // Check Prefix and data that means "Data length(1Byte) & AD Type(1Byte)" are same as expected.
            if (!hex_str_list.get(0).equals("02"))
                return;
            // Indices 1 to 3 are not checked; index 0 must be 02, index 4 FF, indices 5 and 6 must
            // be 4C 00, index 7 must be 02 and index 8 must be 15, and any mismatch returns with
            // the flag false.
            if (!hex_str_list.get(4).equals("FF"))
                return;
            if (!hex_str_list.get(5).equals("4C") || !hex_str_list.get(6).equals("00"))
                return;
            if (!hex_str_list.get(7).equals("02"))
                return;
            if (!hex_str_list.get(8).equals("15"))
                return;

            // Get UUID data
            StringBuilder uuid_b = new StringBuilder();
            for (int i = 9; i <= 24; i++) {
                // A dash goes before bytes 13, 15, 17 and 19, grouping the 16 bytes 4-2-2-2-6,
                // which gives the 8-4-4-4-12 hex layout of the constant.
                if (i == 13 || i == 15 || i == 17 || i == 19) {
                    uuid_b.append("-");
                }
                uuid_b.append(hex_str_list.get(i));
            }
            uuid = uuid_b.toString();
            // The comparison is case-sensitive; on a mismatch uuid keeps the parsed value while
            // major and minor stay empty.
            if (!uuid.equals(MISEPURI_STAMP_UUID)) {
                return;
            }

            isMisepuriBeacon = true;
            // Two bytes are joined big-endian and read as hex, so "01" and "2C" give 0x012C, which
            // is stored as "300"; the range is 0 to 65535.
            major = String.valueOf(Integer.parseInt(hex_str_list.get(25) + hex_str_list.get(26), 16));
            minor = String.valueOf(Integer.parseInt(hex_str_list.get(27) + hex_str_list.get(28), 16));
        } catch (Exception e) {
            // Any unexpected failure clears the flag, but fields already assigned, such as uuid,
            // keep their values.
            isMisepuriBeacon = false;
        }
    }

    public long getCatchTimeMillis() {
        return catchTimeMillis;
    }

    public void setCatchTimeMillis(long catchTimeMillis) {
        this.catchTimeMillis = catchTimeMillis;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMinor() {
        return minor;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    @Override
    public boolean equals(Object other) {
        // The capture time and the flag are ignored, so the same beacon seen twice counts as one
        // element in hash-based collections.
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        BeaconInfo that = (BeaconInfo) other;

        if (!uuid.equals(that.uuid)) return false;
        if (!major.equals(that.major)) return false;
        return minor.equals(that.minor);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, keeping hashCode consistent with
        // equals.
        int result = uuid.hashCode();
        result = 31 * result + major.hashCode();
        result = 31 * result + minor.hashCode();
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(major);
        dest.writeString(minor);
        dest.writeLong(catchTimeMillis);
        // The flag is written as one byte, and the Parcel constructor reads any nonzero value as
        // true.
        dest.writeByte((byte) (isMisepuriBeacon ? 1 : 0));
    }

    public boolean isMisepuriBeacon() {
        return isMisepuriBeacon;
    }
}
