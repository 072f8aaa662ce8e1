/*
 * Implements the game canvas and its drawing services: a scrolling tile map, a bitmap-font text
 * renderer, sprite drawing with recolouring, and sound playback. paint resets the Graphics
 * translation and clip, stores the Graphics in a field and calls the subclass's render, so
 * drawMap, drawSprite and drawGoalFront work only while render runs. Resources come through the
 * shared ResourceLoader's current stream: tile sheet, sounds and map data. drawMap and
 * createBuffer share the cached tile offset kept in that loader.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

abstract class GameScreen extends Canvas
{
    
    boolean paused = true;  // Game state
	// the menu screen shown, an index of TournamentCanvas.menuItems
	public int menu = 15;
	public Image softKeyImage;
	// the language of the texts, the number of its Lang file
	public int language = -1;
    // 0 no match, 1 the walk to the kick-off, 2 open play, 3 goal kick,
    // 4 and 5 corner, 6 throw-in, 7 free kick, 8 penalty
    public int matchPhase = 0;
    // frames left of the walk to the places; the match clock waits for 0
    public int kickoffWait;
    /**
     * Shared reader for every resource; its cacheX/cacheY also record which tile offset the map
     * buffer currently shows.
     */
    ResourceLoader resource = new ResourceLoader();

    /**
     * The Graphics of the paint in progress; the drawing helpers use it, so they must run inside
     * render.
     */
    private Graphics graphics;
    /**
     * Raw sound clips in the order storeSound read them; a clip's position here is the index
     * passed to playSound.
     */
    private Vector sounds = new Vector();
    private Player player;
    /**
     * Index of the sound last started, or -1 when none; used to skip restarting the same sound.
     */
    private int currentSoundIndex = -1;
    
    // bitmap font: glyph sheet, its rows and values, glyph metrics, line height
    public Image fontImage;
	public String[] fontRows;
	public int[] indices;
	public int[][] charMetrics;
	public int lineHeight;
	
    private int width;
    private int tilesXPerLine;
    private int tilesYPerColumn;
    private Image tileSheet;
    private Image mapBuffer;
    private Graphics mapGraphics;
    // number of tiles in one row of the tile sheet
    private int tileSheetColumns;
    /**
     * Sprite slots, allocated with 100 entries by the first loadSpriteSheet call.
     */
    private Image[] images;    
    
    private int cacheSlot = 0;
    
    /**
     * Original ARGB pixels of each sprite sheet, kept so that recolouring always starts from the
     * unmodified image.
     */
    private int pixels[][];
    
    // the near goal, drawn under the players and its front again over them
    private static final int GOAL_IMAGE = 99;
    
    GameScreen()
    {
    	setFullScreenMode(true);
    }
    
	protected void sizeChanged(int w, int h)
	{
	}
	public int getWidth()
	{
		return super.getWidth();
	}
	public int getHeight()
	{
		return super.getHeight();
	}
	
    /**
     * Resets translation and clip to the whole screen before render, so each frame starts from the
     * same coordinate system. Exceptions from render are caught here, so a failing frame is left
     * partly drawn instead of leaving paint.
     */
    public final void paint(Graphics g)
    {
    	try
    	{
    		width = getWidth();
    		
    		graphics = g;
    		
    		g.translate(-g.getTranslateX(), -g.getTranslateY());
    		g.setClip(0, 0, getWidth(), getHeight());
    		
    		render(g);
    	}
    	catch(Exception e)
    	{
    		
    	}
    }
    
    abstract void render(Graphics g);
    
    /**
     * A negative index stops and frees the current player. A non-negative index replaces the
     * current player unless it equals the sound already started. That index stays recorded after a
     * one-shot sound ends, so the same sound replays only after another index or -1 has been
     * played. A loops value of 0 repeats without end, and any other value plays once.
     */
    final void playSound(int index, int loops)
    {
    	try
    	{
	    	if (index < 0)
	    	{
	    		
	    		if (player != null)
	            {
	                player.stop();
	                player.deallocate();
	                player.close();
	                player = null;
	            }
	            currentSoundIndex = -1;
	            return;
	        }
	        // Sound disabled or already playing
	        if (!ResourceLoader.soundEnabled || index == currentSoundIndex) return;
	        try
	        {
	        	
	            // Stop sound
	            if (player != null)
	            {
	                player.stop();
	                player.close();
	                player = null;
	            }
	            
	            // Create player
	            if (index == 1)
	            {
	                // Sound 1 is decoded as AMR, every other index as MIDI.
	                player = Manager.createPlayer(
	                    new ByteArrayInputStream(
	                        (byte[])sounds.elementAt(index)), "audio/amr");
	            }
	            else
	            {
	                player = Manager.createPlayer(new ByteArrayInputStream(
	                    (byte[]) sounds.elementAt(index)), "audio/midi");
	            }	         
	            
	            if (player == null) return;
	            // Play sound once or loop
	            player.realize();
	            player.prefetch();
	            // A loop count of -1 means endless playback in the media API.
	            player.setLoopCount(loops == 0 ? -1 : 1);
	            player.start();
	            
	            currentSoundIndex = index;
	        }
	        catch (MediaException mex)
	        {
	            System.out.println("Mediaexception: " + mex);
	            return;
	        }
    	}
    	catch(Exception e)
    	{
    		
    	}
    }
    
    /**
     * Reads the next length-prefixed block from the current resource stream as an image. The
     * column count is width/16 because tiles are 16 pixels wide, and drawMap needs it to find tile
     * t at column t % columns, row t / columns.
     */
    final void loadTileSheet() {
		tileSheet = null;
		byte[] bytes = resource.readBytes();
		tileSheet = Image.createImage(bytes, 0, bytes.length);
		tileSheetColumns = tileSheet.getWidth()/16;
	}
    
    /**
     * Sizes the off-screen tile buffer and how many 16-pixel tiles fit in it. Setting the cached
     * offset to -1 forces the next drawMap to redraw, since the offsets drawMap compares against
     * are never negative.
     */
    final void createBuffer(int w, int h)
    {
    	tilesXPerLine = w>>4;
    	tilesYPerColumn = h>>4;
    	mapBuffer = Image.createImage(w, h);
    	mapGraphics = mapBuffer.getGraphics();//create the tileBuffer
    	resource.cacheX = -1;
    	resource.cacheY = -1;
    	System.gc();
    }
    
    final void releaseBuffer()
    {
    	mapBuffer = null;
    	mapGraphics = null;
    	System.gc();
    }
    /**
     * Scrolls the map so that pixel (offsetX, offsetY) is at the screen's top-left. Example:
     * offsetX 37 gives tile column 2 and a 5-pixel shift, so the buffer is drawn at x = -5. The
     * buffer is rebuilt only when the tile offset changes. Between tile changes, each frame is one
     * image blit.
     */
    final void drawMap(int offsetX, int offsetY)
    {
    	try
		{
	    	graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    		graphics.setClip(0, 0, getWidth(), getHeight());
    		int clipWidth = graphics.getClipWidth();
    		int clipHeight = graphics.getClipHeight();
    		
    		int cacheX = offsetX >> 4;
    		int cacheY = offsetY >> 4;
    		
	    	if (mapBuffer == null) return;
			if (cacheX < 0) {cacheX = 0;}
			if (cacheY < 0) {cacheY = 0;}
			
			if( ! (cacheX == resource.cacheX && cacheY == resource.cacheY) )
			{
				// redraw the tile buffer only when the tile offset changed
				resource.cacheX = cacheX;
				resource.cacheY = cacheY;
				
				// One tile more in each direction covers the partial tile left at the edge when w
				// or h is not a multiple of 16.
				int mx=tilesXPerLine+1;
				int my=tilesYPerColumn+1;
				int ax, ay, i;
				byte tiles[] = resource.data;
				int tileCount = tiles.length;
				int mapWidth = resource.width;
				int t;
				for (int x = 0; x < mx; x++)
				{
					for (int y = 0; y < my; y++)
					{
						ax = x + cacheX;
						ay = y + cacheY;
						i = ax + ay * mapWidth;
						// Cells that fall outside the map data are left as they were.
						if (i >= 0 && i < tileCount)  {
							t = tiles[i] & 0xff;
							mapGraphics.setClip(x<<4, y<<4, 16, 16);
							// Draws the whole sheet shifted and clipped to one 16×16 cell. Example
							// with 8 columns: tile 10 is column 2, row 1, so the sheet is drawn at
							// ((x-2)·16, (y-1)·16) and its pixel (32,16) lands on the cell.
							mapGraphics.drawImage(tileSheet, (x - (t % tileSheetColumns))<<4, (y - (t / tileSheetColumns))<<4, 0);
						}
					}
				}
			}
	        
	        int tx = offsetX & 0xf;
	        int ty = offsetY & 0xf;
	
	        graphics.setClip(0, 0, clipWidth, clipHeight);
	        graphics.drawImage(mapBuffer, -tx, -ty, 0);
		}
		catch(Exception e)
		{
			
		}
    }
    
    /**
     * Sums the advance widths (metric index 2) of the glyphs from st to en. A negative st starts
     * at 0. An en that is negative or past the end stops at the length, so (-1,-1) measures the
     * whole string.
     */
    public final int stringWidth(String s, final int st, final int en) {
    	if (s == null) {
    		return 0;
    	}
    	int w = 0;
		final int l = s.length();
		final int start;
		final int end;
		if(st < 0)
			start = 0;
		else
			start = st;
		if(en > l || en < 0)
			end = l;
		else
			end = en;
		for (int i = start; i < end; i++) {
			char c = toBase(s.charAt(i));
			w += charMetrics[c][2];
		}
		return w;
    }
    /**
     * Flag 0x10 raises the text by one line height, flag 2 right-aligns it by subtracting its
     * width, and flag 4 centres it on xx. Returns the measured width.
     */
    public final int drawString(String s, int flags, int xx, int yy, int option1, int option2, Graphics g)
    {
		if(s == null)
			return 0;
		final int stringLen = stringWidth(s, -1, -1) ;
    	if((flags & 0x10) != 0) {
    		yy -= lineHeight;
    	}
		if ((flags & 2) != 0) {
			xx -= stringLen;
		}
		
		drawStyledString(s, -1, -1, (flags & 0x20)!=0/*shadow*/, (flags & 4)!=0/*center*/, false, xx, yy, g);
		return stringLen;
    }    
    
    /**
     * Maps accented Latin-1 letters and the right single quote to the plain glyph the font draws,
     * so charMetrics only needs entries for base characters. Lower-case æ maps to Æ. Any other
     * character is returned unchanged and used directly as a charMetrics index.
     */
    private static char toBase(char c) {
    	
		switch(c)
		{
			case '\u2019':
				return 39;
			
			case 0xE0:
			case 0xE1:
			case 0xE2:
			case 0xE3:
			case 0xE4:
			case 0xE5:
				return 0x61;
			case 0xC0:
			case 0xC1:
			case 0xC2:
			case 0xC3:
			case 0xC4:
			case 0xC5:
				return 0x41;
				
			case 0xE6:
				return 0xC6;

			case 0xE7:
				return 0x63;
			case 0xC7:
				return 0x43;
			
			
			case 0xE8:
			case 0xE9:
			case 0xEA:
			case 0xEB:
				return 0x65;
			case 0xC8:
			case 0xC9:
			case 0xCA:
			case 0xCB:
				return 0x45;
				
				
			case 0xEC:
			case 0xED:
			case 0xEE:
			case 0xEF:
				return 0x69;
			case 0xCC:
			case 0xCD:
			case 0xCE:
			case 0xCF:
				return 0x49;

			case 0xD0:
				return 0x44;

			case 0xf1:
				return 0x6e;
			case 0xD1:
				return 0x4e;

			

			case 0xF2:
			case 0xF3:
			case 0xF4:
			case 0xF5:
			case 0xF6:
			case 0xF8:
				return 0x6F;
			case 0xD2:
			case 0xD3:
			case 0xD4:
			case 0xD5:
			case 0xD6:
				return 0x4F;
			case 0xD8:
				return 0x4F;
			case 0xf9:
			case 0xfa:
			case 0xfb:
			case 0xfc:
				return 0x75;
			case 0xD9:
			case 0xDA:
			case 0xDB:
			case 0xDc:
				return 0x55;

			case 0xFD:
			case 0xFF:
				return 0x79;
			case 0xDD:
				return 0x59;

			case 0xde://Þ
			case 0xfe://þ
				return 0x62;

		}
		
		return c;
    }
    /**
     * Each glyph is drawn by clipping to its cell and drawing the whole font image shifted so that
     * the glyph's sheet position (metrics 0 and 1) lands at (xx, yy+1). Spaces draw nothing but
     * still advance xx.
     */
    public final int drawStyledString(String s, int start, int end, boolean shadow, final boolean center,boolean fix, int xx, int yy, Graphics g) {
		if(s == null)
			return 0;
		final int stringLen = stringWidth(s, 0, s.length());
		
		if(center) {
			xx -= stringLen >> 1;
		}
		
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		int cc = s.length();
		int xf, yf, accent;
		char c;
		for(int i = 0; i < cc; ++i) {
			
			c = toBase(s.charAt(i));
			
			if(c != ' ') {
				
				// Restores the caller's clip first, since clipRect only narrows the clip and would
				// otherwise shrink with every character.
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.clipRect(xx, yy + 1, charMetrics[c][2], lineHeight);
				g.drawImage(fontImage, xx - charMetrics[c][0], yy + 1 - charMetrics[c][1], 0);
				
				// accent glyph drawn over the base letter
				switch(s.charAt(i)) {
					case 0xC0:
					case 0xC1:
					case 0xC9:
					case 0xC8:
					case 0xCC:
					case 0xCD:
					case 0xD2:
					case 0xD3:
					case 0xD9:
					case 0xDA:
					case 0xDD:
					
					
					case 0xE0:
					case 0xE1:
					case 0xE8:
					case 0xE9:
					case 0xEC:
					case 0xED:
					case 0xF2:
					case 0xF3:
					case 0xF9:
					case 0xFA:
					case 0xFD:
					
					accent = 39;	
					break;
		
					case 0xC2:
					case 0xCA:
					case 0xCE:
					case 0xD4:
					case 0xDB:
					case 0xE2:
					case 0xEA:
					case 0xEE:
					case 0xF4:
					case 0xFB:
					
					accent = '^';
					break;
		
					case 0xC3:
					case 0xD5:
					case 0xD1:
					case 0xE3:
					case 0xF1:
					case 0xF5:
					accent = '~';
					break;
		
					case 0xC4:
					case 0xCB:
					case 0xCF:
					case 0xD6:
					case 0xDC:
					case 0xE4:
					case 0xEB:
					case 0xEF:
					case 0xF6:
					case 0xFC:
					case 0xFF:
					accent = '&';
					break;				
		
					case 0xC5: 
					case 0xE5: 
					accent = '%';
					break;
						
					case 0xc7: 	
					case 0xe7: 	
					
					accent = ',';				
					
					break;
						
					case 0xD0: 	
					
					accent = '-';				
					break;
					
					case 0xD8:
					case 0xf8:
					
					accent = '/';
					break;
						
					default:
						accent = 0;
						break;
						
				}
				// The mark is centred over the letter. Example: a 7-pixel letter and a 3-pixel
				// mark give xf = xx + (7-3+1)/2 = xx+2. The mark is placed one pixel above the
				// letter's top. The apostrophe glyph serves as both acute and grave.
				if(accent > 0)
				{
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					xf = xx + ((charMetrics[c][2] - charMetrics[accent][2] + 1)>>1);
					yf = yy;
					g.clipRect(xf, yf, charMetrics[accent][2], lineHeight);
					g.drawImage(fontImage, xf - charMetrics[accent][0], yf - charMetrics[accent][1] , 0);
				}
			}
			xx += charMetrics[c][2];
			
		}
		
		// Leaves the caller's clip as it was on entry.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		return stringLen;
    }
    
    /**
     * Returns the index to pass to playSound for this clip.
     */
    final int storeSound()
    {
        sounds.addElement(resource.readBytes());
        return sounds.size() - 1;
    }
    
    

    final void clearCache() {
		System.gc();
		cacheSlot = 0;
	}
    
    /**
     * Centres the goal image on (x,y) and draws only a sub-region of it, when any part of the full
     * image overlaps the screen. Returns 1 when drawn and -1 when off screen.
     */
    final int drawGoalFront(int tmp, int x, int y) {
		y -= images[GOAL_IMAGE].getHeight()/2;
		x -= images[GOAL_IMAGE].getWidth()/2;
		if (y + images[GOAL_IMAGE].getHeight() >= 0 && y <= getHeight() && x + images[GOAL_IMAGE].getWidth() >= 0 && x <= getWidth()) {
			graphics.drawRegion(images[GOAL_IMAGE], 15, 6, 98, 43, 0, x + 15, y + 6, 0);
			return 1;
		} else {
			return -1;
		}
	}
    
    /**
     * Sprite indices are 1-based, so index n draws images[n-1] and 0 means none. The image is
     * centred on (x,y). Returns -1 when the image is wholly off screen, otherwise 1, even if
     * drawing throws.
     */
    final int drawSprite(int index, int x, int y) {
		if (index == 0)
		{
			return -1;
		}
		try
		{
			y -= images[index - 1].getHeight()/2;
			x -= images[index - 1].getWidth()/2;
			if (y + images[index - 1].getHeight() < 0 || y > getHeight() || x + images[index - 1].getWidth() < 0 || x > getWidth())
			{
				return -1;
			}
			graphics.drawImage(images[index - 1], x, y, 0);
		}
		catch(Exception e)
		{
			
		}
		return 1;
	}
    
    final void loadSprite(byte[] bytes, int index) {
		images[index] = Image.createImage(bytes, 0, bytes.length);
	}

    
    /**
     * Decodes the sheet into slot index, saves its pixels, and puts two more decoded copies in
     * slots index+32 and index+64. This gives three banks that recolorSprite can tint differently
     * from one source. The pixel buffer array has 32 entries, so index must stay below 32.
     */
    final void loadSpriteSheet(byte[] bytes, int index, int ind2, int info) {
		if (images == null) {
			images = new Image[100];
			pixels = new int[32][];
		}
		images[index] = Image.createImage(bytes, 0, bytes.length);
		pixels[index] = new int[images[index].getWidth() * images[index].getHeight()];
		images[index].getRGB(pixels[index], 0, images[index].getWidth(), 0, 0, images[index].getWidth(), images[index].getHeight());
		images[index + 32] = Image.createImage(bytes, 0, bytes.length);
		images[index + 64] = Image.createImage(bytes, 0, bytes.length);
	}

    // bluish pixels are tinted with the first colour, grey ones with the second
    final void recolorSprite(int index, int r1, int g1, int b1, int r2, int g2, int b2) {
		// Up to two subtractions of 32 reduce an index in any bank to its source pixels. Example:
		// 70 → 38 → 6.
		int offset1 = index;
		if (offset1 >= pixels.length) {
			offset1 -= pixels.length;
		}
		if (offset1 >= pixels.length) {
			offset1 -= pixels.length;
		}
		int width = images[index].getWidth();
		int height = images[index].getHeight();
		int alpha;
		int red, green, blue;
		int[] colors = new int[pixels[offset1].length];
		for (int i = 0; i < width * height; i++) {
			alpha = pixels[offset1][i] >>> 24;
			red = (pixels[offset1][i] >> 16) & 255;
			green = (pixels[offset1][i] >> 8) & 255;
			blue = pixels[offset1][i] & 255;
			// A pixel counts as bluish when blue exceeds 2, red and green are each below
			// four-fifths of blue, and alpha is not 0. The second colour applies where red equals
			// blue, green is under half of blue, and alpha exceeds 14.
			if (blue > 2 && green * 5 < blue << 2 && red * 5 < blue << 2 && alpha > 0)
			{
				// Blue acts as brightness: blue 200 with r1 255 gives red 255·200/256 = 199.
				red = r1 * blue >> 8;
				green = g1 * blue >> 8;
				blue = b1 * blue >> 8;
			} else if (blue == red && green << 1 < blue && alpha > 14)
			{
				red = r2 * blue >> 8;
				green = g2 * blue >> 8;
				blue = b2 * blue >> 8;
			}
			// Clamping keeps each channel in 0..255 when the colour arguments are outside that
			// range.
			if (red < 0) {
				red = 0;
			} else if (red > 255) {
				red = 255;
			}
			if (green < 0) {
				green = 0;
			} else if (green > 255) {
				green = 255;
			}
			if (blue < 0) {
				blue = 0;
			} else if (blue > 255) {
				blue = 255;
			}
			colors[i] = blue | (green << 8) | (red << 16) | (alpha << 24);
		}
		images[index] = Image.createRGBImage(colors, width, height, true);
	}

}
