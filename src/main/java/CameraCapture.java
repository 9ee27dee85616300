/*
 * Shows a live camera preview over a canvas and turns a still into a small thumbnail. The
 * constructor starts a capture player that draws direct video onto the canvas. captureSnapshot
 * grabs a full still, decodes it and samples it down to thumbW by thumbH pixels through
 * PixelBuffer.pixels. release stops and closes the player. Static flags tell callers whether the
 * last snapshot or close failed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class CameraCapture implements PlayerListener {

    /* ########################################################################## */
    /* ###                              VARS / OBJS                           ### */
    /* ########################################################################## */
 
    private static int   thumbW =  48,    thumbH =  64; 
    /**
     * The still is expected to be this size. Sampling takes every srcW/thumbW = 10th column and
     * every srcH/thumbH = 10th row, so a smaller still makes getRGB throw and takes the failure
     * path.
     */
    private static int    srcW  = 480,     srcH  = 640;
    /**
     * Rows kept when a failed capture is cropped. MainCanvas keeps its own copies of these sizes
     * for framing, so change both together.
     */
    private static int   snapH  =  44;
    
    private Canvas canvas = null;
    private Player player = null;

    private        static VideoControl videoControl = null;
    private     byte[ ] ss_data = null;
    public       Image snapshot = null;
    
    public static boolean snapshot_failed = false;
    private static boolean    ss_argb_ok  = false;
    /**
     * Static and reset only by release, so a failed close also blocks the fallback image for later
     * instances.
     */
    private static boolean   close_failed = false;
    
    /* ########################################################################## */
    /* ###                                CONST.                              ### */
    /* ########################################################################## */
 
    public     CameraCapture (Canvas canvas) {

        this.canvas  = canvas;
            
        try {              
         
            this.player = Manager.createPlayer("capture://video");  
            this.player.addPlayerListener(this);
            this.player.realize();
         
            // check for available cam
            if ((videoControl = (VideoControl)this.player.getControl("VideoControl")) != null) {
          
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this.canvas);
                videoControl.setDisplayFullScreen(true); 
                videoControl.setVisible(true);  
            }
        
            this.player.prefetch();
            this.player.start();

            // set the canvas as the current displayable again
            Display.getDisplay(GloftPANI.instance).setCurrent(null);
            Display.getDisplay(GloftPANI.instance).setCurrent(this.canvas);                
        }
        catch (Exception e) { 

            e.printStackTrace();
            // A player created before the failure is closed, so the camera is free for the next
            // try. Any setup failure comes out as an unchecked exception, which propagates to
            // whoever constructed this object.
            if (this.player != null) { this.player.close(); }
            throw new RuntimeException(); // no cam
        }       
    }

    /* ########################################################################## */
    /* ###                               S - V I Z                            ### */
    /* ########################################################################## */
  
    public final void playerUpdate (Player player, String event, Object evtData) {
        
        switch (player.getState()) {
            
            case Player.STARTED:
            this.canvas.repaint(); 
            break;
        }
    }
          
    public static void setPreviewVisible (boolean set) {

        if (videoControl != null) { videoControl.setVisible(set); }
    }

    public final void captureSnapshot () {
            
        try {
            
        	snapshot_failed = false;
           	 ss_argb_ok = false;  
               
        	// Null asks for the device's default encoding, and the bytes are then decoded into a
        	// full-size Image.
        	this.ss_data  = videoControl.getSnapshot(null);
            this.snapshot = Image.createImage(ss_data, 0, ss_data.length);  

        	int px_count = 0,
                strip = -1, old_strip = -1, y_mod_H = 0; 
                
            // Holds one band of thumbH full-width rows, 480*64 ints.
            int strip_argb[] = new int[srcW * thumbH];
        	
            // scale the height first by picking rows, then the width by picking columns
            for (int y=0; y<srcH; y+=srcH/thumbH) {
                                            
                // Bands are 64 rows tall and rows are taken every 10, so each band is read once
                // and reused for the six or seven sampled rows inside it. Ten getRGB calls cover
                // all 640 rows.
                if ((strip = y/thumbH) != old_strip) {  
					
                    old_strip = strip;
                    
                    // read actual strip
                    this.snapshot.getRGB(strip_argb, 0, srcW, 0, strip*thumbH, srcW, thumbH);    
                     
                   	ss_argb_ok = true;
                }
                        
            	// Offset of the sampled row inside the band. For example, y = 130 lies in band 2
            	// (rows 128..191) at row 2, so the offset is 960.
            	y_mod_H = y%thumbH * srcW;
                        
                for (int x=0; x<srcW; x+=srcW/thumbW) {
                    
                    // Samples fill the buffer row by row: 64 rows times 48 columns gives 3072
                    // pixels, at index row*48 + column.
                    PixelBuffer.pixels[px_count++] = strip_argb[x + y_mod_H]; }
          	}
            
            this.snapshot = Image.createRGBImage(PixelBuffer.pixels, thumbW, thumbH, true);
        }
        catch (Exception e) 
        {            	
        	snapshot_failed = true; // set a flag to adapt on-the-fly photo_editor behaviour 
        	
        	// fall back to the pixels sampled so far, cropped to snapH rows
        	if (ss_argb_ok && !close_failed) 
        	{                		
        		this.snapshot = Image.createRGBImage  (PixelBuffer.pixels, thumbW, thumbH, true); 
                // Only the top snapH rows of the thumbnail are kept, and MainCanvas frames the
                // image at that height when snapshot_failed is set.
                this.snapshot = Image.createImage(this.snapshot, 0, 0, thumbW, snapH, 0);               
        	}

            e.printStackTrace();
        }   
    }

    public final void release  () {

        try {
        	
        	close_failed = false;
        	
            this.player.stop(); 
            this.player.close();
            this.player = null;
             this.ss_data = null; 
                          
            if (this.snapshot != null) { this.snapshot = null; }
                              
            videoControl = null;
        }
        catch (Exception e) { 

        	// If stop or close throws, close_failed stays true and the video control is still
        	// dropped, but the player reference is kept.
        	close_failed = true;
            if (videoControl != null) { videoControl = null; }
            e.printStackTrace();
        }
    }
}
