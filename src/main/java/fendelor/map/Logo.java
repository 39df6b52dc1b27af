/*
 * Shows a splash screen: a white panel with a centred image, an optional caption and a version
 * label picked by the license flag, or, once a scale animation is switched on, hands drawing to
 * the nested ScaleAnimation. That animation draws a grid or pattern background under a buffered
 * image scaled about the panel centre. Pointer events, passed on with an origin point, set the
 * scale from the squared distance to that origin. On release the scale snaps to the nearest value
 * in a table or to the table's first entry times two or four.
 */
package fendelor.map;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import onyx.microedition.lcdui.IGraphicsEx;

import fendelor.apps.common.Application;
import fendelor.apps.common.PhoneInfo;
import fendelor.gui.Animation;
import fendelor.gui.Component;
import fendelor.gui.GraphicsImage;
import fendelor.gui.GuiMaster;
import fendelor.util.Executor;
import fendelor.util.Icons;
import fendelor.util.ImageUtil;

public class Logo implements Component{
	private Image mImage;
	private String	mTxt;
	private String	mImageDefaultName;
	private String	mImageName;
	private boolean mLargeFont=true;
	private boolean mUseMapInfo;
	private Runnable mCallBack;
	public boolean	mHasAnimation;
	public ScaleAnimation mAnimation;
	public int			  mMapIdx;
	public float		  mPreScale=1;
	
	private boolean mEnabled;
	private int mHeight;
	private int mWidth;
	
	public Logo(String imageDefaultName,String txt,int maxWidth,int maxHeight){
		setLogo(null,txt);
		mImageDefaultName=imageDefaultName;
		mHeight=maxHeight;
		mWidth=maxWidth;
		if(PhoneInfo.getPhone().IsFlagSet(PhoneInfo.FLAG_USE_SCALED_ZOOM)){
			// The width and height are assigned above because the ScaleAnimation constructor reads
			// them; panels over 700 in either dimension get a null background, which makes the
			// animation paint a grid instead.
			mAnimation=mHeight<=700 && mWidth<=700?new ScaleAnimation(this,ImageUtil.defaultImagePattern(MapComponentAdapter.mWidth,MapComponentAdapter.mHeight)):new ScaleAnimation(this,null);
		}
	}
	
	public boolean hasScaleAnimation(){
		return mAnimation!=null;
	}
	
	public boolean useMapAnchor(){
		return false;
	}
	
	public void initAnimation(){
		// The buffer is created only when absent, so a later initSize leaves an existing buffer at
		// its old size.
		if(mAnimation!=null && mAnimation.mImg==null){
			mAnimation.mImg=GraphicsImage.createImage(mWidth, mHeight,false);
		}
	}
	
