/*
 * Displays a paged text document on a MIDP canvas layer and keeps at most one instance alive
 * through the static mThis. A static builder or a followed link replaces the current instance. It
 * then either builds the new one at once or runs it on the Executor, where run() reads the file
 * into one string, cuts it into Page objects that share a head element, and shows the layer. Key,
 * pointer and swipe input all go through evalKeyPressed, which turns pages, fires focused links
 * and refreshes the head's page buttons and index. Following a link into another file builds a new
 * instance that carries a return link back to the calling page.
 */
package fendelor.gui.doc;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import fendelor.apps.common.Application;
import fendelor.gui.CanvasLayer;
import fendelor.gui.GuiMaster;
import fendelor.gui.ProgressAnimation;
import fendelor.io.BufferedReader;
import fendelor.io.FileDB;
import fendelor.util.Executor;
import fendelor.util.Log;
import fendelor.util.StringHelper;
import fendelor.util.StringTokenizer;

public class MidpDocument extends CanvasLayer implements Runnable {

  public static final int          TXT_SIZE          = 1;
  /**
   * Holds the Page objects in reading order; mCurPage indexes into it, and close() sets it to
   * null.
   */
  private Vector                   mPages            = new Vector();
  private int                      mX, mY, mWidth, mHeight, mPointerX, mPointerY;
  private String                   mPath;
  private String                   mResourcesPath;
  private StringTokenizer          mTokenizer;
  private int                      mCurPage;
  private HeadElement              mHead;
  private LinkElement              mLink, mReturnLink;
  private boolean                  mNewScreenSize, mPointerPressed;
  private String                   mDocRoot;
  private int                      mSizeMode;
  /**
   * Vertical shift added to every drawing position and subtracted from pointer y; it is half the
   * screen height in size mode 2 and 0 otherwise.
   */
  private int                      mOffsetY          = 0;

  /** global instance of the MidpDocument - used to prevent creation of multiple instances. */
  protected static MidpDocument    mThis;

  
  /**
   * Opens the given file name in a non-threaded manner and removes old documents if necessary.
   * 
   * @param path
   *          the file name.
   * @param sizeMode
   *          the size mode of the document.
   * @throws Exception
   *           if the document cannot be loaded
   */
  public static MidpDocument buildDocument(String path, int sizeMode) throws Exception {
    // Removes the old layer first so that only one document is ever shown and referenced through
    // mThis.
    if (MidpDocument.mThis != null) {
      MidpDocument.mThis.remove();
    }
    MidpDocument.mThis = new MidpDocument(path, sizeMode);
    MidpDocument.mThis.build(null);
    return MidpDocument.mThis;
  }

  /**
   * Opens the given file name in a threaded manner and removes old documents if necessary.
   * 
   * @param path
   *          the file name.
   * @param sizeMode
   *          the size mode of the document.
   * @throws Exception
   *           if the document cannot be loaded
   */
  public static void buildAndShowDocumentAsync(String path, int sizeMode) throws Exception {
    if (MidpDocument.mThis != null) {
      MidpDocument.mThis.remove();
    }
    MidpDocument.mThis = new MidpDocument(path, sizeMode);
    if (MidpDocument.mThis.isAnimationRunning()) {
      MidpDocument.mThis.stopAnimation();
      MidpDocument.mThis.repaint();
    }
    // The progress animation is centred on the screen with a size of a third of its width, for
    // example 80 for a 240 pixel wide screen.
    int size = MidpDocument.mThis.getWidth() / 3;
    MidpDocument.mThis.setAnimation(new ProgressAnimation(MidpDocument.mThis.getWidth() / 2, MidpDocument.mThis
        .getHeight() / 2, size, false));
    // run() does the loading on the executor and shows the layer when it is done, so this method
    // returns before the document exists.
    Executor.exec(MidpDocument.mThis);
  }

