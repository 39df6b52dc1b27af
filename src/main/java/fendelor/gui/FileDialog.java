/*
 * Browses the device file system through the JSR-75 FileConnection API in an LCDUI List and hands
 * the chosen file to the abstract onFileSelected. show(true) builds a fresh list, adds the
 * commands allowed by the mode bit mask, and loads mCurrentPath with loadDirSync inside a UITask
 * before making the list current. Delete, create directory, rename and paste run the same way and
 * reload by calling show(true) again. Each list entry carries a FileContext saying whether it is
 * the parent link, a directory or a file, and commandAction and selectItem decide what to do from
 * it.
 */
package fendelor.gui;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import fendelor.io.FileIo;
import fendelor.util.Executor;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.StringHelper;
import fendelor.util.ThreadLight;
import fendelor.util.UITask;
import fendelor.util.WmException;

public abstract class FileDialog implements CommandListener {

  private static final Command mBackCommand = GuiMaster.BACK_CMD;
  private static final Command mSelCommand = new Command("Auswahl", Command.OK, 2);

  private static final Command CMD_DELETE      = new Command("Löschen",     Command.ITEM, 10);
  private static final Command CMD_CREATE_DIR  = new Command("Erzeuge",     Command.ITEM, 11);
  private static final Command CMD_RENAME      = new Command("Umbenennen",  Command.ITEM, 12);
  private static final Command CMD_COPY        = new Command("Kopieren",    Command.ITEM, 13);
  private static final Command CMD_CUT         = new Command("Ausschneiden",Command.ITEM, 14);
  private static final Command CMD_PASTE       = new Command("Einfügen",    Command.ITEM, 15);

  public  static final int MODE_CHANGE_DIRECTORY   = 1;
  public  static final int MODE_DELETE             = 2;
  public  static final int MODE_CLIPBOARD          = 4;
  public  static final int MODE_CREATE_DIR         = 8;
  public  static final int MODE_RENAME             = 16;

  /**
   * 31 is the sum of all five mode bits (1+2+4+8+16), so every command and directory navigation is
   * enabled.
   */
  public  static final int MODE_DEFAULT            = 31;

  private String           mTitel = null;
  private ListWithContext  mList = null;
  String                   mCurrentPath = null;
  private boolean          mLoadAsync = true;
  private ThreadLight      mThread = null;
  private boolean          mStopLoad = false;
  private int              mMode = 0x0;
  private String[]         mExtentions = null;
  private String           mResult = null;
  /**
   * Self reference used inside the anonymous listeners and tasks, where this would denote the
   * inner object.
   */
  FileDialog               mThis = this;
  /**
   * File picked by copy or cut. It survives reloads, and show adds the paste command only while it
   * is non-null. When mClipboardCut is true, paste deletes the source afterwards.
   */
  private FileContext      mClipboard = null;
  private boolean          mClipboardCut = false;

  public String getResult() {
    return mResult;
  }

  public FileDialog(String titel,
                    String currentPath) {
    this(titel, currentPath, MODE_DEFAULT, null);
  }

  public FileDialog(String titel,
                    String currentPath,
                    int mode,
                    String[] extentions) {
    mTitel = titel;
    // currentPath must not be null. Directory paths are kept with a trailing slash so that a child
    // name can be appended directly, as in loadDirSync and create directory.
    if (!currentPath.endsWith("/")) currentPath += "/";
    mCurrentPath = currentPath;
    mMode = mode;
    mExtentions = extentions;
  }

  /**
   * A null extension array accepts every file. Otherwise the lower-cased name must end with one of
   * the entries, so the entries themselves must be lower case to match.
   */
  private boolean doesFileMatch(String f) {
    if (mExtentions == null) return true;
    for (int i = 0; i < mExtentions.length; i++) {
      String ext = mExtentions[i];
      if (f.toLowerCase().endsWith(ext)) return true;
    } // for-i

    return false;
  } // doesFileMatch

