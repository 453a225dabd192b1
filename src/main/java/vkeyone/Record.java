package vkeyone;

/** One record of a token file, as GidsApplet.readRecords returns it. */
public final class Record {
    private final byte[] data;

    Record(byte[] data) {
        this.data = data;
    }

    /** The raw bytes of the record. */
    public byte[] GetData() {
        return data.clone();
    }
}