  /**
   * This method loads another MidpDocument (follows a link) in a threaded way and removes old document if necessary.
   * 
   * @param link
   * @throws Exception
   */
  private void buildDocument(LinkElement link, LinkElement returnLink, int sizeMode) throws Exception {
    if (MidpDocument.mThis != null) {
      MidpDocument.mThis.remove();
    }
    MidpDocument.mThis = new MidpDocument(this.mDocRoot, link.getPath(), sizeMode);
    // mLink and mReturnLink are set before the executor starts, because run() reads them to pick
    // the target file, the landing page and the back link.
    MidpDocument.mThis.mLink = link;
    MidpDocument.mThis.mReturnLink = returnLink;
    if (MidpDocument.mThis.isAnimationRunning()) {
      MidpDocument.mThis.stopAnimation();
      MidpDocument.mThis.repaint();
    }
    int size = MidpDocument.mThis.getWidth() / 3;
    MidpDocument.mThis.setAnimation(new ProgressAnimation(MidpDocument.mThis.getWidth() / 2, MidpDocument.mThis
        .getHeight() / 2, size, false));
    Executor.exec(MidpDocument.mThis);
  }

  private MidpDocument(String path, int sizeMode) throws Exception {
    this(null, path, sizeMode);
  }

  private MidpDocument(String docRoot, String path, int sizeMode) throws Exception {
    updateSizeMode(sizeMode);
    if (path.startsWith("file:")) {
      int idx = path.lastIndexOf('/');
      if (docRoot == null) {
        this.mDocRoot = path.substring(0, idx + 1);
      } else {
        this.mDocRoot = docRoot;
      }
      this.mPath = path;
    } else if (path.startsWith("res:")) {
      if (path.startsWith("res://")) {
        path = "res:" + path.substring(5);
      }
      int idx = path.lastIndexOf('/');
      if (docRoot == null) {
        this.mDocRoot = path.substring(0, idx + 1);
      } else {
        this.mDocRoot = docRoot;
      }
      this.mPath = path;
    } else {
      if (docRoot == null) {
        // Bare names are resolved against the application's "touren" directory unless a root is
        // inherited from the linking document.
        this.mDocRoot = Application.getInstance().getDirectory("touren");
      } else {
        this.mDocRoot = docRoot;
      }
      this.mPath = this.mDocRoot + path;
    }
  }

  private void updateSizeMode(int sizeMode) {
    this.mSizeMode = sizeMode;
    if (this.mSizeMode == 2) {
      this.mOffsetY = getHeight() / 2;
    } else {
      this.mOffsetY = 0;
    }
  }

  public void initSize() {
    // Makes paint() clear the whole screen while the pages are rebuilt for the new dimensions.
    this.mNewScreenSize = true;
    stopAnimation();
    repaint();
    setAnimation(new ProgressAnimation(getWidth() / 2, getHeight() / 2, getWidth() / 3, false));
    updateSizeMode(mSizeMode);
    Executor.exec(mThis, 0, 0, false);
  }

  /**
   * The heart of MidpDocument - builds the document and shows it when done.
   */
  public void run() {
    // Resets the page list and the shared static page position so that a rebuild after a size
    // change starts from an empty state.
    mThis.mPages.removeAllElements();
    mThis.mCurPage = 0;
    Page.mLastNewPagePos = 0;
    int oldWidth = getWidth();
    int oldHeight = getHeight();
    try {
      // Load another MidpDocument:
      if (mThis.mLink != null) {
        this.build(mThis.mLink.getPath());
        int page = mThis.mLink.getPage();
        // A link page of -1 means the target is located by searching for its text mark instead.
        if (page == -1) {
          page = searchPage(mThis.mLink.getTxtMark());
        }
        if (page != -1) {
          this.mCurPage = page;
          // The head shows a 1-based page number, so index 2 is displayed as page 3.
          this.mHead.setPageIdx(page + 1, this.mPages.size());
        } else {
          page = 0;
        }
        // The return link is attached to the page the reader lands on, or to page 0 when no page
        // was found.
        if (mThis.mReturnLink != null && this.mPages.size() > page) {
          ((Page) this.mPages.elementAt(page)).setReturnLink(mThis.mReturnLink);
        }
        mThis.mLink = null;
      } else {
        this.build(null);
      }
      mThis.mLink = null;
      mThis.mReturnLink = null;
      if (oldWidth == getWidth() || oldHeight == getHeight()) {
        this.mNewScreenSize = false;
        GuiMaster.getDefaultDisplay().setCurrent(MidpDocument.mThis);
      }
      stopAnimation();
      repaint();
    } catch (Exception exc) {
      stopAnimation();
      // On failure the layer is hidden and the error is logged without a dialog, so a broken
      // document simply does not appear.
      MidpDocument.this.hide();
      Log.logErrorNoUi("Doc build Error!", exc);
    }
  }

