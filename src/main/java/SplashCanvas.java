/*
 * Splash screen singleton paced by its own thread. run raises progress by one about every 50 ms
 * and forces a repaint until it reaches 81. paint picks the stage from that count: logo one, logo
 * two, then the third logo with a filling bar. After that, paint switches the display to
 * PuzzleCanvas.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable{

	private static SplashCanvas instance;
	private Font font;
	private Thread loaderThread;
	private int progress;
	private Image netImage;
	private Image spImage;
	private Image cpImage;
	
	public static synchronized SplashCanvas getInstance(){
		if(instance == null) instance = new SplashCanvas();
		return instance;
	}
	
	private SplashCanvas() {
		super();
		this.setFullScreenMode(true);
		
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		loaderThread = new Thread(this);
		loaderThread.start();
		try {
			netImage = Image.createImage("/net.png");
			spImage = Image.createImage("/sp.png");
			cpImage = Image.createImage("/cp.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Shows the logos in turn, then a progress bar, then switches to the game screen
	public void paint(Graphics g) {
		g.setFont(font);
		fillBackground(g);
		
		if(progress < 40){
			g.setColor(255,0,0);
			g.drawImage(netImage, (getWidth() - netImage.getWidth())/2, (getHeight() - netImage.getHeight())/2, 0 );
		}else
		if(progress < 60){
			g.setColor(255,0,0);
			g.drawImage(spImage, (getWidth() - spImage.getWidth())/2, (getHeight() - spImage.getHeight())/2, 0 );
		}else if(progress < 81){
			g.drawImage(cpImage, (getWidth() - cpImage.getWidth())/2, (getHeight() - cpImage.getHeight())/2, 0 );
			g.setColor(0, 255, 0);
			g.drawRect((getWidth() - cpImage.getWidth())/2, (getHeight() - cpImage.getHeight())/2 + cpImage.getHeight() + 10, cpImage.getWidth(), 8);
			g.setColor(255, 0, 0);
			// The bar grows with progress: (w - 2) * (progress - 60) / 20. So 60 gives an empty
			// bar, 70 gives half of w - 2, and 80 gives the full inner width.
			g.fillRect((getWidth() - cpImage.getWidth())/2 + 1, (getHeight() - cpImage.getHeight())/2 + cpImage.getHeight() + 11, (cpImage.getWidth() - 2)*(progress - 60)/20, 6);
		}else{
			// The images are dropped before the switch so their memory can be reclaimed once the
			// game screen takes over.
			netImage = null;
			spImage = null;
			cpImage = null;
			System.gc();
			MainGame.display.setCurrent(PuzzleCanvas.getInstance());
		}
	}
	private void fillBackground(Graphics g){
		g.setColor(255, 255, 255);
		g.fillRect(0,0, getWidth(), getHeight());
	}
	
	public void run(){
		while(progress < 81){
			long time = System.currentTimeMillis();
			progress++;
			// The step itself takes almost no time, so each pass sleeps a full 50 ms. About 81
			// passes make roughly four seconds.
			if(System.currentTimeMillis() - time < 50) try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			repaint();
			serviceRepaints();
		}
	}
	
	public void keyPressed(int keyCode){
		// A key press skips both first logos by jumping straight to the bar stage. From 60 onward
		// it changes nothing.
		if(progress < 60) progress = 60;
	}
	
}
