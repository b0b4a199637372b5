import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An Entity that plays one sequence of a shared SpriteCache. Sizes and positions are fixed point
 * with 12 fraction bits, so 24 pixels is stored as 24 << 12 = 98304.
 */
public class AnimSprite extends Entity
{
	public SpriteCache data;
	public int variant;

	public SpriteData frame;
	public Image frameImage;
	public int sequenceId;
	public short flags = -1;

	public int frameIndex;
	public int frameTimer;
	public boolean flipped;
	public boolean reverse;

	/**
	 * Looks up a sequence by its id. An id that is not found falls back to the last
	 * sequence when it is at or past frames.length, and to the first otherwise. The result is null
	 * only when there is no data.
	 */
	public final SpriteData findFrame( final int index )
	{
		SpriteData frame = null;
		if ( data != null )
		{
			int i;
			for ( i = 0; i < data.frameCount; ++i )
			{
				if ( data.frames[i].id == index )
				{
					frame = data.frames[i];
					break;
				}
			}
			// Unknown ids past the end fall back to the last sequence
			if ( frame == null && index > 0 )
			{
				if ( index >= data.frames.length )
				{
					frame = data.frames[data.frames.length - 1];
				}
			}
			if ( frame == null )
			{
				frame = data.frames[0];
			}
		}
		return frame;
	}

	public final void setSequence( final int index, final int freeme, final boolean flip )
	{
		frame = findFrame( index );

		if ( frame != null )
		{
			int n = freeme;
			// -1 picks the starting frame for the playback direction: 0 when reverse, else the
			// last part, because update then counts down.
			if ( n == -1 )
			{
				if ( reverse )
				{
					n = 0;
				}
				else
				{
					n = frame.partCount - 1;
				}
			}
			// A mirrored image is built anew on each change, so the cached one is kept only for
			// the same sequence and flip.
			if ( sequenceId != frame.id || flipped != flip )
			{
				frameImage = null;
			}
			if ( frameImage == null )
			{
				if ( flip )
				{
					frameImage = Image.createImage( frame.image, 0, 0, frame.image.getWidth(), frame.image.getHeight(), Sprite.TRANS_MIRROR );
				}
				else
				{
					frameImage = frame.image;
				}
			}
			sequenceId = frame.id;
			frameIndex = -1;
			flipped = flip;
			setFrameIndex( n );
		}
	}

	/**
	 * Clamps index into 0..partCount-1, reloads the frame timer and takes the size from the part's
	 * hit rect. Bounds are recomputed even without a sequence.
	 */
	public final void setFrameIndex( int index )
	{
		frameIndex = index;
		if ( frame != null )
		{
			if ( index >= frame.partCount )
			{
				index = frame.partCount - 1;
			}
			else if ( index < 0 )
			{
				index = 0;
			}
			frameIndex = index;
			final int n = frame.parts[index].imageIndex;
			frameTimer = frame.parts[index].duration;
			width = frame.hitRects[n].first << 12;
			height = frame.hitRects[n].second << 12;
		}
		updateBounds();
	}

	public final int getWidth()
	{
		return frame.width;
	}

	public final int getHeight()
	{
		return frame.height;
	}

	public final int getGridWidth()
	{
		return frame.pivotX;
	}

	public final int getGridHeight()
	{
		return frame.pivotY;
	}

	public final int getTotalDuration()
	{
		int n = 0;
		if ( frame != null )
		{
			int i = 0;
			while ( i < frame.partCount )
			{
				n += frame.parts[i].duration;
				++i;
			}
		}
		return n;
	}

	public final void getPartOffset( final int index, final int[] out )
	{
		if ( frame != null && index < frame.pointCount )
		{
			out[0] = frame.parts[frameIndex].points[index].first;
			out[1] = frame.parts[frameIndex].points[index].second;
			if ( flipped )
			{
				// Mirrored x is measured from width: width 40 and point x 10 give 30.
				out[0] = frame.width - out[0];
			}
		}
	}

