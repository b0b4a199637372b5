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
	public int health;
	public int speed;
	public boolean enabled;
	public boolean showBounds;

	/**
	 * Bounds are recomputed on every move so they never lag the position.
	 */
	public final void setPosition( final int x, final int y )
	{
		posX = x;
		posY = y;
		updateBounds();
	}

	public final void setX( final int n )
	{
		// Flags a re-sort only when zOrder actually changes.
		if ( viewport != null && zOrder != n )
		{
			viewport.needsSort = true;
		}
		zOrder = n;
	}

	public boolean load( final int n )
	{
		return true;
	}

	public void release()
	{

	}

	public void onFinish()
	{

	}

	public void update( final int n )
	{

	}

	public void draw( final Graphics g, final int x, final int y, final int n, final int n2, final int n3, final int n4 )
	{
		if ( showBounds )
		{
			final int n5 = left >> 12;
			final int n6 = top >> 12;
			int n7 = n5;
			int n8 = n6;
			if ( viewport != null )
			{
				n7 = n5 - ( viewport.posX >> 12 );
				n8 = n6 - ( viewport.posY >> 12 );
			}
			g.setColor( 16711935 );
			// Sizes are shifted to pixels. drawRect covers w + 1 pixels, hence the - 1.
			g.drawRect( n7, n8, ( width >> 12 ) - 1, ( height >> 12 ) - 1 );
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
