import javax.microedition.lcdui.Image;

/**
 * Plain field holder with no behaviour. Counts are not checked against array lengths.
 */
public final class SpriteData
{
  public SequenceFrame[] parts;
  public ShortPair[] clipRects;
  public ShortPair[] hitRects;
  public ShortPair[] attackRects;
  public Image image;
  public int partCount;
  public int imageOffset;
  public int rectCount;
  public short frameCount;
  public short srcX;
  public short srcY;
  public short srcWidth;
  public short srcHeight;
  public short anchorX;
  public short filterMask;
}