	public final int getPartCount()
	{
		if ( frame != null )
		{
			return frame.pointCount;
		}
		return 0;
	}

	public boolean shouldLoop()
	{
		return true;
	}

	public boolean load( final int id )
	{
		spriteId = id;
		final SpriteCache acquire;
		if ( ( acquire = SpriteCache.acquire( id, variant, false, flags ) ) != null )
		{
			data = acquire;
			// The image shown so far belongs to the old data, whatever the sequence and flip.
			frameImage = null;
			setSequence( 0, 0, false );
		}
		return data != null;
	}

	public final void release()
	{
		if ( data == null )
		{
			return;
		}
		SpriteCache.release( data );
		data = null;
	}

	@Override
	public void update( final int deltaTimeMs )
	{
		if ( frame == null )
		{
			return;
		}
		// Time past zero is dropped, because setFrameIndex reloads the full duration. Without
		// looping the sprite holds its end frame.
		frameTimer -= deltaTimeMs;
		if ( frameTimer <= 0 )
		{
			if ( reverse )
			{
				if ( frameIndex < frame.partCount - 1 )
				{
					setFrameIndex( frameIndex + 1 );
				}
				else if ( shouldLoop() )
				{
					setFrameIndex( 0 );
				}
			}
			else if ( frameIndex > 0 )
			{
				setFrameIndex( frameIndex - 1 );
			}
			else if ( shouldLoop() )
			{
				setFrameIndex( frame.partCount - 1 );
			}
		}
	}

	@Override
	public void draw( final Graphics g, final int x, final int y, int srcW, int srcH, final int offsetX, final int offsetY )
	{
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		if ( frame != null && frameImage != null )
		{
			final int imageIndex = frame.parts[frameIndex].imageIndex;
			int srcX;
			if ( flipped )
			{
				// Mirroring moves the source rect: an image 100 wide with clip x 10 and width 20
				// gives x 70 before offsetX.
				srcX = offsetX + ( frameImage.getWidth() - frame.clipRects[imageIndex].first - frame.hitRects[imageIndex].first );
			}
			else
			{
				srcX = offsetX + frame.clipRects[imageIndex].first;
			}
			final int srcY = offsetY + frame.clipRects[imageIndex].second;
			// -1 for either size means the part's full hit-rect size.
			if ( srcW == -1 )
			{
				srcW = frame.hitRects[imageIndex].first;
			}
			if ( srcH == -1 )
			{
				srcH = frame.hitRects[imageIndex].second;
			}
			int clipH = srcH;
			if ( offsetY < 0 )
			{
				clipH += offsetY;
			}
			g.setClip( x, y, srcW, clipH );
			g.drawImage( frameImage, x - srcX, y - srcY, 20 );
			g.setClip( clipX, clipY, clipWidth, clipHeight );
		}
		super.draw( g, x, y, srcW, srcH, offsetX, offsetY );
	}

	@Override
	public void updateBounds()
	{
		if ( frame != null )
		{
			final int imageIndex = frame.parts[frameIndex].imageIndex;
			final short first = frame.parts[frameIndex].origin.first;
			final short second = frame.parts[frameIndex].origin.second;
			if ( flipped )
			{
				// Since + binds tighter than <<, the whole sum is shifted: pivotX 16, attack x 4
				// and origin 2 give 14 << 12.
				left = posX - ( frame.hitRects[imageIndex].first - ( frame.pivotX - frame.attackRects[imageIndex].first + first ) << 12 );
			}
			else
			{
				left = posX - ( frame.pivotX - frame.attackRects[imageIndex].first + first << 12 );
			}
			top = posY - ( frame.pivotY - frame.attackRects[imageIndex].second + second << 12 );
			right = left + width;
			bottom = top + height;
		}
		else
		{
			super.updateBounds();
		}
	}
}
