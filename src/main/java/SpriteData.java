/*
 * Holds one sprite's data: its image, parts, per-part source positions, sizes and draw offsets,
 * counts, dimensions, pivot, id and filter mask.
 */
import javax.microedition.lcdui.Image;

public final class SpriteData
{
  public SequenceFrame[] parts;
  public ShortPair[] srcPositions;
  public ShortPair[] srcSizes;
  public ShortPair[] drawOffsets;
  public Image image;
  public int partCount;
  public int imageOffset;
  public int rectCount;
  public short pointCount;
  public short width;
  public short height;
  public short pivotX;
  public short pivotY;
  public short id;
  public short filterMask;
}