  /**
   * Loads the document and splits it into pages.
   * 
   * @param path
   *          of the file to which refers a link or null if document should reloaded from the begining
   * @throws Exception
   *           if doc cannot be built
   */
  private void build(String path) throws Exception {
    if (path == null) {
      path = this.mPath;
    } else if (!(path.startsWith("file:") || path.startsWith("res:"))) {
      int offset = -1;
      // Finds the last "./" in a relative link; for example "../../img/a.txt" has it at index 4,
      // which leaves "img/a.txt" before the root is prefixed.
      for (int pos = path.indexOf("./"); pos != -1; pos = path.indexOf("./", pos + 2)) {
        offset = pos;
      }
      if (offset != -1) {
        // Unix relative path
        path = path.substring(offset + 2);
      }
      path = this.mDocRoot + path;
    }
    int idx = path.lastIndexOf('/');
    int pkIdx = path.indexOf(".pk");
    // A path containing ".pk" switches FileDB and Page into resource mode 2; otherwise mode 0 is
    // used.
    int resourceMode = (pkIdx != -1) ? 2 : 0;
    // Parsing happens only when the last slash comes after any ".pk" marker; a path with neither a
    // slash nor ".pk" loads nothing.
    if (idx > pkIdx) {
      // build MidpDocument...
      InputStream in = null;
      StringBuffer buffer = new StringBuffer(64);
      String line;
      String dir = null;

      try {
        if (path.startsWith("res:")) {
          in = getClass().getResourceAsStream(path.substring(4));
        } else {
          in = FileDB.getFile(path, null, resourceMode | 8);
        }
        BufferedReader br = new BufferedReader(in);
        Thread.sleep(16); // give other threads a chance to run
        int count = 0;
        // At most 1600 lines are appended; the line endings are dropped, so the whole document
        // becomes one string.
        int maxPagesToLoad = 100 * 16;
        while (((line = br.readLine()) != null) && (maxPagesToLoad > count++)) {
          buffer.append(line);
        }
      } catch (Exception exc) {
        throw exc;
      } finally {
        try {
          if (in != null) {
            in.close();
          }
        } catch (Exception exc) {
        }
      }
      this.mHead = null;
      dir = path.substring(0, idx + 1);
      // Delimiters are returned as tokens so that Page can recognise markup brackets, separators
      // and spaces.
      StringTokenizer tokenizer = new StringTokenizer(buffer.toString(), "><| \n\r", true);

      while (tokenizer.hasMoreTokens()) {
        // Each Page consumes tokens from where the previous one stopped and receives the previous
        // head, so head state carries from page to page.
        Page p = new Page(tokenizer, dir, resourceMode, mSizeMode, TXT_SIZE, this.mHead);
        Thread.sleep(10); // give other threads a chance to run
        if (p.isValid()) {
          this.mHead = p.getHead();
          this.mPages.addElement(p);
        } else {
          // The first invalid page ends the parse, and pages after it are ignored.
          break;
        }
      }
      int pages = this.mPages.size();
      if ((pages > 0) && (this.mHead != null)) {
        this.mHead.setPageIdx(1, pages);
        if (pages > 1) {
          // Page mode 1 enables only the next-page button, because the reader starts on the first
          // page.
          this.mHead.setPageMode(1);
        }
        Page p = (Page) this.mPages.elementAt(0);
        if (p != null && p.mPageSizeMode == 0) {
          // If the first page declares size mode 0, the half-screen offset is dropped even when
          // mode 2 was requested.
          updateSizeMode(0);
        }
        this.mX = 4;
        this.mY = 4;
        // The layer's frame takes the first page's dimensions and is inset 4 pixels from the
        // corner.
        this.mWidth = p.mWidth;
        this.mHeight = p.mHeight;
      }
    }
  }

