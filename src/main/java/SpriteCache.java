/*
 * Parses sprite resources into SpriteData sequences and shares them through a static list,
 * counting references per resource id and palette id. acquire returns a cached entry with its
 * count raised, or parses a new one with loadSprite; release lowers the count and drops the entry
 * from the list when the count reaches zero. loadSprite reads sequence records, frames and
 * per-image rectangles, then creates each sequence image from embedded PNG bytes, which can be
 * recoloured with an external palette.
 */
import javax.microedition.lcdui.Image;

public final class SpriteCache
{
	/**
	 * Created in the static initializer, so acquire and release always find a list here.
	 */
	private static ObjectList cache;
	private int resourceId;
	/**
	 * The number of acquire calls not yet matched by release; the entry is dropped from the cache
	 * when this falls to zero.
	 */
	private int refCount;
	public int sequenceCount;
	public SpriteData[] sequences;
	/**
	 * The paletteId the entry was loaded with; acquire compares it together with the resource id.
	 */
	private int variant;

	/**
	 * Numbers are little-endian. Each sequence has a 52-byte record. Then come each sequence's
	 * parts, all source positions, all source sizes and all draw offsets, at 4 bytes per pair. The
	 * passes must stay in this order because the offset runs through all of them.
	 */
	private static final SpriteCache loadSprite( final int spriteId, final int paletteId, final boolean noAlphaBlock, final short imageFilter )
	{
		final SpriteCache spriteCache = new SpriteCache();
		byte[] palette = null;
		int offset = 0;
		final byte[] data;
		// A missing resource yields an entry with sequenceCount 0 and sequences null.
		if ( ( data = GameApp.loadResourceBytes( spriteId ) ) != null )
		{
			// 12-byte header, then the sequence count
			offset += 12;
			final int count = readInt( data, 12 );
			spriteCache.sequenceCount = count;
			offset += 4;
			spriteCache.sequences = new SpriteData[count];
			// Each record opens with the byte length of its embedded image, which is kept aside
			// for creating the image in the last pass.
			final int[] imageSizes = new int[count];
			for ( int i = 0; i < count; ++i )
			{
				imageSizes[i] = readInt( data, offset );
				offset += 4;
				final SpriteData sprite = new SpriteData();
				sprite.width = readShort( data, offset );
				offset += 2;
				sprite.height = readShort( data, offset );
				offset += 2;
				sprite.pivotX = readShort( data, offset );
				offset += 2;
				sprite.pivotY = readShort( data, offset );
				offset += 2;
				sprite.id = readShort( data, offset );
				offset += 2;
				sprite.filterMask = readShort( data, offset );
				offset += 2;
				// This skip of 2 bytes, with the skips of 4, 4 and 12 bytes below, brings the
				// record to 52 bytes.
				offset += 2;
				sprite.pointCount = readShort( data, offset );
				offset += 2;
				offset += 4;
				sprite.imageOffset = readInt( data, offset );
				offset += 4;
				offset += 4;
				sprite.partCount = readInt( data, offset );
				offset += 4;
				sprite.rectCount = readInt( data, offset );
				offset += 4;
				offset += 12;
				sprite.parts = new SequenceFrame[sprite.partCount];
				// The three per-image tables each have rectCount entries and are indexed by a
				// frame's imageIndex.
				sprite.srcPositions = new ShortPair[sprite.rectCount];
				sprite.srcSizes = new ShortPair[sprite.rectCount];
				sprite.drawOffsets = new ShortPair[sprite.rectCount];
				spriteCache.sequences[i] = sprite;
			}
			for ( int i = 0; i < count; ++i )
			{
				spriteCache.sequences[i].parts = new SequenceFrame[spriteCache.sequences[i].partCount];
				final SpriteData sprite = spriteCache.sequences[i];
				// A part takes 12 bytes plus 4 per point, so pointCount 3 gives 12 + 3 * 4 = 24
				// bytes.
				for ( int j = 0; j < sprite.partCount; ++j )
				{
					final SequenceFrame part = new SequenceFrame();
					part.imageIndex = readInt( data, offset );
					offset += 4;
					part.duration = readInt( data, offset );
					offset += 4;
					part.origin = new ShortPair();
					part.origin.first = readShort( data, offset );
					offset += 2;
					part.origin.second = readShort( data, offset );
					offset += 2;
					part.points = new ShortPair[sprite.pointCount];
					for ( int k = 0; k < sprite.pointCount; ++k )
					{
						part.points[k] = new ShortPair();
						part.points[k].first = readShort( data, offset );
						offset += 2;
						part.points[k].second = readShort( data, offset );
						offset += 2;
					}
					spriteCache.sequences[i].parts[j] = part;
				}
			}
			for ( int i = 0; i < count; ++i )
			{
				final SpriteData sprite = spriteCache.sequences[i];
				for ( int j = 0; j < sprite.rectCount; ++j )
				{
					sprite.srcPositions[j] = new ShortPair();
					sprite.srcPositions[j].first = readShort( data, offset );
					offset += 2;
					sprite.srcPositions[j].second = readShort( data, offset );
					offset += 2;
				}
			}
			for ( int i = 0; i < count; ++i )
			{
				final SpriteData sprite = spriteCache.sequences[i];
				for ( int j = 0; j < sprite.rectCount; ++j )
				{
					sprite.srcSizes[j] = new ShortPair();
					sprite.srcSizes[j].first = readShort( data, offset );
					offset += 2;
					sprite.srcSizes[j].second = readShort( data, offset );
					offset += 2;
				}
			}
			for ( int i = 0; i < count; ++i )
			{
				final SpriteData sprite = spriteCache.sequences[i];
				for ( int j = 0; j < spriteCache.sequences[i].rectCount; ++j )
				{
					sprite.drawOffsets[j] = new ShortPair();
					sprite.drawOffsets[j].first = readShort( data, offset );
					offset += 2;
					sprite.drawOffsets[j].second = readShort( data, offset );
					offset += 2;
				}
			}
			// A positive paletteId loads a palette resource; zero or below keeps the PNG's own
			// colours.
			if ( paletteId > 0 )
			{
				palette = GameApp.loadResourceBytes( paletteId );
			}
			for ( int i = 0; i < count; ++i )
			{
				// Sequences sharing an image offset share the decoded image
				int j;
				// Searches the earlier sequences for the same imageOffset and stops at the first
				// match or at i; with offsets 100, 200 and 100, sequence 2 reuses the image of
				// sequence 0.
				for ( j = 0; j < i && spriteCache.sequences[j].imageOffset != spriteCache.sequences[i].imageOffset; ++j )
				{
				}
				if ( j < i )
				{
					spriteCache.sequences[i].image = spriteCache.sequences[j].image;
				}
				else
				{
					final SpriteData sprite = spriteCache.sequences[i];
					// Only images with no filter bits, or with bits that meet imageFilter, are
					// decoded; others stay null.
					if ( sprite.filterMask == 0 || ( imageFilter & sprite.filterMask ) != 0 )
					{
						if ( palette == null )
						{
							try
							{
								// The image is created from the bytes at imageOffset, with the
								// length from the record; an exception leaves it null.
								spriteCache.sequences[i].image = Image.createImage( data, sprite.imageOffset, imageSizes[i] );
							}
							catch ( Exception ex )
							{
								ex.printStackTrace();
								spriteCache.sequences[i].image = null;
							}
						}
						else
						{
							System.out.println( new StringBuffer( "losd=====" ).append( spriteId ).toString() );
							// The palette path patches a copy of the PNG bytes before it creates
							// the image.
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
	 * Copies size bytes from offset into a buffer and walks its chunks. Each chunk has a 4-byte
	 * big-endian length, a 4-byte type, the data and a 4-byte CRC, so after the 8 header bytes
	 * have been read, i moves on by length + 4. Any exception, such as a read past the buffer,
	 * gives null.
	 */
	private static final Image decodeImage( final int size, final int offset, final byte[] data, final byte[] palette )
	{
		Image image = null;
		int i = 0;
		if ( data != null && palette != null && size > 0 )
		{
			try
			{
				final byte[] png = new byte[size];
				System.arraycopy( data, offset, png, 0, size );
				// Skip the PNG signature
				i += 8;
				int length;
				for ( ; i < png.length; i += length + 4 )
				{
					length = ( png[i] & 0xFF ) << 24 | ( png[i + 1] & 0xFF ) << 16 | ( png[i + 2] & 0xFF ) << 8 | ( png[i + 3] & 0xFF );
					final int type = ( png[i + 4] & 0xFF ) << 24 | ( png[i + 5] & 0xFF ) << 16 | ( png[i + 6] & 0xFF ) << 8 | ( png[i + 7] & 0xFF );
					i += 8;
					// PLTE chunk: replace its entries and CRC with the external palette
					if ( type == 1347179589 )
					{
						int j = 0;
						int paletteIndex = 0;
						// Palette entries are 4 bytes each, and their first 3 bytes fill one
						// 3-byte PLTE entry; the loop stops at the chunk length or before the last
						// 4 palette bytes.
						while ( j < length && paletteIndex < palette.length - 4 )
						{
							png[i + j] = palette[paletteIndex];
							png[i + j + 1] = palette[paletteIndex + 1];
							png[i + j + 2] = palette[paletteIndex + 2];
							paletteIndex += 4;
							j += 3;
						}
						// The last 4 palette bytes are kept for the CRC slot and are never copied
						// in as a colour.
						png[i + length] = palette[palette.length - 4];
						png[i + length + 1] = palette[palette.length - 3];
						png[i + length + 2] = palette[palette.length - 2];
						png[i + length + 3] = palette[palette.length - 1];
					}
				}
				return Image.createImage( png, 0, png.length );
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
		// Only the matching entry's count is lowered; while it stays above zero the scan goes on,
		// but acquire adds each entry to the list only once.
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

	public static final SpriteCache acquire( final int spriteId, final int paletteId, final boolean noAlphaBlock, final short imageFilter )
	{
		SpriteCache entry = null;
		if ( SpriteCache.cache != null )
		{
			for ( int i = 0; i < SpriteCache.cache.size; ++i )
			{
				entry = (SpriteCache)SpriteCache.cache.items[i];
				// Both the sprite id and the paletteId must match, so the same sprite with another
				// palette is loaded as a separate entry.
				if ( spriteId == entry.resourceId && paletteId == entry.variant )
				{
					++entry.refCount;
					break;
				}
				entry = null;
			}
		}
		// loadSprite always returns an entry, so a miss always adds one with a count of 1, even
		// for a missing resource.
		if ( entry == null && ( entry = loadSprite( spriteId, paletteId, noAlphaBlock, imageFilter ) ) != null )
		{
			SpriteCache.cache.add( entry );
			entry.resourceId = spriteId;
			entry.variant = paletteId;
			++entry.refCount;
		}
		return entry;
	}

	private static final int readInt( final byte[] data, final int offset )
	{
		// Little-endian: the bytes 0x10 0x00 0x00 0x00 read as 16.
		return ( ( data[offset] & 0xFF ) | ( data[offset + 1] & 0xFF ) << 8 | ( data[offset + 2] & 0xFF ) << 16 | ( data[offset + 3] & 0xFF ) << 24 );
	}

	private static final short readShort( final byte[] data, final int offset )
	{
		// The cast keeps 16 bits as a signed short, so the bytes 0xFF 0xFF give -1.
		return (short)( ( data[offset] & 0xFF ) | ( data[offset + 1] & 0xFF ) << 8 );
	}

	static
	{
		SpriteCache.cache = new ObjectList();
	}
}
