// A single frame of an animation sequence
public final class SequenceFrame
{
    /**
     * Counted down by the elapsed milliseconds passed to update.
     */
    public int duration;           // Duration of this frame
    public int imageIndex;         // Index into the sequence's per-image tables for this frame
    public ShortPair origin;       // Origin offset for this frame
    public ShortPair[] points;     // Attachment points of this frame
}
