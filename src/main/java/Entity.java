/*
 * Holds a positioned object that can be sorted by z order, with coordinates in fixed point with 12
 * fraction bits, and hooks that do nothing until a subclass overrides them. setPosition keeps the
 * bounds box in step, and draw can outline that box on screen.
 */
import javax.microedition.lcdui.Graphics;

public class Entity
{
	public boolean visible = true;
	public SpriteGroup viewport;
	public int spriteId;
	public int zOrder;
	public int posX;
	public int posY;
	public int width;
	public int height;
	public int left;
	public int top;
	public int right;
	public int bottom;
	public int tag;
	public int param;
	public boolean markedForRemoval;
	public boolean showBounds;

	public final void setPosition( final int x, final int y )
	{
		posX = x;
		posY = y;
		updateBounds();
	}

	public final void setZOrder( final int z )
	{
		// Only a real change of z flags the owning group for re-sorting.
		if ( viewport != null && zOrder != z )
		{
			viewport.needsSort = true;
		}
		zOrder = z;
	}

	public boolean load( final int id )
	{
		return true;
	}

	public void release()
	{

	}

	public void onFinish()
	{

	}

	public void update( final int ms )
	{

	}

	public void draw( final Graphics g, final int x, final int y, final int srcW, final int srcH, final int offsetX, final int offsetY )
	{
		if ( showBounds )
		{
			// Shifting right by 12 drops the fraction bits, so left 0x5000 gives pixel 5; the
			// viewport position is converted the same way before it is subtracted.
			final int boxX = left >> 12;
			final int boxY = top >> 12;
			int drawX = boxX;
			int drawY = boxY;
			if ( viewport != null )
			{
				drawX = boxX - ( viewport.posX >> 12 );
				drawY = boxY - ( viewport.posY >> 12 );
			}
			g.setColor( 16711935 );
			g.drawRect( drawX, drawY, ( width >> 12 ) - 1, ( height >> 12 ) - 1 );
		}
	}

	public void updateBounds()
	{
		left = posX;
		top = posY;
		right = posX + width;
		bottom = posY + height;
	}
}