  /**
   * show(true) rebuilds and reloads the list from scratch. show(false) only makes the existing
   * list current again without reloading; the cancel branches of the value dialogs use it.
   */
  final void show(boolean show) {
    if (show) {
      if (mTitel == null) mTitel = "Explorer";
      mList = new ListWithContext(mTitel, List.IMPLICIT);
      mList.addCommand(mBackCommand);

      if ((mMode & MODE_DELETE) != 0) mList.addCommand(CMD_DELETE);
      if ((mMode & MODE_RENAME) != 0) mList.addCommand(CMD_RENAME);
      if ((mMode & MODE_CREATE_DIR) != 0) mList.addCommand(CMD_CREATE_DIR);

      if ((mMode & MODE_CLIPBOARD) != 0) {
        mList.addCommand(CMD_COPY);
        mList.addCommand(CMD_CUT);
        if (mClipboard != null) mList.addCommand(CMD_PASTE);
      }

      mList.setSelectCommand(mSelCommand);
      mList.setCommandListener(this);

      // The directory is read in the task's init. In show the list is made current only when no
      // error was recorded; otherwise the error is logged and the list is not shown.
      Executor.exec(new UITask() {
        public void init() throws Exception {
          loadDirSync();
        }
        public void show() {
          if (mErr == null) {
            GuiMaster.getDefaultDisplay().setCurrent(mList);
          } else Log.logError("File Error", mErr);
        }
      });
    } else {
      if (mList != null) GuiMaster.getDefaultDisplay().setCurrent(mList);
    }
  } // show()

  public void showDisplayable() {
    show(true);
  }

  public void commandAction(Command cmd, final Displayable d) {
    // The selection is read before any branch runs. If the selected entry carries no FileContext,
    // nothing beyond the back handling happens.
    int nSelectedIndex = mList.getSelectedIndex();
    if (cmd == mBackCommand) hide();
    Object o = mList.getContext(nSelectedIndex);
    if (!(o instanceof FileContext)) return;
    final FileContext fc = (FileContext)o;
    if (cmd == mSelCommand) {
      selectItem(fc);
    } else if (cmd == CMD_DELETE) {
      // Only directories and files can be deleted, not the parent link. After confirmation the
      // delete runs in a UITask and the list reloads; answering no just reloads.
      if (fc.mType == FileContext.DIRECTORY || fc.mType == FileContext.FILE) {
        String msg = StringHelper.replaceVariables("Willst du \"@\" wirklich löschen?", new String[] { fc.mFileNameNoPath });
        AlertBox.showYesNo("Frage", msg, new CommandListener() {
          public void commandAction(Command cmd, Displayable d) {
            if (cmd == AlertBox.YES) {
              Executor.exec(new UITask() {
                public void init() throws Exception {
                  FileIo.delete(fc.mFileName);
                }
                public void show() {
                  if (mErr == null) {
                    mThis.show(true);
                  } else Log.logError("0034 Delete file failed!", mErr);
                }
              });
            } else mThis.show(true);
          }
        });
      }
    } else if (cmd == CMD_CREATE_DIR) {
      final MyGetValueDialog dialog = new MyGetValueDialog("Erzuge Directory", "Name", "") {
        public void commandAction(Command cmd, Displayable d) {
          final MyGetValueDialog dialog = (MyGetValueDialog)d;
          if (cmd == GuiMaster.BACK_CMD) { // Abbruch
            mThis.show(false);
          } else {
            final UITask task = new UITask() {
              public void init() throws Exception {
                String newDir = dialog.getResult();
                if (newDir != null) {
                  FileIo.createDirectory(mCurrentPath + newDir + "/");
                }
              }
              public void show() {
                if (mErr == null) {
                  mThis.show(true);
                } else Log.logError("0035 Creating directory failed!", mErr);
              }
            };
            Executor.exec(task);
          }
        }
      };
      dialog.showDisplayable();
    } else if (cmd == CMD_COPY || cmd == CMD_CUT) {
      // Copy and cut only record the file; nothing on disk changes until paste. Directories are
      // rejected with an error message.
      boolean cut = (cmd == CMD_CUT);
      if (fc.mType == FileContext.DIRECTORY) {
        Log.logError("0037 This operation is currently not supported for directories!");
      } else if (fc.mType == FileContext.FILE) {
        mClipboard = fc;
        mClipboardCut = cut;
        // Reloads so that the paste command, which show adds only while mClipboard is set,
        // appears.
        show(true);
      }
    } else if (cmd == CMD_PASTE) {
      // The target is the current directory plus the clipboard file's plain name. The user must
      // confirm overwriting before anything is copied.
      final String dst_file = mCurrentPath + mClipboard.mFileNameNoPath;
      AlertBox.showYesNo("Frage",
                        StringHelper.replaceVariables("Datei \"@\" existiert bereits!\n\nÜberschreiben?", new String[] { dst_file }),
                        new CommandListener(){
        public void commandAction(Command cmd, Displayable d) {
          if (cmd == AlertBox.YES) {
            Executor.exec(new UITask() {
              public void init() throws Exception {
                // Pasting into the directory the file came from would copy it onto itself, so the
                // task returns without doing anything; after a cut, the clipboard stays set.
                if (mClipboard.mFileName.equals(dst_file)) return;
                FileIo.copyFile(mClipboard.mFileName, dst_file);
                // A cut is a copy followed by deleting the source. The clipboard is emptied only
                // in this case, so a copied file can be pasted again elsewhere.
                if (mClipboardCut) {
                  FileIo.delete(mClipboard.mFileName);
                  mClipboard = null;
                  mClipboardCut = false;
                }
              }
              public void show() {
                if (mErr == null) {
                  mThis.show(true);
                } else Log.logError("0038 Paste failed!", mErr);
              }
            });
          } else {
            mThis.show(true);
          }
        }
      });
    } else if (cmd == CMD_RENAME) {
      // The dialog is prefilled with the current plain name. FileIo.rename gets the full source
      // URL and only the new name.
      final MyGetValueDialog dialog = new MyGetValueDialog("Umbenennen", "Neuer Name", fc.mFileNameNoPath) {
        public void commandAction(Command cmd, Displayable d) {
          final MyGetValueDialog dialog = (MyGetValueDialog)d;
          if (cmd == GuiMaster.BACK_CMD) { // Abbruch
            mThis.show(false);
          } else {
            final UITask task = new UITask() {
              public void init() throws Exception {
                String newName = dialog.getResult();
                if (newName != null) {
                  FileIo.rename(fc.mFileName, newName);
                }
              }
              public void show() {
                if (mErr == null) {
                  mThis.show(true);
                } else Log.logError("0039 Rename failed!", mErr);
              }
            };
            Executor.exec(task);
          }
        }
      };
      dialog.showDisplayable();
    }
  } // commandAction

