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

	public SpriteData sequenceData;
	public Image frameImage;
	public int sequenceId;
	public short imageFilter = -1;

	public int frameIndex;
	public int frameTimer;
	public boolean flipped;
	public boolean reverse;

	/**
	 * Looks up a sequence by its id. An id that is not found falls back to the last
	 * sequence when it is at or past sequences.length, and to the first otherwise. The result is null
	 * only when there is no data.
	 */
	public final SpriteData findSequence( final int id )
	{
		SpriteData found = null;
		if ( data != null )
		{
			int i;
			for ( i = 0; i < data.sequenceCount; ++i )
			{
				if ( data.sequences[i].id == id )
				{
					found = data.sequences[i];
					break;
				}
			}
			// Unknown ids past the end fall back to the last sequence
			if ( found == null && id > 0 )
			{
				if ( id >= data.sequences.length )
				{
					found = data.sequences[data.sequences.length - 1];
				}
			}
			if ( found == null )
			{
				found = data.sequences[0];
			}
		}
		return found;
	}

	public final void setSequence( final int id, final int startFrame, final boolean flip )
	{
		sequenceData = findSequence( id );

		if ( sequenceData != null )
		{
			int start = startFrame;
			// -1 picks the starting frame for the playback direction: 0 when reverse, else the
			// last part, because update then counts down.
			if ( start == -1 )
			{
				if ( reverse )
				{
					start = 0;
				}
				else
				{
					start = sequenceData.partCount - 1;
				}
			}
			// A mirrored image is built anew on each change, so the cached one is kept only for
			// the same sequence and flip.
			if ( sequenceId != sequenceData.id || flipped != flip )
			{
				frameImage = null;
			}
			if ( frameImage == null )
			{
				if ( flip )
				{
					frameImage = Image.createImage( sequenceData.image, 0, 0, sequenceData.image.getWidth(), sequenceData.image.getHeight(), Sprite.TRANS_MIRROR );
				}
				else
				{
					frameImage = sequenceData.image;
				}
			}
			sequenceId = sequenceData.id;
			frameIndex = -1;
			flipped = flip;
			setFrameIndex( start );
		}
	}

	/**
	 * Clamps index into 0..partCount-1, reloads the frame timer and takes the size from the part's
	 * source size. Bounds are recomputed even without a sequence.
	 */
	public final void setFrameIndex( int index )
	{
		frameIndex = index;
		if ( sequenceData != null )
		{
			if ( index >= sequenceData.partCount )
			{
				index = sequenceData.partCount - 1;
			}
			else if ( index < 0 )
			{
				index = 0;
			}
			frameIndex = index;
			final int imageIndex = sequenceData.parts[index].imageIndex;
			frameTimer = sequenceData.parts[index].duration;
			width = sequenceData.srcSizes[imageIndex].first << 12;
			height = sequenceData.srcSizes[imageIndex].second << 12;
		}
		updateBounds();
	}

	public final int getWidth()
	{
		return sequenceData.width;
	}

	public final int getHeight()
	{
		return sequenceData.height;
	}

	public final int getPivotX()
	{
		return sequenceData.pivotX;
	}

	public final int getPivotY()
	{
		return sequenceData.pivotY;
	}

	public final int getTotalDuration()
	{
		int total = 0;
		if ( sequenceData != null )
		{
			int i = 0;
			while ( i < sequenceData.partCount )
			{
				total += sequenceData.parts[i].duration;
				++i;
			}
		}
		return total;
	}

	public final void getPointOffset( final int index, final int[] out )
	{
		if ( sequenceData != null && index < sequenceData.pointCount )
		{
			out[0] = sequenceData.parts[frameIndex].points[index].first;
			out[1] = sequenceData.parts[frameIndex].points[index].second;
			if ( flipped )
			{
				// Mirrored x is measured from width: width 40 and point x 10 give 30.
				out[0] = sequenceData.width - out[0];
			}
		}
	}

	public final int getPointCount()
	{
		if ( sequenceData != null )
		{
			return sequenceData.pointCount;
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
		final SpriteCache loaded;
		if ( ( loaded = SpriteCache.acquire( id, variant, false, imageFilter ) ) != null )
		{
			data = loaded;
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
		if ( sequenceData == null )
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
				if ( frameIndex < sequenceData.partCount - 1 )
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
				setFrameIndex( sequenceData.partCount - 1 );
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
		if ( sequenceData != null && frameImage != null )
		{
			final int imageIndex = sequenceData.parts[frameIndex].imageIndex;
			int srcX;
			if ( flipped )
			{
				// Mirroring moves the source rect: an image 100 wide with source x 10 and width 20
				// gives x 70 before offsetX.
				srcX = offsetX + ( frameImage.getWidth() - sequenceData.srcPositions[imageIndex].first - sequenceData.srcSizes[imageIndex].first );
			}
			else
			{
				srcX = offsetX + sequenceData.srcPositions[imageIndex].first;
			}
			final int srcY = offsetY + sequenceData.srcPositions[imageIndex].second;
			// -1 for either size means the part's full source size.
			if ( srcW == -1 )
			{
				srcW = sequenceData.srcSizes[imageIndex].first;
			}
			if ( srcH == -1 )
			{
				srcH = sequenceData.srcSizes[imageIndex].second;
			}
			int clipH = srcH;
			if ( offsetY < 0 )
			{
				clipH += offsetY;
			}
			g.setClip( x, y, srcW, clipH );
			g.drawImage( frameImage, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT );
			g.setClip( clipX, clipY, clipWidth, clipHeight );
		}
		super.draw( g, x, y, srcW, srcH, offsetX, offsetY );
	}

	@Override
	public void updateBounds()
	{
		if ( sequenceData != null )
		{
			final int imageIndex = sequenceData.parts[frameIndex].imageIndex;
			final short originX = sequenceData.parts[frameIndex].origin.first;
			final short originY = sequenceData.parts[frameIndex].origin.second;
			if ( flipped )
			{
				// Since + binds tighter than <<, the whole sum is shifted: pivotX 16, draw offset x 4
				// and origin 2 give 14 << 12.
				left = posX - ( sequenceData.srcSizes[imageIndex].first - ( sequenceData.pivotX - sequenceData.drawOffsets[imageIndex].first + originX ) << 12 );
			}
			else
			{
				left = posX - ( sequenceData.pivotX - sequenceData.drawOffsets[imageIndex].first + originX << 12 );
			}
			top = posY - ( sequenceData.pivotY - sequenceData.drawOffsets[imageIndex].second + originY << 12 );
			right = left + width;
			bottom = top + height;
		}
		else
		{
			super.updateBounds();
		}
	}
}