  private void fireLinkEvent(Element l) {
    if (l == null) {
      return;
    }
    LinkElement link = null;
    if (l instanceof LinkElement) {
      // Only a focused link is followed; any other element or an unfocused link does nothing.
      if (l.hasFocus()) {
        link = (LinkElement) l;
      } else {
        return;
      }
    } else {
      return;
    }
    // A path that Document accepts as a command closes this document instead of navigating.
    if (Document.fireCommand(link.getPath())) {
      close();
      repaint();
      return;
    }
    try {
      Page p = (Page) this.mPages.elementAt(this.mCurPage);
      int page = link.getPage();
      LinkElement returnLink = null;
      // A link to another file, other than the page's own return link, gets a back link to this
      // file and page.
      if ((link.getPath() != null) && (p.getReturnLink() != link)) {
        // Set return link:
        returnLink = new LinkElement(this.mWidth / 2, this.mHeight, this.mHeight / 12, this.mPath, this.mCurPage);
      } else if (p.getReturnLink() == null) {
        // A jump within the document gets a back link with a null path to the current page, unless
        // one already exists.
        returnLink = new LinkElement(this.mWidth / 2, this.mHeight, this.mHeight / 12, null, this.mCurPage);
      } else {
        // Following the page's existing return link clears it, so the back button does not chain.
        p.setReturnLink(null); // Reset return link
      }
      if (link.getPath() != null) {
        close();
        buildDocument(link, returnLink, this.mSizeMode);
      } else {
        if (page == -1) {
          page = searchPage(link.getTxtMark());
        }
        if (page != -1) {
          this.mCurPage = page;
          this.mHead.setPageIdx(page + 1, this.mPages.size());
          if (returnLink != null) {
            ((Page) this.mPages.elementAt(page)).setReturnLink(returnLink);
          }
        }
      }
    } catch (Exception exc) {
      Log.logError("Link Error: " + link.getLink(), exc);
    }
  }

  private int searchPage(String txtMark) {
    if (txtMark == null) {
      return -1;
    }
    int word = 0;
    // Only the first four words of the mark are kept and searched for.
    String[] words = new String[4]; // Ignore all words from the 5th.
    int wordsCount = StringHelper.split(txtMark, ' ', words);
    int pos = -1;
    for (int p = 0; p < this.mPages.size(); p++) {
      Page pp = (Page) this.mPages.elementAt(p);
      for (int e = 0; e < pp.size(); e++) {
        Element pe = (Element) pp.elementAt(e);
        String txt = pe.toString();
        pos = txt.indexOf(words[word]);
        // A match may start anywhere in an element's text, but a continued match must find the
        // next word at the very start of the following element; any miss resets the word count.
        if ((pos == 0) || (pos > 0 && word == 0)) {
          word = word + 1;
          // Later words found further along in the same element extend the match, and the page is
          // returned once every word has been counted.
          for (int i = word; i <= wordsCount; i++) {
            int pp2 = txt.indexOf(words[i]);
            if (pp2 > pos) {
              pos = pp2;
              word++;
            }
          }
          if (word > wordsCount) {
            return p;
          }
        } else {
          word = 0;
        }
      }
    }
    return -1;
  }

  protected void paint(Graphics g) {
    g.setColor(0xffffff);
    if (this.mNewScreenSize) {
      // During a resize rebuild only a blank screen is drawn, because the pages are being
      // replaced.
      g.fillRect(0, 0, getWidth(), getHeight());
    } else {
      g.setColor(0xffffff);
      g.fillRect(this.mX, this.mY + mOffsetY, this.mWidth, this.mHeight);
      if (this.mPages != null && this.mPages.size() > this.mCurPage) {
        ((Page) this.mPages.elementAt(this.mCurPage)).draw(this.mX, this.mY + mOffsetY, g);
      }
      g.setColor(0xd0d0d0);
      g.drawRect(this.mX, this.mY + mOffsetY, this.mWidth, this.mHeight);
    }
  }

  public boolean pointerPressed(int x, int y) {
    mPointerPressed = true;
    mPointerX = x;
    mPointerY = y;
    return true;
  }

  public boolean pointerDragged(int x, int y) {
    // mPointerX is set to -1 once a swipe has turned a page, so one drag turns only one page.
    if (this.mPointerX != -1) {
      int dx = this.mPointerX - x;
      int dy = this.mPointerY - y;
      // Moving the pointer more than 32 pixels left or up turns to the next page, and moving it
      // right or down turns back; the codes 1 and 6 are the Canvas UP and DOWN game actions.
      if (dx > 32 || dy > 32) {
        this.mPointerX = -1;
        evalKeyPressed(6, false); // next page
      } else if (dx < -32 || dy < -32) {
        this.mPointerX = -1;
        evalKeyPressed(1, false); // previous page
      }
    }
    return true;
  }

