/*
 * Draws an entity's rectangle as one of several shapes picked by style: gauges filled in
 * proportion to value, bevelled or thick-framed boxes, outlines, a pie slice, a circle, a rounded
 * box, or a plain fill. Position and size are fixed-point with 12 fractional bits, so they are
 * shifted to pixels first. Framed styles shrink the working rectangle after each frame so that
 * later fills land inside it. After its own shape, it paints child entities through the inherited
 * Entity.draw. Gauge colors come from PetsApp.getGaugeColor or getPieColor, and style 8 is drawn
 * entirely by PetsApp.drawFrame.
 */
import javax.microedition.lcdui.Graphics;

//////////////////////////////////////////////////////////////////////
/** Class GaugeBar draws a gauge bar or a framed box.
 */
public final class GaugeBar extends Entity {
    /**
     * Its meaning depends on style: a percent shifted left 12 bits for styles 1 and 3, a plain
     * percent for 7, a fraction of 4096 for 4 and 15, a step count for 11, a fixed-point angle for
     * 10, and an RGB color for 6, 9, 14 and unlisted styles.
     */
    public int value;
    /**
     * Picks the drawing branch; any value not matched below fills the whole rectangle with value
     * as its color.
     */
    public int style;

    //////////////////////////////////////////////////////////////////
    /** Paints the entity using the specified graphics.
     */
    public final void draw(Graphics g,
                           int dx, int dy, int srcW, int srcH,
                           int offsetX, int offsetY) {
        // Drops the 12 fractional bits: for example, posX 81920 becomes pixel 20.
        int x = this.posX>>12;
        int y = this.posY>>12;
        int width = this.width>>12;
        int height = this.height>>12;
        int v1, v2;

        PetsApp app = (PetsApp)GameApp.instance;
        // For each framed style, the frame is drawn only when both sides exceed 3 pixels;
        // otherwise the gauge fills the whole rectangle.
        if (this.style == 1) {
            // Vertical gauge bar.
            if (3 < width && 3 < height) {
                // Draw the frame.
                width -= 1;
                height -= 1;
                g.setColor(0xffffff);
                // These four lines skip the corner pixels, which gives the frame slightly rounded
                // corners.
                g.drawLine(x, y+1, x, y+height-1);
                g.drawLine(x+1, y, x+width-1, y);
                g.drawLine(x+width, y+1, x+width, y+height-1);
                g.drawLine(x+1, y+height, x+width-1, y+height);
                // The inner area starts one pixel in and ends up two pixels narrower and shorter
                // than the outer size.
                x++;
                y++;
                width -= 1;
                height -= 1;
            }
            // Draw the value.
            v1 = this.value;
            // Fill height in pixels: value 50<<12 (204800) with height 20 gives 204800*20/100 =
            // 40960, then >>12 = 10.
            v2 = (v1*height/100)>>12;
            g.setColor(app.getGaugeColor(v1));
            // Fills from the bottom edge upward.
            g.fillRect(x, y+height-v2, width, v2);
        } else if (this.style == 3) {
            // Vertical gauge bar.
            if (3 < width && 3 < height) {
                // Draw the frame.
                width -= 1;
                height -= 1;
                g.setColor(0xffffff);
                g.drawRect(x, y, width, height);
                x++;
                y++;
                width -= 1;
                height -= 1;
            }
            // Draw the value.
            v1 = this.value;
            v2 = (v1*height/100)>>12;
            g.setColor(0x535d9b);
            // Paints the empty part above the level before the level itself.
            g.fillRect(x, y, width, height-v2);
            g.setColor(app.getGaugeColor(v1));
            g.fillRect(x, y+height-v2, width, v2);
        } else if (this.style == 11) {
            // Bar centered horizontally.
            if (3 < width && 3 < height) {
                // Draw the frame.
                width -= 1;
                height -= 1;
                g.setColor(0xffffff);
                g.drawRect(x, y, width, height);
                x++;
                y++;
                width -= 1;
                height -= 1;
            }
            // The bar grows from the center in both directions: with an inner width of 98, each
            // value step is 98*8/100 = 7 pixels, so value 3 fills 21 pixels starting at x+49-10.
            g.setColor(0x32cd32);
            v1 = width>>1;
            v2 = width*8/100;
            g.fillRect(x+v1-(this.value*v2>>1), y,
                       this.value*v2, height);
        } else if (this.style == 7) {
            // Horizontal gauge bar.
            if (3 < width && 3 < height) {
                // Draw the frame.
                width -= 1;
                height -= 1;
                g.setColor(0x474a7f);
                g.drawLine(x, y+1, x, y+height-1);
                g.drawLine(x+1, y, x+width-1, y);
                g.setColor(0x979bdc);
                g.drawLine(x+width, y+1, x+width, y+height-1);
                g.drawLine(x+1, y+height, x+width-1, y+height);
                x++;
                y++;
                width -= 1;
                height -= 1;
            }
            // Draw the value.
            v1 = this.value<<12;
            // Plain-percent fill width: value 25 across 80 pixels gives 20; v1 above converts the
            // percent to the fixed-point form getGaugeColor takes, as in style 1.
            v2 = this.value*width/100;
            g.setColor(0x5a6bbd);
            // The unfilled right part is painted first, then the value part from the left edge.
            g.fillRect(x+v2, y, width-v2, height);
            g.setColor(app.getGaugeColor(v1));
            g.fillRect(x, y, v2, height);
        } else if (this.style == 4) {
            // Vertical gauge bar.
            if (3 < width && 3 < height) {
                // Draw the frame.
                width -= 1;
                height -= 1;
                g.setColor(0xffffff);
                g.drawRect(x, y, width, height);
                x++;
                y++;
                width -= 1;
                height -= 1;
            }
            // Draw the value.
            v1 = GameApp.abs(this.value);
            // A value of 4096 fills the full height, and 2048 fills half; the sign is ignored.
            v2 = (v1*height)>>12;
            g.setColor(0x535d9b);
            g.fillRect(x, y, width, height-v2);
            // Blends each channel linearly with v1: at 0 the color is 0x4bff00, and at 4096 it is
            // 0xff4b4b.
            g.setColor(((0xff*v1>>12)+((4096-v1)*0x4b>>12)<<16) +
                       (((4096-v1)*0xff>>12)+(v1*0x4b>>12)<<8) +
                       (v1*0x4b>>12));
            g.fillRect(x, y+height-v2, width, v2);
        } else if (this.style == 15) {
            // Horizontal gauge bar.
            if (3 < width && 3 < height) {
                // Draw the frame.
                width -= 1;
                height -= 1;
                g.setColor(0xffffff);
                g.drawRect(x, y, width, height);
                x++;
                y++;
                width -= 1;
                height -= 1;
            }
            // Draw the value.
            v1 = GameApp.abs(this.value);
            v2 = (v1*width)>>12;
            g.setColor(0x535d9b);
            g.fillRect(x, y, width-v2, height);
            // Inverting v1 before the blend reverses style 4's colors, so a full bar uses
            // 0x4bff00; the fill grows from the right edge.
            v1 = 4096-v1;
            g.setColor(((0xff*v1>>12)+((4096-v1)*0x4b>>12)<<16) +
                       (((4096-v1)*0xff>>12)+(v1*0x4b>>12)<<8) +
                       (v1*0x4b>>12));
            g.fillRect(x+width-v2, y, v2, height);
        } else if (this.style == 8) {
            app.drawFrame(g, x, y, width, height);
        } else if (this.style == 5) {
            // Raised box.
            if (3 < width && 3 < height) {
                // Draw the frame.
                width -= 1;
                height -= 1;
                // Two nested bevels, each light on the top and left and dark on the bottom and
                // right, are drawn only while the box still exceeds 3 pixels.
                g.setColor(0xbcbee8);
                g.drawLine(x, y, x, y+height);
                g.drawLine(x+1, y, x+width-1, y);
                g.setColor(0x191a2d);
                g.drawLine(x+width, y, x+width, y+height);
                g.drawLine(x+1, y+height, x+width-1, y+height);
                x++;
                y++;
                width -= 1;
                height -= 1;
            }
            if (3 < width && 3 < height) {
                // Draw the frame.
                width -= 1;
                height -= 1;
                g.setColor(0x979bdc);
                g.drawLine(x, y, x, y+height);
                g.drawLine(x+1, y, x+width-1, y);
                g.setColor(0x474a7f);
                g.drawLine(x+width, y, x+width, y+height);
                g.drawLine(x+1, y+height, x+width-1, y+height);
                x++;
                y++;
                width -= 1;
                height -= 1;
            }
            // Fill the inside.
            g.setColor(0x535d9b);
            g.fillRect(x, y, width, height);
        } else if (this.style == 12) {
            // Box with a thick frame.
            // Draw the frame.
            g.setColor(0x848ace);
            // Three concentric outlines in one color, each 2 pixels smaller than the one before;
            // the middle one is skipped when the box is too small.
            g.drawRect(x, y, width-1, height-1);
            x++;
            y++;
            width -= 2;
            height -= 2;
            if (3 < width && 3 < height) {
                // Draw the frame.
                g.drawRect(x, y, width-1, height-1);
                x++;
                y++;
                width -= 2;
                height -= 2;
            }
            // Draw the frame.
            g.drawRect(x, y, width-1, height-1);
            x++;
            y++;
            width -= 2;
            height -= 2;
            // Draw the frame.
            g.setColor(0x5a619c);
            // The second rectangle sits one pixel up and left of the first, giving a two-tone
            // inner edge before the fill moves one pixel further inside.
            g.drawRect(x, y, width, height);
            g.setColor(0x393c6b);
            x--;
            y--;
            g.drawRect(x, y, width, height);
            x += 2;
            y += 2;
            width -= 2;
            height -= 2;
            // Fill the inside.
            g.setColor(0x5a65a5);
            g.fillRect(x, y, width, height);
        } else if (this.style == 6) {
            // Sunken box filled with the value as a color.
            if (3 < width && 3 < height) {
                // Draw the frame.
                width -= 1;
                height -= 1;
                // Dark top-left and light bottom-right give a sunken look, the reverse of style 5.
                g.setColor(0x474a7f);
                g.drawLine(x, y+1, x, y+height-1);
                g.drawLine(x+1, y, x+width-1, y);
                g.setColor(0x979bdc);
                g.drawLine(x+width, y+1, x+width, y+height-1);
                g.drawLine(x+1, y+height, x+width-1, y+height);
                x++;
                y++;
                width -= 1;
                height -= 1;
            }
            // Draw the value.
            g.setColor(this.value);
            g.fillRect(x, y, width, height);
        } else if (this.style == 9) {
            // Outline in the value's color.
            g.setColor(this.value);
            // drawRect paints width+1 pixels, hence the -1 to stay inside the bounds; a second
            // inset outline follows when space allows.
            g.drawRect(x, y, width-1, height-1);
            x++;
            y++;
            width -= 2;
            height -= 2;
            if (3 < width && 3 < height) {
                // Draw the frame.
                g.drawRect(x, y, width-1, height-1);
            }
        } else if (this.style == 10) {
            // Pie slice.
            v1 = this.value>>12;
            // Starts at 12 o'clock (90 degrees) and sweeps counter-clockwise for a positive value,
            // where value>>12 is the arc in degrees.
            g.setColor(app.getPieColor(this.value));
            g.fillArc(x, y, width, height, 90, v1);
        } else if (this.style == 14) {
            // Filled circle.
            g.setColor(this.value);
            g.fillArc(x, y, width, height, 0, 360);
        } else if (this.style == 13) {
            // Rounded box.
            g.setColor(0xffffff);
            // Corners use a 5-pixel arc; the outline is drawn over the white fill.
            g.fillRoundRect(x, y, width, height, 5, 5);
            g.setColor(0x4c6197);
            g.drawRoundRect(x, y, width, height, 5, 5);
        } else {
            // Draw the value.
            g.setColor(this.value);
            // Plain fill, with value as the RGB color.
            g.fillRect(x, y, width, height);
        }

        // Draw child entities.
        super.draw(g, dx, dy, srcW, srcH, offsetX, offsetY);
    }

}
