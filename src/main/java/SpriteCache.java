import javax.microedition.lcdui.Image;

/**
 * Reference-counted cache of sprite resources, keyed by resource id and variant. release drops an
 * entry when its count reaches zero.
 */
public final class SpriteCache
{
	private static ObjectList cache;
	private int resourceId;
	private int refCount;
	public int frameCount;
	public SpriteData[] frames;
	private int variant;

	/**
	 * Numbers are little-endian. Each sequence has a 52-byte record. Then come each sequence's
	 * parts, all clip rects, all hit rects and all attack rects, at 4 bytes per rect. The passes
	 * must stay in this order because n runs through all of them.
	 */
	private static final SpriteCache loadSprite( final int index, final int id, final boolean noAlphaBlock, final short copyBlockFilter )
	{
		final SpriteCache spriteCache = new SpriteCache();
		byte[] palette = null;
		int n = 0;
		final byte[] data;
		if ( ( data = GameApp.loadResourceBytes( index ) ) != null )
		{
			// 12-byte header, then the sequence count
			n += 12;
			final int count = readInt( data, 12 );
			spriteCache.frameCount = count;
			n += 4;
			spriteCache.frames = new SpriteData[count];
			final int[] imageSizes = new int[count];
			for ( int i = 0; i < count; ++i )
			{
				imageSizes[i] = readInt( data, n );
				n += 4;
				final SpriteData sprite = new SpriteData();
				sprite.width = readShort( data, n );
				n += 2;
				sprite.height = readShort( data, n );
				n += 2;
				sprite.pivotX = readShort( data, n );
				n += 2;
				sprite.pivotY = readShort( data, n );
				n += 2;
				sprite.id = readShort( data, n );
				n += 2;
				sprite.filterMask = readShort( data, n );
				n += 2;
				n += 2;
				sprite.pointCount = readShort( data, n );
				n += 2;
				n += 4;
				sprite.imageOffset = readInt( data, n );
				n += 4;
				n += 4;
				sprite.partCount = readInt( data, n );
				n += 4;
				sprite.rectCount = readInt( data, n );
				n += 4;
				n += 12;
				sprite.parts = new SequenceFrame[sprite.partCount];
				sprite.clipRects = new ShortPair[sprite.rectCount];
				sprite.hitRects = new ShortPair[sprite.rectCount];
				sprite.attackRects = new ShortPair[sprite.rectCount];
				spriteCache.frames[i] = sprite;
			}
			for ( int i = 0; i < count; ++i )
			{
				spriteCache.frames[i].parts = new SequenceFrame[spriteCache.frames[i].partCount];
				final SpriteData sprite = spriteCache.frames[i];
				// A part takes 12 bytes plus 4 per point, so pointCount 3 gives 12 + 3 * 4 = 24
				// bytes.
				for ( int j = 0; j < sprite.partCount; ++j )
				{
					final SequenceFrame part = new SequenceFrame();
					part.imageIndex = readInt( data, n );
					n += 4;
					part.duration = readInt( data, n );
					n += 4;
					part.origin = new ShortPair();
					part.origin.first = readShort( data, n );
					n += 2;
					part.origin.second = readShort( data, n );
					n += 2;
					part.points = new ShortPair[sprite.pointCount];
					for ( int k = 0; k < sprite.pointCount; ++k )
					{
						part.points[k] = new ShortPair();
						part.points[k].first = readShort( data, n );
						n += 2;
						part.points[k].second = readShort( data, n );
						n += 2;
					}
					spriteCache.frames[i].parts[j] = part;
				}
			}
			for ( int i = 0; i < count; ++i )
			{
				final SpriteData sprite = spriteCache.frames[i];
				for ( int j = 0; j < sprite.rectCount; ++j )
				{
					sprite.clipRects[j] = new ShortPair();
					sprite.clipRects[j].first = readShort( data, n );
					n += 2;
					sprite.clipRects[j].second = readShort( data, n );
					n += 2;
				}
			}
			for ( int i = 0; i < count; ++i )
			{
				final SpriteData sprite = spriteCache.frames[i];
				for ( int j = 0; j < sprite.rectCount; ++j )
				{
					sprite.hitRects[j] = new ShortPair();
					sprite.hitRects[j].first = readShort( data, n );
					n += 2;
					sprite.hitRects[j].second = readShort( data, n );
					n += 2;
				}
			}
			for ( int i = 0; i < count; ++i )
			{
				final SpriteData sprite = spriteCache.frames[i];
				for ( int j = 0; j < spriteCache.frames[i].rectCount; ++j )
				{
					sprite.attackRects[j] = new ShortPair();
					sprite.attackRects[j].first = readShort( data, n );
					n += 2;
					sprite.attackRects[j].second = readShort( data, n );
					n += 2;
				}
			}
			// The variant doubles as a palette resource id; 0 or below keeps the image's own
			// colours.
			if ( id > 0 )
			{
				palette = GameApp.loadResourceBytes( id );
			}
			for ( int i = 0; i < count; ++i )
			{
				// Sequences sharing an image offset share the decoded image
				int j;
				for ( j = 0; j < i && spriteCache.frames[j].imageOffset != spriteCache.frames[i].imageOffset; ++j )
				{
				}
				// A sharing sequence takes the earlier image as it is, including null when that
				// one was filtered out.
				if ( j < i )
				{
					spriteCache.frames[i].image = spriteCache.frames[j].image;
				}
				else
				{
					final SpriteData sprite = spriteCache.frames[i];
					// Only images with no filter bits, or with bits that meet copyBlockFilter, are
					// decoded; others stay null.
					if ( sprite.filterMask == 0 || ( copyBlockFilter & sprite.filterMask ) != 0 )
					{
						if ( palette == null )
						{
							try
							{
								spriteCache.frames[i].image = Image.createImage( data, sprite.imageOffset, imageSizes[i] );
							}
							catch ( Exception ex )
							{
								ex.printStackTrace();
								spriteCache.frames[i].image = null;
							}
						}
						else
						{
							System.out.println( new StringBuffer( "losd=====" ).append( index ).toString() );
							sprite.image = decodeImage( imageSizes[i], sprite.imageOffset, data, palette );
						}
					}
				}
			}
			return spriteCache;
		}
		return spriteCache;
	}