  /**
   * Parent and directory entries change mCurrentPath and reload only when MODE_CHANGE_DIRECTORY is
   * set. A file entry stores its URL in mResult and passes it to onFileSelected. Exceptions are
   * logged without UI.
   */
  private void selectItem(final FileContext fc) {
    try {
      switch (fc.mType) {
        case FileContext.PARENT:
          if ((mMode & MODE_CHANGE_DIRECTORY) != 0) {
            String fileName = fc.mFileName;
            int parentPos = fileName.lastIndexOf('/', fileName.length() - 2);
            if (parentPos != -1) {
              mCurrentPath = fileName.substring(0, parentPos + 1);
              show(true);
            } else Log.logErrorNoUi("Parent: load null!");
          } // if
          break;
        case FileContext.DIRECTORY:
          if ((mMode & MODE_CHANGE_DIRECTORY) != 0) {
            mCurrentPath = fc.mFileName;
            show(true);
          } // if
          break;
        case FileContext.FILE:
          mResult = fc.mFileName;
          onFileSelected(mResult);
          break;
      } // switch-nType
    } catch (Exception ex) {
      Log.logErrorNoUi("onItemSelected", ex);
    }
  } // selectItem

  private void loadDir() throws Exception {
    if (mLoadAsync) {
      loadDirAsync();
    } else {
      loadDirSync();
    }
  }

  /**
   * A running load is asked to stop through mStopLoad and joined before the flag is reset. A new
   * ThreadLight then runs loadDirSync for mCurrentPath, which checks the flag after each entry.
   */
  private void loadDirAsync() {
    if (mThread != null) {
      mStopLoad = true;
      if (mThread.isAlive()) {
        try {
          mThread.join();
        } catch (Exception ex) {}
      }
      mStopLoad = false;
    }
    FileDialog dialog = this;
    mThread = new ThreadLight("loadDirAsync: " + mCurrentPath, true) {
      public void runProtected() throws Exception {
        loadDirSync();
      }
    };
    mThread.start();
  } // loadDirAsync

