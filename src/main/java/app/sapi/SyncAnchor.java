/*
 * A sync anchor made of a token and an offset. It is serialized as "token,offset", parse reads the
 * same form back, and reset zeroes both values.
 */
package app.sapi;

public class SyncAnchor implements app.sync.model.SyncAnchor {
    private long token;
    private long offset;

    @Override
    public String serialize() {
        return token + "," + offset;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    @Override
    public void parse(String anchor) {
        if (anchor == null) {
            throw new IllegalArgumentException("Anchor is null");
        }

        // For example, "12,40" gives token 12 and offset 40. "12" or "1,2,3" fails the length
        // check, and non-numeric parts throw NumberFormatException from parseLong.
        String[] params = anchor.split(",");
        if (params.length != 2) {
            throw new IllegalArgumentException("Invalid anchor format");
        }

        token = Long.parseLong(params[0]);
        offset = Long.parseLong(params[1]);
    }

    @Override
    public void reset() {
        offset = token = 0;
    }
}
