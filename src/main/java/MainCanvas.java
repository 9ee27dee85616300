/*
 * Shows the camera preview full screen and lets the player shoot, review, and then keep or discard
 * a photo. The static state goes from LOADING to ACTIVE when startCapture opens the camera, then
 * to REVIEW when a still is captured. It returns to ACTIVE on discard and to LOADING when
 * closeCapture releases the camera and hands the display back to the game canvas. Keys drive these
 * moves, paint draws each state, and showNotify/hideNotify pause input and restart capture around
 * interruptions. All fields are static, so they outlive any one MainCanvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas 
{	    
    /* ########################################################################## */
    /* ###                               VAR / OBJS                           ### */
    /* ########################################################################## */
  
    // capture states
    private static final int LOADING = 0, REVIEW = 1, ACTIVE = 2;

    /**
     * Must match the sizes CameraCapture builds the thumbnail with, because paint centres and
     * frames the image using them.
     */
    private static int  thumbW     =  48,    thumbH =  64; // thumbnail
    private static int  snapH      =  44;
	/**
	 * Set while the canvas is hidden. It blocks key handling and makes showNotify restart capture.
	 */
	private static boolean    hidden  = false; 
	private static CameraCapture cam = null;
    /**
     * Makes the first ACTIVE paint draw nothing and request another repaint instead.
     */
    private static boolean firstFrame  = true;
           
    private static int state = LOADING; 
    
    public      MainCanvas () { startCapture(); }
    
    /* ########################################################################## */
    /* ###                               DRAWING                              ### */
    /* ########################################################################## */
          
    public final void paint (Graphics graphics) {    
    	
        switch (state) {
                    
        	case LOADING:
            // Plain black screen while the camera is being opened or closed.
            graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            graphics.setColor(0);
        	graphics.fillRect(0, 0,  GameCore.screenWidth, GameCore.screenHeight);
            break;
                
            case REVIEW:
            
            graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            graphics.setColor(0x757);
            graphics.fillRect(0, 0,  GameCore.screenWidth, GameCore.screenHeight);
            
            // Null here only when the capture failed before any image was assigned, so only the
            // texts are shown.
            if (cam.snapshot != null) 
            {
                graphics.setColor(0xffffff);
                
                // a failed snapshot only holds snapH rows
                if (CameraCapture.snapshot_failed) 
                {
                	// Subtraction binds before the shift, so (screenWidth - thumbW)>>1 centres the
                	// image; a 240 wide screen gives x 96. The image sits 40 pixels below the
                	// vertical centre. drawRect covers width+1 pixels, so starting one pixel out
                	// with width thumbW+1 leaves a one-pixel frame.
                	graphics.drawRect((GameCore.screenWidth - thumbW>>1)-1, 40+((GameCore.screenHeight - snapH>>1)-1), thumbW+1, snapH+1);
                    graphics.drawImage(cam.snapshot, GameCore.screenWidth - thumbW>>1, 40+(GameCore.screenHeight - snapH>>1), 0);  
                }
                else
                { 
	                graphics.drawRect((GameCore.screenWidth - thumbW>>1)-1, 40+((GameCore.screenHeight - thumbH>>1)-1), thumbW+1, thumbH+1);
	                graphics.drawImage(cam.snapshot, GameCore.screenWidth - thumbW>>1, 40+(GameCore.screenHeight - thumbH>>1), 0); 
                } 
                
                GameCore.redrawAll = true;
                GameCore.drawScreen(graphics, true);
                GameCore.drawToolbar(graphics);    
                                
                GameCore.setFont(0);
                GameCore.drawString(graphics, GameCore.getString(GameCore.texts, 2), GameCore.screenWidth>>1, 44, Graphics.HCENTER);
                GameCore.setFont(1);
                GameCore.drawString(graphics, GameCore.getString(GameCore.texts, 1), GameCore.screenWidth>>1, 6, Graphics.HCENTER); 
                
                graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            }
            else 
            {
                graphics.setColor(0xffffff);                    
                GameCore.redrawAll = true;
                GameCore.drawScreen(graphics, true); 
                GameCore.drawToolbar(graphics);      
                
                GameCore.setFont(1);
                GameCore.drawString(graphics,GameCore.getString(GameCore.texts, 0), GameCore.screenWidth>>1, 6, Graphics.HCENTER);
                GameCore.setFont(0);
                GameCore.drawString(graphics,GameCore.getString(GameCore.texts, 3), GameCore.screenWidth>>1, 44, Graphics.HCENTER);
                
                graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            }            
            break;
            
            case ACTIVE:          
            if (firstFrame) {
                    
                firstFrame = false;
                repaint();
                return;
            }
            
            GameCore.redrawAll = true;
            GameCore.drawScreen(graphics, true);       
            
            GameCore.drawSoftKeys(graphics, 3, GameCore.screenHeight - GameCore.BAR_H);
            GameCore.drawToolbar(graphics); 
            
            GameCore.setFont(1);
            GameCore.drawString(graphics,GameCore.getString(GameCore.texts, 0), GameCore.screenWidth>>1, 6, Graphics.HCENTER);
            
            graphics.setClip(0, 0, 0, 0);
            break;            
        }        
    }
      
    /* ########################################################################## */
    /* ###                              INPUTS                                ### */
    /* ########################################################################## */
  
    public final void keyPressed (int keyCode) { try // any exception while handling a key is ignored
	{     
    	// Keys are ignored while hidden, until showNotify runs.
    	if (hidden) { return; }
    	
    	// map the key code to its key bit
    	int key;
    	// Each key code maps to a single bit, with digit n becoming 1 << n, so KEY_NUM5 gives 32.
    	// Unlisted codes give 0 and match neither case below.
    	switch (keyCode)
    	{
    		case -7: key = 8192;    break; // right soft key
    		case -6: key = 4096;    break; // left soft key
    		case -5: key = 262144;  break; // select
    		case -4: key = 65536;   break;
    		case -3: key = 32768;   break;
    		case -2: key = 131072;  break;
    		case -1: key = 16384;   break;
    		case 23: key = 524288;  break;
    		case 24: key = 1048576; break;
    		case KEY_POUND: key = 1024;    break;
    		case KEY_STAR: key = 2048;    break;
    		case KEY_NUM0: key = 1;       break;
    		case KEY_NUM1: key = 2;       break;
    		case KEY_NUM2: key = 4;       break;
    		case KEY_NUM3: key = 8;       break;
    		case KEY_NUM4: key = 16;      break;
    		case KEY_NUM5: key = 32;      break;
    		case KEY_NUM6: key = 64;      break;
    		case KEY_NUM7: key = 128;     break;
    		case KEY_NUM8: key = 256;     break;
    		case KEY_NUM9: key = 512;     break;
    		default: key = 0;       break;
    	}
    	
		switch (key) 
    	{            
            // Digit 5 and select both act as the shutter in live view and as confirm in review.
            case 32:
            case 262144:
                                
            // From live view, a still is captured and the canvas enters review. The preview is
            // then hidden by the visibility update after this switch.
            if (state != REVIEW) {
                cam.captureSnapshot();		                
                state = REVIEW;                  
                GameCore.softKeyMode = 11;
                break;
            }                
            
            // store the snapshot
            if (GameCore.photoSlot == 0) 
            {
                // With photoSlot 0, a nonzero photoCount takes a new slot from addPhoto, while no
                // photos writes slot 0. Any other slot is overwritten in place.
                if (GameCore.photoCount != 0) 
                { GameCore.photoSlot = GameCore.addPhoto(cam.snapshot); }
                else 
                { GameCore.setPhoto(cam.snapshot, GameCore.photoSlot); }	                            
            }
            else
            {
            	GameCore.setPhoto(cam.snapshot, GameCore.photoSlot);	
            }
            // closeCapture drops cam, so the visibility update below is skipped.
            closeCapture();		                
            break;
                
            // The right soft key cancels from live view, leaving photoSlot -1, or discards the
            // still during review.
            case 8192:
                
            if (state != REVIEW) {
                GameCore.photoSlot = -1; // cancel
                closeCapture();                
                break;
            }
            
            // drop the snapshot and go back to the live view
            state = ACTIVE;
            firstFrame = true;
            cam.snapshot = null;
            GameCore.softKeyMode = 15;
            this.setFullScreenMode(true);
            break;
        }
    	
		// The live video is shown outside review and hidden during it, so the thumbnail stays
		// visible.
		if (cam != null) {CameraCapture.setPreviewVisible(state != REVIEW);}
	        
	    repaint();
	    
    } catch (Exception e) {}   
}
                 
    /**
     * Order matters: the snapshot and camera are released first, then serviceRepaints paints
     * LOADING before the display switches to the game canvas.
     */
    private void closeCapture() {
    	
        cam.snapshot = null;
        
        cam.release();
        cam = null;
                                        
        state = LOADING;  
         
        this.repaint();
        this.serviceRepaints();         		
        GloftPANI.display.setCurrent(GloftPANI.game);
	    GameCore.setState(GameCore.PHOTO, 4);                        
    }
          
    /**
     * Reopens the camera only when cam is null, entering ACTIVE. Otherwise the state is kept and
     * only firstFrame is reset. A missing camera throws from CameraCapture's constructor, and from
     * here out of the MainCanvas constructor or showNotify.
     */
    private void startCapture() {  
    	    	
    	this.setFullScreenMode(true);

    	hidden = false;

    	if (state == ACTIVE) 
    	{
    		firstFrame = true;
    	}	            

    	if (state == REVIEW) 
    	{
    		firstFrame = true;
    	}	            

    	if (cam == null) 
    	{
    		state = ACTIVE;

    		firstFrame = true;              
    		cam = new CameraCapture(this);
    	}  

    	repaint();   
    }
       
    public final void showNotify () {
       
        // Waits 700 ms before restarting. The camera is recreated only if closeCapture had
        // released it; otherwise the existing one is kept.
        try { Thread.sleep(700); }
        catch (Exception e) {} 
                 
        if (hidden) { startCapture(); }            
        hidden = false; 
    }
    
    public final void hideNotify () { hidden = true; }
}