  /**
   * Names ending in ".trk" get the track icon and all others the generic file icon; the check is
   * case-sensitive.
   */
  private Image getFileIcon(String fileName) {
    if (fileName.endsWith(".trk")) {
      return Icons.getDialogIcon("e_TRACK.png");
    }
    return Icons.getDialogIcon("file.png");
  }

  final void loadDirSync() throws Exception {
    String old_path = mCurrentPath;
    FileConnection fc = null;
    try {
      if (old_path == null || old_path.equals("file:///") || old_path.length() == 0) {
        loadDrives();
        return;
      }
      fc = (FileConnection)Connector.open(old_path, Connector.READ);
      if (!fc.isDirectory()) {
        throw new WmException("0040 \"@\" is not a directory!", old_path);
      }
      if (!fc.exists()) {
        throw new WmException("0041 \"@\" does not exist!", old_path);
      }
      if ((mMode & FileDialog.MODE_CHANGE_DIRECTORY) != 0) {
        // The ".." entry carries the current path so that selectItem can derive the parent from
        // it.
        mList.append("..", Icons.getDialogIcon("up.png"), new FileContext(FileContext.PARENT, old_path, null));
      }
      // The true argument includes hidden entries. Each child is opened as the directory URL plus
      // its name, and it is closed in finally even when continue skips it.
      Enumeration e = fc.list("*", true);
      while (e.hasMoreElements()) {
        String strElt = e.nextElement().toString();
        FileConnection fc2 = (FileConnection)Connector.open(old_path + strElt, Connector.READ);
        try {
          if (fc2.isDirectory()) {
            if ((mMode & FileDialog.MODE_CHANGE_DIRECTORY) == 0) continue;
            mList.append(fc2.getName(), Icons.getDialogIcon("directory.png"), new FileContext(FileContext.DIRECTORY, fc2.getURL(), strElt));
          } else {
            if (!doesFileMatch(strElt)) continue;
            mList.append(fc2.getName(), getFileIcon(fc2.getName()), new FileContext(FileContext.FILE, fc2.getURL(), strElt));
          }
        } finally {
          fc2.close();
        }
        if (mStopLoad) break;
      } // while
    } catch (Exception ex) {
      // Any failure, including the two checks above, is rethrown as a WmException naming the path,
      // with the original exception text appended.
      throw new WmException("0042 Opening directory \"@\" failed!" + ex.toString(), old_path);
    } finally {
      // With more than one entry, the first one (the ".." link when present) is selected. The
      // directory connection is closed in every case.
      if (mList.size() > 1) mList.setSelectedIndex(0, true);
      if (fc != null) {
        fc.close();
        fc = null;
      }
    }
  } // loadDirSync

  private void loadDrives() throws Exception {
    Enumeration e = FileSystemRegistry.listRoots();
    while (e.hasMoreElements()) {
      String strElt = e.nextElement().toString();
      mList.append(strElt, Icons.getDialogIcon("drive.png"), new FileContext(FileContext.DIRECTORY, "file:///" + strElt, null));
    }
  } // loadDrives

  /**
   * Data stored with each list entry: its type; the full URL used for file operations; and, for
   * listed directories and files, the plain name used in messages and by paste and rename. The
   * parent link and drive entries have no plain name.
   */
  class FileContext {

    public static final int PARENT = 1;
    public static final int DIRECTORY = 2;
    public static final int FILE = 3;

    public int      mType;
    public String   mFileName;
    public String   mFileNameNoPath;

    public FileContext(int type, String fileName, String fileNameNoPath) {
      mType = type;
      mFileName = fileName;
      mFileNameNoPath = fileNameNoPath;
    }

  } // class FileContext

  /**
   * Called for the back command; the subclass decides which screen follows.
   */
  public abstract void hide();
  /**
   * Receives the full URL of the chosen file, which getResult also returns afterwards.
   */
  public abstract void onFileSelected(final String file);

} // class FileDialog
