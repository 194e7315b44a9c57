package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * <p>A generic camera user interface which displays the device's camera's
 * viewfinder and takes a picture upon user input.
 * This implementation uses the JSR-135 Mobile Media API to manage the camera.
 */

public final class PhotoCaptureCanvas extends Canvas
    implements  Runnable, CommandListener {

    /** Thread-states: **/
	private static final byte CANCEL = -10;
	private static final byte QUIT = -11;
	private static final byte INIT = 11;

	private static final byte CAMERA_OPEN = 12;
	private static final byte ERROR_NO_CAMERA = 13;
    /** A capture was requested */
	private static final byte CAPTURE_REQUESTED = 21;
	private static final byte OPENING_CAMERA = 22;
	private static final byte PREVIEW = 23;
	private static final byte ERROR_PHOTO = 24;
 
    /** Current thread-state */
    private byte state = INIT;
    
    private Player player = null;
    private VideoControl videoControl = null;
    

    /** Photo capture command. **/
    private Command captureCommand = new Command(Messages.get(433),
            Command.OK, 1);

    /** Exit command. **/
    private Command exitCommand = new Command(Messages.get(423), Command.CANCEL, 1);

    /** Canvas width. **/
    private int canvasWidth = 0;

    /** Canvas height. **/
    private int canvasHeight = 0;
    
    /** The "Retry" command for the preview form. **/
    private Command reopenCommand = new Command(Messages.get(434), Command.OK, 0);

    /** The save command for the preview form. **/
    private Command saveCommand = new Command(Messages.get(427), Command.CANCEL, 1);

    
    /** Captured snapshot. **/
    private static byte[] snapshotBytes = null;

    /** Preview form for the captured photo. **/
    private static Form previewForm = null;
    
    private static PhotoCaptureCanvas instance = null;
    
    // //////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS.
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new Canvas and displays it.
     */
    public static void show() {
        instance = new PhotoCaptureCanvas();
        App.getInstance().display.setCurrent( instance );
    }

    
    /**
     * Closes this Canvas, freeing resources.
     */
    private static void destroyInstance() {
        if (instance != null) {	
            instance.releasePlayer();
            instance = null;
        }
    }
    
    
    private static void finishAndExit() {
        destroyInstance();
        clearPreview();
        App.getInstance().showMainView();
    }
        
    // //////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS.
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new Canvas and does basic initialization.
     */
    private PhotoCaptureCanvas() {
    	if (previewForm == null) {
			previewForm = new Form( "" );
			previewForm.addCommand( this.reopenCommand );
			previewForm.addCommand( this.saveCommand );
			previewForm.setCommandListener( this );			
		}
    	
        this.canvasWidth = this.getWidth();
        this.canvasHeight = this.getHeight();

        // start main-thread
        new Thread( this ).start(); //start current instance
        // start init-thread
        new Worker( 14, this ).start();
        this.setCommandListener(this);
    }

    /**
     * Captures an image from the camera to memory and shows it
     * on the preview form.
     */
    public final void takeSnapshot() {
    	if (this.videoControl == null) {
    		return;
    	}
        try {
        	if (snapshotBytes != null) {
        		snapshotBytes = null;
        	}
        	byte[] buffer = this.videoControl.getSnapshot( null );
        	snapshotBytes = buffer;
			Image rawImage = TextUtil.decodeImage( buffer, buffer.length );
			previewForm.deleteAll();
			// The title shows the size of the snapshot that was taken.
			previewForm.setTitle( Messages.get(153) + TextUtil.formatSize(snapshotBytes == null ? 0L : snapshotBytes.length ));
			previewForm.append( rawImage );
			this.state = PREVIEW;
        } catch (Throwable exception) {
            // If a capture fails, the camera is released and an error screen is shown, with no
            // capture command.
            this.releasePlayer();
            this.state = ERROR_PHOTO;
        } 
    }

    /** Release the resources used by Player. */
    private void releasePlayer() {
        try {
        	if (this.videoControl != null) {
        		this.videoControl.setVisible(false);
        	}
        	if (this.player != null) {
        		if (this.player.getState() == Player.STARTED) {
        			this.player.stop();
        		}
        		this.player.close();
        	}
        	
        } catch (Throwable ignore ) {
        } finally {
        	this.videoControl = null;
            this.player = null;
        }
    }

    /** The main loop: polls the state and repaints. **/
	public final void run() {
		try {
			do {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}

				switch (this.state) {
				case CANCEL:
					finishAndExit();
					return;
				case CAMERA_OPEN:
					addCommand( this.captureCommand );
					break;
				case PREVIEW:
					// QUIT is set before this instance is destroyed, so the loop stops here and
					// the finally block's second destroy does nothing.
					this.state = QUIT;
					// release the camera but keep the preview form
					destroyInstance();
					// The preview form is static, so it outlives this canvas. Its commands are
					// still handled by this object.
					WebClient.instance.display.setCurrent(previewForm);
					return;
				case CAPTURE_REQUESTED:
					// A capture request goes through this state, and the snapshot itself runs on
					// worker 15. The viewfinder screen shows "opening" in the meantime.
					this.state = OPENING_CAMERA;
					new Worker( 15, this ).start();
					break;
				case ERROR_PHOTO:
					removeCommand( this.captureCommand );
					this.repaint();
					break;
				case ERROR_NO_CAMERA:
					this.repaint();
					break;
				}
				repaint();
			} while (true);
		} catch (Throwable exception) {
			finishAndExit();
		} finally {
			// Runs on every exit path, so the player is released even after an error.
			destroyInstance();
		}
	}

    /**
	 * Requests a photo capture on key 5 or the fire key.
	 * 
	 * @param keyCode
	 *            the key-code caught by platform
	 */
    public final void keyPressed(int keyCode) {
    	boolean makeShot = (keyCode == KEY_NUM5) || ( getGameAction(keyCode) == FIRE );
        // Key presses are ignored unless the viewfinder is running, so a second press does not
        // start a second capture.
        if (makeShot && this.state == CAMERA_OPEN) {
        	this.state = CAPTURE_REQUESTED;
        }
    }

    /**
     * Opens the camera and shows its viewfinder on this canvas.
     */
    public final void startCamera() {
        try { Thread.sleep(100); } catch (Exception e) { }
        try {
            // Image capture is used when the platform supports it; otherwise a video capture
            // locator is used.
            player = Manager.createPlayer(Platform.hasImageCapture() ? "capture://image" : "capture://video");
            player.realize();
            player.prefetch();
            videoControl = (VideoControl) player.getControl( "VideoControl" );
            videoControl.initDisplayMode( VideoControl.USE_DIRECT_VIDEO, this );
            videoControl.setDisplayFullScreen( true );
            player.start();
            videoControl.setVisible(true);
            this.state = CAMERA_OPEN;
        } catch (Throwable ignore) {
            // No camera present or use denied.
            this.state = ERROR_NO_CAMERA;
        } finally {
        	// Exit is always offered, so the user can leave even when there is no camera.
        	addCommand( this.exitCommand );            	
        }
    }

    /** Initiates photo capture on the capture-command.
     * This also handles the exit, save and retry commands.
     * */
    public final void commandAction(Command c, Displayable d) {
        if (c == this.captureCommand) {
            if (this.state == CAMERA_OPEN) {
            	this.state = CAPTURE_REQUESTED;
            }
        } else if (c == this.exitCommand) {
        	this.state = CANCEL;
        } else if (c == this.saveCommand) {
        	if (snapshotBytes != null) {// a snapshot was taken
                HtmlWriter writer = App.getInstance().getBrowser().currentPage();
				byte[] imageKey = writer.getFocusedValue();
				String key = writer.textCodec.decode( imageKey );
				if (writer.photos == null) {
					writer.photos = new Vector();
				}
				if (StringUtil.isEmpty( key ) || !key.startsWith( "photo://UC_Photo_")) {
					key = "photo://UC_Photo_" + writer.photos.size() + ".png";
					writer.setFocusedValue( key.toCharArray() );
					writer.photos.addElement( snapshotBytes );
				}
				else {
					// The index is parsed from between the prefix and ".png". If the key has no
					// ".png", this throws.
					int pos = Integer.parseInt( key.substring( "photo://UC_Photo_".length(), key.indexOf( ".png")));					
					writer.photos.setElementAt( snapshotBytes, pos);
				}
				snapshotBytes = null;
				App.getInstance().showMainView();
			}
        	
			clearPreview();
        } else if (c == this.reopenCommand) {
        	// Retry builds a new canvas, which reuses the static preview form if it is still
        	// there.
        	show();
        }
    }

    /**
     * Clears and drops the preview form.
     */
    private static void clearPreview() {
    	if (previewForm != null) {
    		previewForm.deleteAll();
    		previewForm = null;
    	}
    }

    
    /** Paints the current state. **/
    protected final void paint(Graphics g) {
		byte state = this.state;
		byte pointSize = TextUtil.fontSlot;
		Font font = TextUtil.getFont( pointSize );
		g.setFont( font );
        // Clear the screen.
        g.setColor( 0 );
        g.fillRect( 0, 0, this.canvasWidth, this.canvasHeight );

        g.setColor( 0xFFFFFF );

		String stateText = null;
		switch (state) {
		case INIT:
			stateText = Messages.get(152);
			break;
		case ERROR_NO_CAMERA:
			stateText = Messages.get(155);
			break;
		case OPENING_CAMERA:
			stateText = Messages.get(156);
			break;
		}

        if ( state == INIT || state == OPENING_CAMERA || state == ERROR_NO_CAMERA) {
        	// Center the state message.
			g.drawString( stateText, (this.canvasWidth - TextUtil.stringWidth( pointSize, stateText)) >> 1,
					(this.canvasHeight - TextUtil.getFontLineHeight( pointSize )) >> 1,
					Graphics.TOP | Graphics.LEFT );
        } else if (state == ERROR_PHOTO) {
			int lineHeight = font.getHeight();
			int y = 4;
			// The first line is red as a heading.
			int[] state_text = {157,158,159,160 };
			for (int i = 0; i < state_text.length; i++) {
				if (i == 0) {
					g.setColor(0xff0000 );
				} else {
					g.setColor( 0xFFFFFF );
				}
				int messageId = state_text[i];
				char[][] lines = TextUtil.wrapText( Messages.get( messageId ), this.canvasWidth - 4, null, pointSize);
				for (int k = 0; k < lines.length; k++) {
					g.drawString( new String(lines[k]), 4, y, Graphics.LEFT | Graphics.TOP );
					y += lineHeight + 4;
				}
			}
		}
	}	
}