	public void setLogo(String imageName,String txt){
		// Clearing the cached image when the name changes lets setEnabled load the new icon; in
		// touch mode setEnabled only loads when the cache is empty.
		if(imageName==null || !imageName.equals(mImageName)){
			mImage=null;
		}
		mImageName=imageName;
		mTxt=txt;
		if(mTxt!=null){
			// The limit is the larger of 200 and the adapter height, e.g. height 150 gives 200, so
			// a caption 250 pixels wide falls back to the small font; with no caption the previous
			// choice is kept.
			int maxWidth=MapComponentAdapter.mHeight<200?200:MapComponentAdapter.mHeight;
			mLargeFont=maxWidth>GuiMaster.FONT_LARGE.stringWidth(mTxt);
		}
	}
	/**
	 * Keeps the callback for the end of the animation, or runs it after a delay if there is no animation
	 * @param callBack
	 */
	public void setCallback(Runnable callBack){
		if(mHasAnimation){
			mCallBack=callBack;
		}
		else{
			// Without an animation the callback is passed to Executor at once instead of being
			// stored for release.
			Executor.exec(callBack,0,700);
		}
	}
	public synchronized boolean draw(Graphics g) throws Exception {
		// Returns false when the animation drew the frame and true when the static logo was drawn.
		if(mHasAnimation && !mUseMapInfo && mAnimation!=null){
			mAnimation.draw(g);
			return false;
		}
		else{
			int xmid=mWidth/2,ymid=mHeight/2,txtPosY=ymid+16;
			Font old=g.getFont();
			g.setColor(0xffffff);
			g.fillRect(0, 0, mWidth, mHeight);
			if (mImage!=null){
				g.drawImage(mImage, xmid, ymid, Graphics.HCENTER | Graphics.VCENTER);
				// The caption starts 16 pixels below the image, e.g. panel height 320 and image
				// height 100 give 160 + 50 + 16 = 226.
				txtPosY=ymid+mImage.getHeight()/2+16;
			}
			
			if(mTxt!=null){
				if (mLargeFont)
					g.setFont(GuiMaster.FONT_LARGE);
				else
					g.setFont(GuiMaster.FONT_SMALL);
				g.setColor(0x64CA);
				g.drawString(mTxt, xmid, txtPosY, Graphics.HCENTER | Graphics.TOP);
			}                   
			// The version label always moves down by one bold line plus 4 pixels, even when no
			// caption was drawn.
			if (mLargeFont){
				g.setFont(GuiMaster.FONT_LARGE_BOLD);
				txtPosY +=GuiMaster.FONT_LARGE_BOLD.getHeight()+4;
			}
			else{
				g.setFont(GuiMaster.FONT_SMALL_BOLD);
				txtPosY+=GuiMaster.FONT_SMALL_BOLD.getHeight()+4;
			}

			if (Application.mHasCommercialLicenses){
				g.drawString("Voll Version",xmid,txtPosY,Graphics.HCENTER | Graphics.TOP);
			}
			else{
				g.drawString("Standard Version",xmid,txtPosY,Graphics.HCENTER | Graphics.TOP);
			}

			g.setFont(old);
			return true;
		}
	}

	public int keyAction(int keyCode, int arg1) {
		if(keyCode==8 ||arg1== MenuBarPane.SOFT1 || arg1== MenuBarPane.SOFT2 )
			return 0;
		return -1;
	}

	public String getTxt() {
		return "Logo";
	}