	/**
	 * Works on a copy, so the cached resource bytes are never altered. Any parse error gives null.
	 */
	private static final Image decodeImage( final int n, final int off, final byte[] array, final byte[] array2 )
	{
		Image image = null;
		int i = 0;
		if ( array != null && array2 != null && n > 0 )
		{
			try
			{
				final byte[] array3 = new byte[n];
				System.arraycopy( array, off, array3, 0, n );
				// Skip the PNG signature
				i += 8;
				int length;
				// Each chunk is 4 length bytes, 4 type bytes, the data and a 4-byte CRC, hence the
				// step of length + 4 after the 8 bytes already read.
				for ( ; i < array3.length; i += length + 4 )
				{
					length = ( array3[i] & 0xFF ) << 24 | ( array3[i + 1] & 0xFF ) << 16 | ( array3[i + 2] & 0xFF ) << 8 | ( array3[i + 3] & 0xFF );
					final int type = ( array3[i + 4] & 0xFF ) << 24 | ( array3[i + 5] & 0xFF ) << 16 | ( array3[i + 6] & 0xFF ) << 8 | ( array3[i + 7] & 0xFF );
					i += 8;
					// PLTE chunk: replace its entries and CRC with the external palette
					if ( type == 1347179589 )
					{
						int j = 0;
						int n4 = 0;
						// Palette entries are 4 bytes, of which 3 are copied, and the final 4
						// bytes replace the chunk CRC. A 20-byte palette fills 4 colours.
						while ( j < length && n4 < array2.length - 4 )
						{
							array3[i + j] = array2[n4];
							array3[i + j + 1] = array2[n4 + 1];
							array3[i + j + 2] = array2[n4 + 2];
							n4 += 4;
							j += 3;
						}
						array3[i + length] = array2[array2.length - 4];
						array3[i + length + 1] = array2[array2.length - 3];
						array3[i + length + 2] = array2[array2.length - 2];
						array3[i + length + 3] = array2[array2.length - 1];
					}
				}
				return Image.createImage( array3, 0, array3.length );
			}
			catch ( Exception ex )
			{
				image = null;
			}
		}
		return image;
	}

	public static final void release( final SpriteCache spriteCache )
	{
		for ( int i = 0; i < SpriteCache.cache.size; ++i )
		{
			if ( SpriteCache.cache.items[i] == spriteCache )
			{
				spriteCache.refCount--;
				if ( spriteCache.refCount == 0 )
				{
					SpriteCache.cache.removeAt( i );
					return;
				}
			}
		}
	}

	/**
	 * Reuses a cached entry with the same resource id and variant and adds a reference; otherwise
	 * loads and caches a new one.
	 */
	public static final SpriteCache acquire( final int n, final int n2, final boolean b, final short n3 )
	{
		final SpriteCache spriteCache = null;
		SpriteCache spriteCache2 = spriteCache;
		if ( SpriteCache.cache != null )
		{
			for ( int i = 0; i < SpriteCache.cache.size; ++i )
			{
				spriteCache2 = (SpriteCache)SpriteCache.cache.items[i];
				if ( n == spriteCache2.resourceId && n2 == spriteCache2.variant )
				{
					++spriteCache2.refCount;
					break;
				}
				spriteCache2 = spriteCache;
			}
		}
		if ( spriteCache2 == null && ( spriteCache2 = loadSprite( n, n2, b, n3 ) ) != null )
		{
			SpriteCache.cache.add( spriteCache2 );
			spriteCache2.resourceId = n;
			spriteCache2.variant = n2;
			// A fresh entry starts at one reference.
			++spriteCache2.refCount;
		}
		return spriteCache2;
	}

	private static final int readInt( final byte[] array, final int n )
	{
		// Bytes 01 00 00 00 give 1.
		return ( ( array[n] & 0xFF ) | ( array[n + 1] & 0xFF ) << 8 | ( array[n + 2] & 0xFF ) << 16 | ( array[n + 3] & 0xFF ) << 24 );
	}

	private static final short readShort( final byte[] array, final int n )
	{
		// Signed: bytes FF FF give -1.
		return (short)( ( ( short )( array[n] & 0xFF ) ) | (short)( ( array[n + 1] & 0xFF ) << 8 ) );
	}

	static
	{
		SpriteCache.cache = new ObjectList();
	}
}
