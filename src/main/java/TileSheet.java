/*
 * Loads a tile map from a binary resource and a strip image, then draws the map's base layer and
 * answers per-tile collision and centre queries. The constructor only records the two resource
 * ids. load reads a header holding the map size in tiles, then three equal-sized byte layers, and
 * then cuts the strip image into 16-pixel tiles. draw reads baseLayer and tileImages, so load must
 * succeed before it is called. Both resource ids are masked to their low 12 bits to form the
 * resource paths.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSheet extends Entity
{

    /**
     * Map size in tiles, read from the resource header.
     */
    public int tileCols;
    public int tileRows;

    /**
     * One byte per tile in row-major order, at index tileX + tileY * tileCols.
     */
    public byte[] baseLayer;
    public byte[] overlayLayer;
    public byte[] collisionLayer;

    /**
     * One 16-by-16 image for each 16-pixel column of the strip image.
     */
    public Image[] tileImages;

    private int imageId;
    private int dataId;

    public TileSheet(int dataResource, int imageResource)
    {
        imageId = imageResource;
        dataId = dataResource;
    }

    public final boolean load(int id)
    {
        int dataResource = dataId;
        int imageResource = imageId;
        boolean flag = false;
        // Example: id 4101 masked with 4095 gives 6, so the path is "/6".
        InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/").append(dataResource & 4095).toString());
        DataInputStream dis = new DataInputStream(is);
        int img_w;
        int img_h;
        int nameLength = 0;
        try
        {
            // These header fields are read and discarded; only the name length and the map size
            // are used.
            dis.skip(4);
            dis.read();
            dis.read();
            dis.read();
            dis.read();
            dis.read();
            dis.read();
            dis.skip(2);
            dis.read();
            dis.read();
            dis.read();
            dis.read();
            dis.skip(8);
            // null-terminated name (terminator counted), padded to a multiple of 4 bytes
            for (nameLength = 1; dis.read() != 0; nameLength++)
                ;
            // Example: a two-character name plus its terminator gives nameLength 3, which rounds up to
            // 4, so one padding byte is skipped.
            dis.skip((nameLength + 3 & ~3) - nameLength);
            dis.skip(2);
            dis.read();
            dis.read();

            // Each size is two bytes, low byte first; bytes 32 and 1 give 288.
            img_w = (dis.read() & 0xff) + ((dis.read() & 0xff) << 8);
            img_h = (dis.read() & 0xff) + ((dis.read() & 0xff) << 8);
            dis.skip(12);

            tileCols = img_w;
            tileRows = img_h;

            int total_size = img_w * img_h;

            // Each layer is padded to a multiple of 4 bytes; a 10-by-3 map has 30 bytes and 2
            // padding bytes.
            byte pad_size = (byte) ((total_size + 3 & ~3) - total_size);

            baseLayer = new byte[total_size];
            dis.readFully(baseLayer);
            dis.skip(pad_size);
            overlayLayer = new byte[total_size];
            dis.readFully(overlayLayer);
            dis.skip(pad_size);
            collisionLayer = new byte[total_size];
            dis.readFully(collisionLayer);
            dis.skip(pad_size);
            dis.close();
            //Tao Tile
            Image sheetImg = Image.createImage(new StringBuffer().append("/").append(imageResource & 4095).toString());
            if (sheetImg != null)
            {
                // Pixel size at 16 per tile, shifted a further 12 bits; 10 columns give 160,
                // stored as 655360.
                width = tileCols << 4 << 12;
                height = tileRows << 4 << 12;
                updateBounds();
                img_h = 16;
                img_w = 16;

                // Tiles are cut from the top 16 rows of the strip only; a 128-pixel-wide strip
                // yields 8 tiles.
                tileImages = new Image[sheetImg.getWidth() >> 4];
                for (int i = tileImages.length; --i >= 0;)
                {
                    tileImages[i] = Image.createImage(sheetImg, i * img_h, 0, img_w, img_h, 0);
                }

            }
            flag = true;
        }
        catch (Exception ex) { }
        return flag;

    }
//vẽ sprite map

    public final void draw(Graphics g, int x, int y, int w, int h, int tx, int ty)
    {
        // Draws the base layer into the w-by-h area at (x, y), where (tx, ty) is the map pixel
        // shown at its top-left. Starting offsetX and offsetY pixels early lets the clip cut the
        // first tiles partway; tx 37 gives offset 5 and first column 2. The caller's clip is
        // restored at the end.
        int endY = y + h;
        int endX = x + w;
        int offsetX = tx & 15;
        int offsetY = ty & 15;
        int sheetY = (ty - offsetY >> 4) * tileCols;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int old_id = -1;
        int id;
        Image t_img = null;
        g.setClip(x, y, w, h);

        //Draw ..
        for (int py = y - offsetY; py < endY; py += 16)
        {
            int sheetX = tx - offsetX >> 4;
            for (int px = x - offsetX; px < endX; px += 16)
            {
                // Stored bytes are one-based: subtracting 1 and masking to 0–255 gives the image
                // index, so byte 1 draws image 0. The previous image is reused while the index
                // repeats.
                if ((id = (baseLayer[sheetY + sheetX] - 1) & 255) != old_id)
                {
                    t_img = tileImages[id];
                    old_id = id;
                }
                g.drawImage(t_img, px, py, Graphics.TOP | Graphics.LEFT);
                sheetX++;
            }
            sheetY += tileCols;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final void release()
    {
    }

    public final int collisionAt(int tileX, int tileY)
    {
        // Returns 0 to 255 from the collision layer, or 0 when no layer is loaded.
        return collisionLayer != null ? collisionLayer[tileX + tileY * tileCols] & 0xff : 0;
    }

    public final int centerX(int tileX, int tileY)
    {
        // Gives the pixel centre of a tile. With 10 columns, tileX 3 and tileY 2 give index 23, so
        // centreX is 56 and centreY is 40.
        int index = tileX + tileY * tileCols;
        return ((index % tileCols) << 4) + 8;
    }

    public final int centerY(int tileX, int tileY)
    {
        int index = tileX + tileY * tileCols;
        return ((index / tileCols) << 4) + 8;
    }
}