  public boolean pointerReleased(int x, int y) {
    if (mPointerPressed) {
      mPointerPressed = false;
      // y is converted into document coordinates, and taps above the shifted document are not
      // handled.
      y = y - mOffsetY;
      if (y < 0) {
        return false;
      }
      // Check head buttons:
      if (this.mHead.containsButton(x, y, false)) {
        evalKeyPressed(1, true);
        return true;
      } else if (this.mHead.containsButton(x, y, true)) {
        evalKeyPressed(6, true);
        return true;
      } else if (this.mHead.containsFireButton(x, y)) {
        evalKeyPressed(8, false);
        return true;
      } else if (this.mHead.containsBackButton(x, y)) {
        close();
        repaint();
        return true;
      }

      if (this.mPointerX != -1) {
        int dx = this.mPointerX - x;
        // Adding mOffsetY back compares the release point with the raw press point in screen
        // coordinates.
        int dy = this.mPointerY - (y + mOffsetY);
        if (dx > 32 || dy > 32) {
          evalKeyPressed(6, false);
        } else if (dx < -32 || dy < -32) {
          evalKeyPressed(1, false);
        } else {
          // Check for links:
          if (this.mPages.size() > 0) {
            Page p = (Page) this.mPages.elementAt(this.mCurPage);
            for (int e = 0; e < p.size(); e++) {
              Object o = p.elementAt(e);
              if (o instanceof LinkElement) {
                LinkElement l = (LinkElement) o;
                if (l.mLink != null) {
                  int w = this.mWidth / 4; // txt link width
                  int h = l.mHeight;
                  // The link hit box spans a quarter of the document width to the right of the
                  // link and from one link height above it to two below; for example, with a width
                  // of 200, x must lie between mX and mX+50.
                  if ((x > l.mX) && x < (l.mX + w) && (y > l.mY - h) && (y < (l.mY + 2 * h))) {
                    p.setFocusElement(e);
                    fireLinkEvent(p.getFocusElement());
                    return true;
                  }
                }
              }
            }
            // If no link was hit directly, a tap within a quarter width and a twelfth height
            // around the focused link fires it.
            Element el = p.getFocusElement();
            if (el instanceof LinkElement) {
              LinkElement l = (LinkElement) el;
              int w = this.mWidth / 4; // txt link width
              int h = this.mHeight / 12; // link height
              if (x > (l.mX - w) && x < (l.mX + w) && y > (l.mY - h) && y < (l.mY + h)) {
                evalKeyPressed(8, false);
              }
            }
          }
        }
      }
      return true;
    } else {
      return false;
    }
  }

  private void close() {
    // Clears the singleton, so the next build always creates a fresh instance.
    MidpDocument.mThis.remove();
    MidpDocument.mThis.mPages = null;
    MidpDocument.mThis = null;
  }

  protected void keyPressed(int keyCode) {
    if ((keyCode == SOFT1) || (keyCode == SOFT2)) {
      close();
      repaint();
      if (keyCode == SOFT1) {
        // The left soft key also asks Document to show the overview after closing.
        Document.fireCommand("OVERVIEW");
      }
    } else {
      evalKeyPressed(this.getGameAction(keyCode), false);
    }
  }

  protected void evalKeyPressed(int action, boolean pointerEvent) {
    int pages = this.mPages.size();
    if (pages == 0) {
      return;
    }
    Page p = (Page) this.mPages.elementAt(this.mCurPage);
    if (!Application.isTouchSrceen()) {
      // On non-touch screens the page maps the game action first, for example to move focus
      // between links, but pointer events pass through unchanged.
      action = pointerEvent ? action : p.keyAction(action);
    }
    switch (action) {
      case 1: // UP: previous page
        if (this.mCurPage > 0) {
          this.mCurPage--;
        }
        break;
      case 6: // DOWN: next page
        if (this.mCurPage < pages - 1) {
          this.mCurPage++;
        }
        break;
      case 8: // FIRE
        // Firing a link may close this document and set mPages to null, which the check below
        // relies on to skip the head update.
        fireLinkEvent(p.getFocusElement());
        break;
      default:
    }
    // Update nav buttons
    if (mPages != null) {
      if (pages > 1) {
        int pageMode = 0;
        if (this.mCurPage < (pages - 1)) {
          // Page mode bit 1 marks that a next page exists and bit 2 that a previous one exists;
          // for example, the middle page of three gives 3.
          pageMode = 1;
        }
        if (this.mCurPage > 0) {
          pageMode = pageMode + 2;
        }
        this.mHead.setPageMode(pageMode);
      }
      this.mHead.setPageIdx(mCurPage + 1, pages);
      repaint();
    }
  }
}