	public void update() {
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public synchronized void setEnabled(boolean enabled) {
		mEnabled=enabled;
		// Without touch the image follows the enabled state, using the fixed l_MAP.png as default;
		// with touch it is loaded once from mImageDefaultName and kept when disabled.
		if(!GuiMaster.TOUCH_SUPPORT){
			if (enabled){
				if (mImageName==null){// use default image
					mImage=Icons.getIcon("l_MAP.png",true);
				}
				else{
					mImage=Icons.getIcon(mImageName,false);
				}
			}
			else{
				mImage=null;
			}	
		}
		else if(GuiMaster.TOUCH_SUPPORT && mImage==null){
			if (mImageName==null){// use default image
				mImage=Icons.getIcon(mImageDefaultName,false);
			}
			else{
				mImage=Icons.getIcon(mImageName,false);
			}
		}
	}

	public String toString(){
		return "Logo";
	}

	/**
	 * A map info should be drawn
	 * @param use
	 */
	public void setMapInfo(boolean use) {
		this.mUseMapInfo=use;
	}
	/**
	 * Switches the scale animation on or off
	 * @param enable
	 */
	public void setEnabledAnimation(boolean enable){
		if(mAnimation!=null){
			mAnimation.mBgImage=null;
		}
		mHasAnimation=enable;
	}
	/**
	 *  Starts a scaling animation from one scale to another
	 * @param srcImg
	 * @param s1
	 * @param s2	
	 */
	public synchronized void setAnimation(Image srcImg,float s1,float s2){
		// Without a ScaleAnimation these calls change nothing, so draw keeps the static logo.
		if(mAnimation!=null){
			mHasAnimation=true;
			mUseMapInfo=false;
			mAnimation.init(srcImg, s1, s2);
			GuiMaster.getInstance().mLayerCanvas.setAnimation(mAnimation);
		}
	}
	/**
	 *  Starts a scaling animation that snaps to the given scales
	 * @param srcImg
	 * @param scales
	 */
	public synchronized void setAnimation(Image srcImg,float []scales){
		if(mAnimation!=null){
			mHasAnimation=true;
			mUseMapInfo=false;
			mAnimation.init(srcImg,scales);
			GuiMaster.getInstance().mLayerCanvas.setAnimation(mAnimation);
		}
	}
	public void initSize(int width,int height){
		mHeight=height;
		mWidth=width;
	}
	public boolean pointerPressed(int aX, int aY) {
		return false;
	}
	public boolean pointerReleased(int aX, int aY) {
		return false;
	}
	public boolean pointerDragged(int aX, int aY) {
		return false;
	}
	
	public final void pointerPressed(int aX, int aY,int xOrigin,int yOrigin) {
		if(mAnimation!=null){
		    mAnimation.pointerPressed(aX,aY,xOrigin,yOrigin);
		}
	}
	public final void pointerReleased(int aX, int aY,int xOrigin,int yOrigin) {
		if(mAnimation!=null){
			mAnimation.pointerReleased(aX,aY,xOrigin,yOrigin);
		}
	}
	
	public final void pointerDragged(int aX, int aY,int xOrigin,int yOrigin) {
		if(mAnimation!=null){
			 mAnimation.pointerDragged(aX, aY,xOrigin,yOrigin);
		}
	}
	
	 /**
	  * Drives the zoom preview: draw paints a frame and, in the two-scale mode, advances the scale
	  * by one step.
	  */
	 public static class ScaleAnimation extends Animation{
		private Image mImgBg;
		private float[]mScales;
		private float mStep;
		private float mScale;
		private float mScaleTo;
		private static final int STEPS = 5;
		private boolean mUp;
		private int mCount;
		private boolean mPointerPressed;
		private Logo   mLogo;
		public  Image mImg;
		
		public ScaleAnimation(Logo logo, Image bgImage) {
			super(0, 0, logo.mWidth, logo.mHeight, 70, STEPS, 1,true);
			mImgBg=bgImage;
			mLogo=logo;
		}
		
	
		/**
		 * Starts a continuous animation that snaps to the given scales
		 * @param srcImg
		 * @param scales
		 */
		public void init(Image srcImg,float[] scales) {
			// Passes 3 as the second argument, the value draw compares mDurationMode against
			// before stepping, so in this mode only pointer events change the scale.
			setDuration(10000,3);
			mImg=srcImg;
			mCount=0;
			mScale=mScaleTo=mLogo.mPreScale;
			mScales=scales;
		}
		
		public void init(Image srcImg,float s1, float s2) {
			setDuration(STEPS,1);
			if(srcImg!=null){
				mImg=srcImg;
			}
			mScale=s1;
			mScaleTo=s2;
			mUp=(s2>s1);
			// The distance is split into STEPS equal parts, e.g. 1 to 2 gives a step of 0.2
			// reached after five frames.
			mStep=mUp?(s2-s1)/(STEPS*1f):(s1-s2)/(STEPS*1f);
			mCount=0;
		}

		public Graphics initBgImage() {
			return null;
		}
		
		public Image getBgImage() {
			return mImg;
		}

		public void draw(Graphics g) throws Exception {
			if(mImgBg==null){
				g.setColor(0xFFDDDDDD);
				g.fillRect(0, 0, mLogo.mWidth, mLogo.mHeight);
				g.setColor(0xFFB0B0B0);
				// Cell size is the larger dimension over 25, e.g. 480 by 320 gives 19-pixel cells;
				// lines stop half a cell before the far edge.
				int xlen=mLogo.mHeight>mLogo.mWidth?mLogo.mHeight/25:mLogo.mWidth/25;
				for(int c=0;c<mLogo.mHeight-xlen/2;c+=xlen){
					g.drawLine(0,c,mLogo.mWidth,c);
				}
				for(int c=0;c<mLogo.mWidth-xlen/2;c+=xlen){
					g.drawLine(c,0,c,mLogo.mHeight);
				}
			}
			else{
				g.drawImage(mImgBg, 0, 0,Graphics.TOP | Graphics.LEFT);
			}
			
			// mCount is reset by each init, so the scale moves at most STEPS times after it.
			if(3!=mDurationMode &&  mCount++<STEPS){
				mScale= mUp?mScale+mStep:mScale-mStep;
			}
			if (mImg!=null && mScale!=0){
				final int newWidth= (int)(mLogo.mWidth*mScale);
				final int newHeight=(int)(mLogo.mHeight*mScale);
				// Display and scale the image from the buffer if appropriate
				int xp=(mLogo.mWidth -newWidth)/2;
				// Centres the scaled image, e.g. width 240 at scale 0.5 gives 120 wide starting at
				// x 60.
				int yp=(mLogo.mHeight-newHeight)/2;
				drawBitmap(g,mImg,xp,yp,newWidth+xp,newHeight+yp);
			}
		}
		
		public void drawBitmap(Graphics g, Image image, int x, int y, int width, int height){
			// Graphics that are not an IGraphicsEx draw no image.
			if(g instanceof IGraphicsEx){
				((IGraphicsEx)g).drawImageScaled(image,x,y,width,height);
			}
		}
		
		public Runnable release (){
			mRepaintCounter=0;
			mAlive=false;
			mLogo.mEnabled=false;
			// Returns the stored callback for the caller to run after the logo has been disabled.
			return mLogo.mCallBack; 	
		}
		
		public final void pointerPressed(int x,int y,int xOrigin,int yOrigin) {
			mPointerPressed=true;
			int xd=(x-xOrigin);
			int yd=(y-yOrigin);
			// mScaleTo holds the squared press distance from the origin until release, serving as
			// the drag's reference length.
			mScaleTo=xd*xd+yd*yd;
			mScale=mLogo.mPreScale; 
			mUp=false;
		}
	
		public final void pointerDragged(int x,int y,int xOrigin,int yOrigin) {
			int xd=(x-xOrigin);
			int yd=(y-yOrigin);
			// With press distance 10 and drag distance 20 the scale is 0.3 + 0.7 * 400 / 100 = 3.1
			// times mPreScale; dragging back to the press distance gives 1.0, and towards the
			// origin it nears 0.3.
			mScale=0.3f+0.7f*(float)(xd*xd+yd*yd)/mScaleTo;
			mScale*=mLogo.mPreScale;
			run();
		}
		
		/**
		 * get the best matching scalevalue
		 */
		public final void pointerReleased(int x,int y,int xOrigin,int yOrigin) {
			if(mPointerPressed){
				float diff=1000;
				// Requires the scales table from init and an mMapIdx that indexes it.
				float actualScale=mScale*mScales[mLogo.mMapIdx];
				int  nb=0;
				for (int i = 0; i < mScales.length; i++) {//search for closest mapscale
					float diff2=Math.abs(mScales[i]-mScale);
					if(diff2<diff){
						diff=diff2;
						nb=i;
					}
				}
				mScaleTo=mScales[nb];
				float diff2=Math.abs(mScales[0]*2f-mScale);
				if(diff2<diff){//new dif
					diff=diff2;
					// With a strict comparison a multiple equal to a table entry never replaces
					// it; e.g. table {0.5, 1, 3} and scale 1.9 pick 1 from the table, then 0.5 * 4
					// = 2 wins with a difference of 0.1.
					mScaleTo=mScales[0]*2f;
				}
				diff2=Math.abs(mScales[0]*4f-mScale);
				if(diff2<diff){//new dif
					diff=diff2;
					mScaleTo=mScales[0]*4f;
				}
				diff=1000;
				for (int i = 0; i < mScales.length; i++) {
					diff2=Math.abs(mScales[i]-actualScale);
					if(diff2<diff){
						diff=diff2;
						nb=i;
					}
				}
				diff2=Math.abs(mScales[0]*2f-actualScale);//zoomlevel*2
				if(diff2<diff){//new dif
					diff=diff2;
					// The second search works on the scale relative to the current map, storing a
					// table index or -2 or -4 for the doubled or quadrupled first entry.
					nb=-2;
				}
				diff2=Math.abs(mScales[0]*4f-actualScale);//zoomlevel*4
				if(diff2<diff){//new dif
					diff=diff2;
					nb=-4;
				}
				mLogo.mMapIdx=nb;
				// Passing null keeps the current image while animating from the released scale to
				// the snapped target in STEPS frames.
				init(null,mScale, mScaleTo);
				run();
			}
			mPointerPressed=false;
		}
	}
}
