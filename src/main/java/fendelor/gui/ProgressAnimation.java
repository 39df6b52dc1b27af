package fendelor.gui;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;

import fendelor.io.HttpConnectionEx;

/**
  * A progress animation.
  **/
public class ProgressAnimation extends Animation
{

    static final String CANCEL = "Abbrechen";
    /**
     * Evaluated once at class load, so GuiMaster.FONT_MEDIUM must already exist by then.
     */
    static final int mTxtW = GuiMaster.FONT_MEDIUM.stringWidth(CANCEL) + 6;

    boolean mInc;
    boolean mCanceled;
    boolean mCancelable;
    int mP;
    int mTxtY;
    String mTxt;

    /**
     * Fixed when the instance is created. Later background changes of the layer canvas are not
     * seen.
     */
    private boolean mNeedBg = !GuiMaster.getInstance().mLayerCanvas.hasBg();

    /**
     * create a progress animation.
     * @param x_center X-position.
     * @param y_center Y-position.
     * @param width Width of the animation.
     * @param cancelable Cancelable or not
     */
    public ProgressAnimation(int x_center, int y_center, int width,
                             boolean cancelable)
    {
        // widen the box so the cancel text fits
        this(x_center, y_center, width - 24 > mTxtW ? width : mTxtW + 24,
             !cancelable ? width/4 : width/2);
        // Height comes from the requested width, not the widened one. Example: width 100 with
        // mTxtW 80 gives a box of 104 by 50 when cancelable, 104 by 25 otherwise.
        mCancelable = cancelable;
        int font_h = GuiMaster.FONT_MEDIUM.getHeight();
        // Cancelable boxes centre text in the upper half. Example: height 50 and font 16 gives 4,
        // and the non-cancelable formula would give 17.
        mTxtY = mCancelable ? (mHeight/2-font_h)/2 : (mHeight-font_h)/2;
    }

    /**
     * create a progress animation.
     * @param x_center X-position.
     * @param y_center Y-position.
     * @param width Width of the animation.
     * @param height Height of the animation.
     */
    private ProgressAnimation(int x_center, int y_center, int width,
                             int height)
    {
        // The vertical offset width/8 equals half the height only for the non-cancelable height of
        // width/4.
        super(x_center - width/2, y_center - width/8,
              width, height, 100, 1000000, 1, true);

        mAlive = true;
    }

    protected boolean needBg(Graphics g)
    {
        return mNeedBg;
    }

    /**
     * set a string to be displayed in the animation.
     * @param text String to be displayed.
     */
    public void setText(String text)
    {
        mTxt = text;
    }

    public void draw(Graphics g) throws Exception
    {
        if(mNeedBg)
          super.draw(g);

        if(GuiMaster.ALPHA_SUPPORT)
            GraphicsEx.setAlphaColor(g, 0xa0d0d0d0);
        else
            g.setColor(0xd0d0d0);
        g.fillRoundRect(mX, mY, mWidth, mHeight, 7, 7);
        if(GuiMaster.ALPHA_SUPPORT)
            GraphicsEx.setAlphaColor(g, 0xa0ffffff);
        else
            g.setColor(0xffffff);
        g.fillRoundRect(mX+2, mY+2, mWidth-4, mHeight-4, 7, 7);

        // off is the height of the moving track and the side of the block. When cancelable, the
        // lower half holds the cancel button.
        int off = mCancelable ? mHeight/2 : mHeight;

        // The block bounces between 0 and mWidth-off, moving 6px per frame.
        if(mP >= mWidth - off)
        {
            mInc = false;
        }
        else if(mP <= 0)
        {
            mInc = true;
        }

        g.setFont(GuiMaster.FONT_MEDIUM);

        mP = mInc ? mP + 6 : mP - 6;

        if (mCancelable)
        {
            g.setColor(0xd0d0d0);
            // The button narrows to mTxtW when the box is more than 1px wider than that. Example:
            // mWidth 104, mTxtW 80 gives an inset of 12 and a width of 80.
            g.fillRoundRect(mX + (mWidth - mTxtW > 1 ? mWidth - mTxtW : 0)/2,
                            mY + off, mWidth - (mWidth - mTxtW > 1 ? mWidth - mTxtW : 0),
                            off - 4,
                            7, 7);

            GraphicsEx.setPenSize(g, 2);
            g.setColor(0xe0e0e0);
            g.drawRoundRect(mX + (mWidth - mTxtW > 1 ? mWidth - mTxtW : 0)/2,
                            mY + off, mWidth - (mWidth - mTxtW > 1 ? mWidth - mTxtW : 0),
                            off - 4,
                            7,7);
                // Restores the default pen so later outlines are not drawn 2px wide.
                GraphicsEx.setPenSize(g, 1);

            g.setColor(0x0686ff);
            g.drawString(CANCEL, mX + mWidth/2, mY + off + mTxtY - 1, Graphics.HCENTER | Graphics.TOP);

            g.fillRect(mX + mP + 2, mY + 2, off - 4, off - 4);

        }
        else
        {
            g.setColor(0x0686ff);
            g.fillRect(mX + mP + 2, mY + 2, mHeight - 4, mHeight - 4);
        }
        if(mTxt != null)
        {
            g.setColor(0x808080);
            g.drawString(mTxt, mX+mWidth/2, mY + mTxtY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * return the status of the animation.
     * @return If the the animation is canceled, true is returned. Otherwise, false.
     */
    public boolean isCanceled()
    {
        return mCanceled;
    }

    /**
     * action for the key.
     * Key code 8 cancels the progress.
     * @param keyCode The key code.
     */
    protected boolean keyCodePressed(int keyCode)
    {
        switch(keyCode)
        {
            case 8:

                // Cancel also sets the global HttpConnectionEx break flag and stops the animation
                // via GuiMaster.
                mCanceled = true;
                HttpConnectionEx.mBreak = true;

                GuiMaster.soundInfo(AlertType.INFO, false);
                GuiMaster.startProgressAnimation(false);

                return true;

            default:
                return false;
        }
    }
}
