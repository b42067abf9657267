/*
 * Marks a hole can carry during a move, each paired with a byte code; get maps a code back to its
 * constant.
 */
package rw.nzeyi.igisoro.model;

public enum HoleStatus {
    STATUS_NORMAL((byte) 0),
    STATUS_PICKED((byte) 1),
    STATUS_POINTED((byte) 2),
    STATUS_CAPTURED((byte) 3),
    STATUS_PICKED_NEED_DIRECTION((byte) 4),
    STATUS_PICKED_DIRECTION((byte) 5),
    STATUS_HINTED((byte) 6),
    STATUS_HINTED_DIRECTION((byte) 7);

    private final byte value;
    HoleStatus(byte initVal) { value = initVal; }

    /**
     * Codes outside 1 to 7, including 0 and negatives, fall back to STATUS_NORMAL, so the lookup
     * never returns null.
     */
    public static HoleStatus get(byte value) {
        switch(value) {
            case 1: return HoleStatus.STATUS_PICKED;
            case 2: return HoleStatus.STATUS_POINTED;
            case 3: return HoleStatus.STATUS_CAPTURED;
            case 4: return HoleStatus.STATUS_PICKED_NEED_DIRECTION;
            case 5: return HoleStatus.STATUS_PICKED_DIRECTION;
            case 6: return HoleStatus.STATUS_HINTED;
            case 7: return HoleStatus.STATUS_HINTED_DIRECTION;
        }
        return HoleStatus.STATUS_NORMAL;
    }

    public byte getValue() { return value; }
}
