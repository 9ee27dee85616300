/*
 * Drives a full-screen camera screen that starts on a title splash, takes a snapshot on a select
 * key, shows it framed for confirmation, then stores it or discards it. All state except the
 * renderer is static, so it survives across GameCanvas instances and visibility changes.
 * keyPressed moves screenMode between 2 (splash), 1 (preview) and 0 (blank), and paint draws
 * whichever mode is current. returnToMenu releases the CameraCapture and nulls it, so the next
 * initState builds a fresh one.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{
	/**
	 * Start values only; paint replaces boxWidth and boxHeight with the snapshot size before using
	 * them.
	 */
	private static int boxWidth = 48;
	private static int boxHeight = 64;
	/**
	 * Fixed preview height used instead of boxHeight when CameraCapture.compact is set.
	 */
	private static int compactBoxHeight = 44;
	private static boolean paused;
	/**
	 * Null until initState creates it, and set back to null by returnToMenu.
	 */
	private static CameraCapture camera = null;
	private static boolean introPending = true;
	private static int screenMode;
	private Renderer renderer = null;

	public GameCanvas()
	{
		initState();
	}

	public final void paint( Graphics g )
	{
		// Created once on the first paint; the Graphics is reassigned on every call because each
		// paint gets its own.
		if ( renderer == null )
		{
			renderer = new Renderer( 240, 320, g );
		}
		renderer.graphics = g;

		switch ( screenMode )
		{
			case 0:
				renderer.setClip( 0, 0, Game.screenWidth, Game.screenHeight );
				renderer.color = 0;
				renderer.fillRect( 0, 0, Game.screenWidth, Game.screenHeight );
				break;
			case 1:
				renderer.setClip( 0, 0, Game.screenWidth, Game.screenHeight );
				renderer.color = 1879;
				renderer.fillRect( 0, 0, Game.screenWidth, Game.screenHeight );
				if ( camera.snapshot != null )
				{
					boxWidth = CameraCapture.imageWidth;
					boxHeight = CameraCapture.imageHeight;
					renderer.color = 16777215;
					if ( CameraCapture.compact )
					{
						// Shift binds looser than minus, so x is (screenWidth - boxWidth) / 2.
						// With width 240 and boxWidth 48 the image sits at 96 and the border
						// starts at 95. A width of boxWidth + 1 puts the border one pixel outside
						// the image on both sides.
						renderer.drawRect( ( Game.screenWidth - boxWidth >> 1 ) - 1, 40 + ( ( Game.screenHeight - compactBoxHeight >> 1 ) - 1 ), boxWidth + 1, compactBoxHeight + 1 );
						renderer.drawImage( camera.snapshot, Game.screenWidth - boxWidth >> 1, 40 + ( Game.screenHeight - compactBoxHeight >> 1 ), 0 );
					}
					else
					{
						// Vertical centre is shifted 40 down, e.g. 40 + ((320 - 64) >> 1) = 168,
						// which leaves room for the title and hint text drawn above.
						renderer.drawRect( ( Game.screenWidth - boxWidth >> 1 ) - 1, 40 + ( ( Game.screenHeight - boxHeight >> 1 ) - 1 ), boxWidth + 1, boxHeight + 1 );
						renderer.drawImage( camera.snapshot, Game.screenWidth - boxWidth >> 1, 40 + ( Game.screenHeight - boxHeight >> 1 ), 0 );
					}
					Game.redrawAll = true;
					Game.clearScreen( renderer, true );
					Game.drawFrame( renderer );
					Game.setFont( 0 );
					Game.drawString( renderer, Game.getString( Game.textTable, 2 ), Game.screenWidth >> 1, 36, 1 );
					Game.setFont( 1 );
					Game.drawString( renderer, Game.getString( Game.textTable, 1 ), Game.screenWidth >> 1, 6, 1 );
					renderer.setClip( 0, 0, Game.screenWidth, Game.screenHeight );
				}
				else
				{
					renderer.color = 16777215;
					Game.redrawAll = true;
					Game.clearScreen( renderer, true );
					Game.drawFrame( renderer );
					Game.setFont( 1 );
					Game.drawString( renderer, Game.getString( Game.textTable, 0 ), Game.screenWidth >> 1, 6, 1 );
					Game.setFont( 0 );
					Game.drawString( renderer, Game.getString( Game.textTable, 3 ), Game.screenWidth >> 1, 36, 1 );
					renderer.setClip( 0, 0, Game.screenWidth, Game.screenHeight );
				}
				break;
			case 2:
				drawSplash( renderer );
				break;
		}

		renderer.flush();
	}

	public final void keyPressed( int keyCode )
	{
		// Keys are ignored between hideNotify and the next showNotify.
		if ( !paused )
		{
			try
			{
				// Translate the device key code into a key bit mask
				int keyMask;
				switch ( keyCode )
				{
					case -3:
						keyMask = 32768;
						break;

					case -1:
						keyMask = 16384;
						break;

					case KEY_NUM8:
						keyMask = 256;
						break;

					case -5:
						keyMask = 262144;
						break;

					case -2:
						keyMask = 131072;
						break;

					case KEY_NUM6:
						keyMask = 64;
						break;

					case -4:
						keyMask = 65536;
						break;

					case KEY_NUM4:
						keyMask = 16;
						break;

					case KEY_NUM0:
						keyMask = 1;
						break;

					case KEY_NUM1:
						keyMask = 2;
						break;

					case KEY_NUM2:
						keyMask = 4;
						break;

					case KEY_NUM3:
						keyMask = 8;
						break;

					case KEY_NUM5:
						keyMask = 32;
						break;

					case KEY_NUM7:
						keyMask = 128;
						break;

					case KEY_NUM9:
						keyMask = 512;
						break;

					case -6:
						keyMask = 4096;
						break;

					case -7:
						keyMask = 8192;
						break;

					case KEY_STAR:
						keyMask = 2048;
						break;

					case KEY_POUND:
						keyMask = 1024;
						break;

					case 23:
						keyMask = 524288;
						break;

					case 24:
						keyMask = 1048576;
						break;

					default:
						keyMask = 0;
						break;
				}

				// Key '5' and key -5 both act as select. Outside the preview they take a snapshot;
				// inside it they keep the snapshot and leave.
				switch ( keyMask )
				{
					case 32:
					case 262144:
						if ( screenMode != 1 )
						{
							camera.capture();
							screenMode = 1;
							Game.menuState = 11;
						}
						else
						{
							if ( Game.photoSlot == 0 )
							{
								// Slot 0 with existing photos adds a new entry and keeps its
								// returned slot. Any other case overwrites the current slot.
								if ( Game.photoCount != 0 )
								{
									Game.photoSlot = Game.addPhoto( camera.snapshot );
								}
								else
								{
									Game.savePhoto( camera.snapshot, Game.photoSlot );
								}
							}
							else
							{
								Game.savePhoto( camera.snapshot, Game.photoSlot );
							}
							returnToMenu();
						}
						break;

					case 8192:
						// Outside the preview this leaves with photoSlot -1. Inside it the
						// snapshot is dropped and the splash shows again.
						if ( screenMode != 1 )
						{
							Game.photoSlot = -1;
							returnToMenu();
						}
						else
						{
							screenMode = 2;
							introPending = true;
							camera.snapshot = null;
							Game.menuState = 15;
							setFullScreenMode( true );
						}
						break;

					default:
						break;
				}
				// returnToMenu may have nulled camera just above. Capture stays active in every
				// mode except the preview.
				if ( camera != null )
				{
					CameraCapture.setActive( screenMode != 1 );
				}
				repaint();
			}
			catch ( Exception e )
			{
				// A failure here returns without calling repaint.
				return;
			}
		}
	}

	private void returnToMenu()
	{
		// The camera is released before the reference is dropped. serviceRepaints forces the blank
		// mode-0 frame to paint before the display switches away.
		camera.snapshot = null;
		camera.release();
		camera = null;
		screenMode = 0;
		repaint();
		serviceRepaints();
		GloftPANI.display.setCurrent( GloftPANI.mainScreen );
		Game.switchState( 98, 4 );
	}

	private void initState()
	{
		setFullScreenMode( true );
		paused = false;
		if ( screenMode == 2 )
		{
			introPending = true;
		}
		if ( screenMode == 1 )
		{
			introPending = true;
		}
		// Only the first call, or the first after returnToMenu, builds a CameraCapture, and it
		// always starts on the splash.
		if ( camera == null )
		{
			screenMode = 2;
			introPending = true;
			camera = new CameraCapture( this );
		}
		repaint();
	}

	public final void showNotify()
	{
		try
		{
			// Waits 700 ms before reinitialising a canvas that was hidden.
			Thread.sleep( 700L );
		}
		catch ( Exception e )
		{
		}
		if ( paused )
		{
			initState();
		}
		paused = false;
	}

	public final void hideNotify()
	{
		paused = true;
	}

	private void drawSplash( Renderer target )
	{
		// The first paint after introPending only clears the flag and asks for another paint. The
		// splash itself is drawn on the second pass.
		if ( introPending )
		{
			introPending = false;
			repaint();
			return;
		}
		Game.redrawAll = true;
		Game.clearScreen( target, true );
		Game.drawIcon( target, 3, Game.screenHeight - 24 );
		Game.drawFrame( target );
		Game.setFont( 1 );
		Game.drawString( target, Game.getString( Game.textTable, 0 ), Game.screenWidth >> 1, 6, 1 );
		// Leaves an empty clip after the splash text, then blocks the paint call for one second.
		target.setClip( 0, 0, 0, 0 );

		try
		{
			Thread.sleep( 1000L );
		}
		catch ( Exception e )
		{
		}
	}
}
