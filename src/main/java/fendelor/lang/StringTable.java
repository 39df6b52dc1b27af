/*
 * Holds the program's user-facing text as named constants: button and menu labels, dialog titles,
 * property names with their help texts and option lists, and numbered error messages. Most texts
 * are German; many internal error messages are English. No text is built at run time, since each
 * field is fixed when the class is initialised and the one method returns a fixed literal. Many
 * texts contain '@' where a value such as a file, property or track name belongs, and the arrays
 * list the options of a setting in display order.
 */
package fendelor.lang;

/**
 * Has no instance state; every member, fields and the single method alike, is static, so the class
 * is used only through its name.
 */
public class StringTable
{
   /**
    * Each String field here is initialised from a literal, or from literals joined with +, so it
    * is a compile-time constant that Java copies into every class reading it. After editing a
    * text, the classes that use it must be recompiled as well, or they keep showing the old
    * wording.
    */
   public static final String mCancel = "Abbrechen";
   public static final String mOk = "Ok";
   public static final String mYes = "Ja";
   public static final String mNo = "Nein";
   public static final String mInformation = "Information";
   public static final String mError = "Fehler";
   public static final String mSelect = "Auswahl";
   /**
    * The "\n" splits the prompt into two lines: the German search notice on the first and the
    * English time hint in parentheses on the second.
    */
   public static final String mSearchGps = "Suche nach GPS Geräten\n(approx. 30 seconds)";
   public static final String mNoGpsFound = "Kein GpsReader gefunden!";
   public static final String mNoGpsSelected = "Kein GpsReader gewählt!";
   /**
    * Ends in "error: " with a trailing space, so text appended after it stays separated; appending
    * "timeout" would read "Suche nach GPS Geräten fehlgeschlagen!" on one line and "error:
    * timeout" on the next.
    */
   public static final String mGpsSearchFailed = "Suche nach GPS Geräten fehlgeschlagen!\nerror: ";
   /**
    * Option labels for on/off settings: index 0 is "Ein" (on), index 1 is "Aus" (off). final fixes
    * only the array reference; the elements can still be reassigned, and a write changes the label
    * for every reader. Code that picks an entry by position depends on this order.
    */
   public static final String[] mBooleanChoices = {"Ein","Aus"};
   public static final String mConfirm = "Bestätige";
   public static final String mPropertyReset = "Willst du diese Eigenschaft wirklich zurücksetzen?";
   public static final String mPropertyExit = "Diese Änderung erfordert einen Neustart!";
   /**
    * The "\n\n" leaves an empty line between the statement that changed settings take effect only
    * after a restart and the closing yes/no question about quitting now.
    */
   public static final String mPropertyRequiresRestart = "Die von dir geänderten Einstellungen werden erst wirksam, wenn ape@map neu gestartet wird.\n\nape@map jetzt beenden?";
   public static final String mEdit = "Edit";
   public static final String mReset = "Reset";
   public static final String mExit = "Exit";
   public static final String mBack = "Zurück";
   public static final String mClose = "Schließen";
   public static final String mProperties = "Eigenschaften";
   public static final String mProperty = "Eigenschaft";
   public static final String mOpen = "Öffnen";
   public static final String mSave = "Speichern";
   public static final String mDelete = "Löschen";
   public static final String mWaiting = "Warten...";
   public static final String mCreateDirectory = "Erzeuge";
   public static final String mRename = "Umbenennen";
   public static final String mCopy = "Kopieren";
   public static final String mCut = "Ausschneiden";
   public static final String mPaste = "Einfügen";
   public static final String mSend = "Senden";
   public static final String mLicenseS = "Standard Version";
   public static final String mLicenseV = "Voll Version";
   /**
    * Title for choosing the directory that holds the maps; the file dialog titles follow directly
    * below.
    */
   public static final String mApemapDir = "Karten Verzeichnis wählen";
   public static final String mFileDlgTitel = "Explorer";
   public static final String mDeleteFileTitel = "Frage";
   /**
    * The quoted '@' is where the name of the entry goes; for an entry "tour.txt" the question
    * reads: Willst du "tour.txt" wirklich löschen?
    */
   public static final String mDeleteFileQuestion = "Willst du \"@\" wirklich löschen?";
   public static final String mDirectoryCreationTitel = "Erzuge Directory";
   public static final String mDirectoryCreationName = "Name";
   /**
    * Same '@' pattern as the delete question, with "\n\n" putting the yes/no question
    * "Überschreiben?" on its own paragraph after the notice that the file already exists.
    */
   public static final String mOverwriteFileQuestion = "Datei \"@\" existiert bereits!\n\nÜberschreiben?";
   public static final String mRenameTitle = "Umbenennen";
   public static final String mRenameName = "Neuer Name";
   /**
    * Titles of the property groups (general, maps, track, GPS, communication, plugins, display);
    * mPropertiesAll names the view of all settings together, and the two profile entries below
    * save or load the settings as a whole.
    */
   public static final String mPropertiesGen = "Allgemein";
   public static final String mPropertiesMap = "Karten";
   public static final String mPropertiesTrack = "Track";
   public static final String mPropertiesGPS = "GPS";
   public static final String mPropertiesCom = "Kommunikation";
   public static final String mPropertiesAll = "Alle Einstellungen";
   public static final String mPropertiesPlugins = "Plugins";
   public static final String mPropertiesGui = "Anzeige";
   public static final String mPropertiesProfilSave = "Profil speichern";
   public static final String mPropertiesProfilLoad = "Profil laden";
   /**
    * Shown after a profile loads; like mPropertyRequiresRestart, it tells the user the loaded
    * settings apply only after a restart.
    */
   public static final String mPropertiesProfilLoadInfo = "Profil erfolgreich geladen!\nBitte starte ape@map neu damit die geänderten Einstellungen wirksam werden!";
   public static final String mPropertiesProfilSaveInfo = "Profil erfolgreich gespeichert unter:";
   public static final String mPermissionsInfo = "Diese Funktion benötigt die ape@map 1.0 Vollversion (mehr dazu unter www.mapsoft.example).";
   public static final String mPermissionsVersionInfo = "Version Info";
   /**
    * Help text for the property that remembers the last GPS device used successfully; the text
    * warns that resetting it forces a new device search on the next connect.
    */
   public static final String mGpsReaderInfo = "Speichert das letzte erfolgreich verwendete GPS Gerät!\nWenn du diese property zurücksetzt muss nach neuen GPS Geräten gesucht werden beim nächsten Verbinden.";
   public static final String mGpsSearchInfo = "Suche GPS Geräte...";
   public static final String mMapInvalidDescriptors = "Fehlerhafte(r) Mapdescriptor(en) gefunden!";
   public static final String mNotFound = "Nicht gefunden";
   /**
    * This text and the next start in lower case with no subject, so they read as the tail of a
    * sentence that begins with the rejected input, e.g. "12,5 ist keine Zahl! (Falsches Dezimal
    * Trennzeichen?)" for input typed with a comma.
    */
   public static final String mNotAWholeNumber = "ist keine ganze Zahl";
   public static final String mNotANumber = "ist keine Zahl! (Falsches Dezimal Trennzeichen?)";
   public static final String mLastMapInfo = "Speichert die zuletzt geöffnete Karte.";
   public static final String mLastPosInfo = "Speichert die letzte Position";
   public static final String mMapGpsPosOutOfMap = "GPS Position außerhalb der Karte!";
   public static final String mPropGpsSourceText = "GPS Quelle";
   public static final String mPropGpsEvent = "GPS signalisieren";
   public static final String mPropAGpsAllowed = "A-GPS Unterstützung";
   /**
    * Options for the GPS source setting: index 0 automatic, index 1 Bluetooth.
    */
   public static final String[] mPropGpsSourceValues = { "Automatisch", "Bluetooth" };
   /**
    * Repeats the two entries of mPropGpsSourceValues in the same positions and adds a third at
    * index 2, so indices 0 and 1 mean the same in both lists.
    */
   public static final String[] mPropGpsSourceValues2 = { "Automatisch", "Bluetooth","HGE-100" };
   public static final String mPropGpsSourceInfo = "Gibt an, welche GPS Anbindung verwendet werden soll.";
   public static final String mPropGpsCoordinateFmt ="Legt das Standard GPS Koordinatenformat für die Anzeige von Koordinaten fest."; 
   public static final String mPropClearLicenses ="Lizenzen freigeben"; 

   /**
    * Explains that without activation a tour's map is only preloaded and can be activated later
    * without downloading it again; the detailed map view needs activation.
    */
   public static final String mInfoLicenses ="Ohne Aktivierung wird die Karte für die Tour nur vorgeladen. Du kannst Sie dann später Aktivieren, ohne Sie erneut herunterladen zu müssen. Eine detaillierte Kartenansicht ist erst nach der Aktivierung möglich."; 
   
   public static final String mPropDisplayLight = "Bildschirm nicht ausschalten";
   /**
    * Six levels: index 0 is "Aus" (off), and each index i from 1 to 5 shows 20 times i percent, so
    * index 3 is "60%" and index 5 is "100%".
    */
   public static final String [] mPropDisplayLightLevels = { "Aus", "20%", "40%", "60%", "80%", "100%" } ;
   public static final String mPropCoordinateFormat = "Koordinaten Format";
   
   public static final String mPropAltAdjustment = "Höhenkorrektur";
   /* Track */
   public static final String mPropRecordIntervallSeconds = "Trackpunkt alle XX Sekunden";
   public static final String mPropRecordIntervallMeters = "Trackpunkt alle XX Meter";
   public static final String mPropAutosavePoints = "Automatisch Speichern (Punkte)";
   public static final String mPropAutosaveSeconds = "Automatisch Speichern (Sekunden)";
   public static final String mPropAutoTrackLength = "Spurlänge (Punkten)";
   public static final String mPropAutoTrackMode = "Spur anzeigen";
   public static final String mPropAutoTrackMode_Desc = "Legt fest, wann die Spur angezeigt werden soll";
   /**
    * Three options for when the trail is shown: index 0 never, index 1 only when no track is open,
    * index 2 always.
    */
   public static final String [] mPropAutoTrackMode_Modes = { "Nie", "Wenn kein Track" ,"Immer" } ;
   
   
   
   public static final String mPropTrackFilter = "Track filtern";
   
   /* MapCanvas */
   public static final String mPropCentralPoint = "Mittelpunkt";
   public static final String mPropDirectionPointer = "Richtungszeiger";
   public static final String mPropCompass = "Richtungszeiger(Kompass)";
   /**
    * Holds the same text as mPropAltAdjustment above, but the two are separate constants; editing
    * one leaves the other unchanged.
    */
   public static final String mPropAltAdjusment = "Höhenkorrektur";
   public static final String mPropUseNMS = "NMS verwenden";
   public static final String mPropUsePIM = "Eigene Kontakte verwenden";
   public static final String mPropSyncPIM = "Eigene Kontakte synchronisieren";
   public static final String mPropMinItemHeight = "Menu-Element Mindesthöhe";
   public static final String mPropCurItemBold = "Akt.Menu-Element Fett"; 
   public static final String mPropTrackPenSize = "Track-Liniendicke";
   /**
    * Three pen sizes in rising order: normal at index 0, thick at 1, very thick at 2.
    */
   public static final String [] mPropTrackPenSizeOptions = { "Normal","Dick","Sehr dick" };
   public static final String mPropTrackColor = "Trackfarbe";
   public static final String mPropSpurColor = "Spurfarbe";
   public static final String mPropTransparency = "Transparenz";
   /**
    * Help text for the transparency setting; the "\n" puts the note about slightly slower drawing
    * and extra memory on a second line.
    */
   public static final String mPropTransparencyInfo = "Wenn eingeschaltet werden Menüeinträge mit halb-transparentem Hintergrund gezeichnet.\nDas ist jedoch bei geringfügig langsamer und benötigt etwas mehr Speicher.";
   public static final String mPropMapBlocking = "Blockierendes Laden von Bildern"; 
   public static final String mPropMapNext = "Autom. Kartenwechsel";
   
   
   /**
    * Display names of the eight colours offered here; they are separate constants rather than an
    * array, so no order among them is fixed by this class.
    */
   public static final String mColorMagenta = "Magenta";
   public static final String mColorRed = "Rot";
   public static final String mColorBlue = "Blau";
   public static final String mColorGreen = "Grün";
   public static final String mColorYellow = "Gelb";
   public static final String mColorOrange = "Orange";
   public static final String mColorBlack = "Schwarz";
   public static final String mColorWhite = "Weiß";
   
   public static final String mInfoPaneLine1 = "Infozeile 1";
   public static final String mInfoPaneLine2 = "Infozeile 2";
   public static final String mInfoNoSat = "Suche nach Satelliten...";
   
   /* STID Commands */
   public static final String mCmdMaps = "Karten";
   public static final String mCmdGps = "Gps Verwaltung";
   public static final String mCmdTracks = "Track Verwaltung";
   public static final String mCmdDest = "Zielpunkt setzen";
   public static final String mCmdClearDest = "Zielpunkt löschen";
   public static final String mCmdSearch = "Ortsuche";
   public static final String mCmdNavMsgs = "NMS Verwaltung";
   public static final String mCmdOpenTrack = "Track öffnen";
   public static final String mCmdCloseTrack = "Schließe Track";
   public static final String mCmdCloseMap = "Schließe Karte";
   public static final String mCmdAbout = "Über ape@map";
   public static final String mCmdEditTrack = "Edit Track";
   public static final String mCmdClearLicenses = "Lösche Lizenzen";   
   public static final String mCmdSpurReset ="Spur zurücksetzen";
   public static final String mCmdStartTrack ="Start Track";
   public static final String mCmdStopTrack ="Stop Track";
   public static final String mCmdStepTrack ="Auswahl ein/aus";
   public static final String mCmdAddPoint ="Wegpunkt hinzufügen";
   
   public static final String mNmsReceived = "NMS empfangen";
   
   public static final String mGpsManagementTitle = "Gps Management";
   public static final String mGpsConnect = "Verbinden";
   public static final String mGpsConnectEmu = "Verbinden (Emu)";
   public static final String mGpsDisconnect = "Trennen";
   public static final String mGpsWatch = "Zeige GPS Daten";
   public static final String mGpsSearch = "Suche Geräte";
   public static final String mGpsCmdOnOff = "GPS ein/aus";
   /**
    * Describes the on/off command as a toggle: it disconnects the GPS when connected and connects
    * it otherwise.
    */
   public static final String mGpsCmdOnOff_Info = "Trennt die GPS Verbindung wenn verbunden und umgekehrt" ;  
   public static final String mOpenLastMap = "Letzte Karte öffnen";
   public static final String mGpsDeviceSelect = "Bitte wähle ein GPS Gerät";
   public static final String mGpsWatchLat = "Breite";
   public static final String mGpsWatchLon = "Länge";
   public static final String mGpsWatchAlt = "Höhe";

   public static final String mPropNewValueTitel = "Neuer Wert";
   
   
   public static final String mApplicationDir_Info = "Anwendungs Verzeichnis";
   
   /* GuiMaster Section */
   public static final String mGuiMaster_DisplayDuration = "Beleuchtung";

   /* MapCanvas */
   public static final String mMapCanvas_Loading ="Laden...";
   public static final String mMapCanvas_Connected ="GPS verbunden";
   public static final String mMapCanvas_Disconnected = "GPS getrennt";
   public static final String mMapCanvas_MapReticle = "Position";
   public static final String mMapCanvas_SendCurLoc = "Position versenden";
   /**
    * "<->" marks the command that switches between the map and the track.
    */
   public static final String mMapCanvas_MapTrack ="Karte<->Track";
   public static final String mMapCanvas_Sat ="Sat.";
   public static final String mMapCanvas_hideMenu ="Menu verlassen";
   public static final String mMapCanvas_selectMap ="Zoom";
   public static final String mMapCanvas_DirectionPointer ="Zeiger der aktuellen Bewegungsrichtung";
   public static final String mMapCanvas_NoValidPosition ="Keine gültige Position zum Versenden vorhanden!";
   public static final String mMapCanvas_NoDefHelpCall ="Hilferuf erstellen";
   public static final String mMapCanvas_Display = "Display";
   public static final String mMapCanvas_DisplayChangeSize = "Die Displayabmessungen wurden verändert, bitte ape@map neu starten!";
   /**
    * Five options for the direction pointer; index 0 is off, indices 1 to 3 go from sensitive to
    * very sluggish, and index 4 uses the compass.
    */
   public static final String [] mMapCanvas_DirectionPointerValues = { "Aus", "Sensibel", "Träge", "Sehr träge", "Kompass" };
   /**
    * Also five options starting with "Aus" at index 0; indices 3 and 4 are the blinking forms of
    * indices 1 and 2.
    */
   public static final String [] mMapCanvas_CompassPointerValues = { "Aus", "Richtung", "Kompass", "Richtung(blinkend)", "Kompass(blinkend)" };
   
   public static final String mMapCanvas_MapRotation ="Drehrichtungen der Karte";
   /**
    * Three rotation modes: off, two directions, four directions. The rotate command's help text
    * below speaks of turning the map by 90 or 270 degrees.
    */
   public static final String [] mMapCanvas_MapRotationValues = { "Aus", "Zwei Richtungen", "Vier Richtungen" };
   
   public static final String mMapCanvas_CmdZoomInInfo = "Zoom Richtung Details";
   public static final String mMapCanvas_CmdZoomOutInfo = "Zoom Richtung Übersicht";
   
   /**
    * Three modes for the central point marker: off, on, blinking.
    */
   public static final String [] mMapCanvas_CentralPointValues = { "Aus", "Ein", "Blinkend" };

   public static final String mMapCanvas_CmdMapOnfOff  = "Karte ein/aus";
   /**
    * Like mGpsCmdOnOff_Info, this help text describes a toggle: it closes the map when one is open
    * and opens one otherwise.
    */
   public static final String mMapCanvas_CmdMapOnfOffInfo = "Schließt die Karte wenn geöffnet und umgekehrt";
   public static final String mMapCanvas_CmdSpurOnOff = "Spur ein/aus";
   public static final String mMapCanvas_CmdSpurOnOffInfo = "Blendet die Spur ein bzw. wieder aus.";
   public static final String mMapCanvas_CmdToggleReticle = "Fadenkreuz ein/aus";
   public static final String mMapCanvas_CmdToggleReticleInfo = "Blendet das Fadenkreuz ein bzw. wieder aus.";
   public static final String mMapCanvas_CmdMapRotation = "Karte drehen";
   public static final String mMapCanvas_CmdRotationInfo = "Karte um 90 oder 270 Grad drehen.";
   
   public static final String mMapList_NoAvailableDB = "Keine Ortsdaten vorhanden!";
   public static final String mMapList_Title = "Karte auswählen";
   public static final String mMapList_MapNoAvailable = "Keine Karten vorhanden";
   
   /* MapDialog */
   public static final String mMapDlg_Title = "Karten";   
   public static final String mMapDlg_ShowAtlas = "Enter";
   public static final String mMapDlg_Reload = "Neu Laden";
   public static final String mMapDlg_Up = "Rauf";
   
   /* NmsDialogs */
   public static final String mNmsDlg_Title = "NMS";
   public static final String mNmsDlg_ShowMap = "Karte zeigen";
   public static final String mNmsDlg_New = "Neue Vorlage";
   public static final String mNmsDlg_DeleteAll = "Alle löschen";
   public static final String mNmsDlg_Responsable = "Anfrage NMS";
   public static final String mNmsDlg_SearchAddress = "Suche Adresse";
   public static final String mNmsDlg_LoadContact = "Lade Kontakte";
   public static final String mNmsDlg_Addresses = "Adressen";
   
   public static final String mNmsSendDlg_Title = "Nav. Message";
   
   /**
    * Field labels of the send dialog, each ending in a colon because it stands in front of an
    * input or value.
    */
   public static final String mNmsSendDlg_Coord = "Koordinaten:";
   public static final String mNmsSendDlg_Address = "Adresse:";
   public static final String mNmsSendDlg_No = "Nummer:";
   public static final String mNmsSendDlg_Subject = "Subject:";
   public static final String mNmsSendDlg_Message = "Nachricht:";
   public static final String mNmsSendDlg_Template = "Vorlage verwenden";
   public static final String mNmsSendDlg_Invalid = "Nicht gültige NMS bitte löschen";
   public static final String mNmsSendDlg_TxtTemplate = "Textvorlage:";
   public static final String mNmsSendDlg_HelpCall = "Hilferuf";
   
   /**
    * Ends with a trailing space, so text appended after it stays separated from the exclamation
    * mark.
    */
   public static final String mNmsSendDlg_MsgToBig = "Nachricht zu lange! "; 
   
   public static final String mNmsAdrSearchDlg_Address = "Adressensuche:";
   public static final String mNmsAdrSearchDlg_List = "Adressen:";
   
   public static final String mNmsAdrDlg_Address = "Adresse:";
   public static final String mNmsAdrDlg_Name = "Name:";
   public static final String mNmsAdrDlg_Type = "NMS Typ";
   
   public static final String mLocSearchDlg_Search = "Suche";
   public static final String mLocSearchDlg_Next = "Vorblättern";
   public static final String mLocSearchDlg_Prev = "Zurückblättern";
   public static final String mLocSearchDlg_Location = "Ortsname";
   public static final String mLocSearchDlg_Dir = "Ortsverzeichnis";
   public static final String mLocSearchDlg_List = "Ortsliste";
   
   public static final String mLocSearchDlg_NoResults = "Keine Treffer";
   /* Track Dialogs */
   public static final String mTrackDlg_Title = "Track Verwaltung";
   public static final String mTrackDlg_OverwriteTitle = "Frage";
   /**
    * The quoted '@' is where the track name goes, and "\n\n" separates the notice that the track
    * exists from the overwrite question.
    */
   public static final String mTrackDlg_Overwrite = "Track \"@\" bereits vorhanden!\n\nÜberschreiben?";
   public static final String mTrackDlg_StartTrack = "Start Track";
   public static final String mTrackDlg_StartTrackName = "Name";
   public static final String mTrackDlg_NewTrack = "Neuer Track";
   public static final String mTrackDlg_DrawTrack = "Track zeichnen";
   public static final String mTrackDlg_NewTrackName = "Name (Wenn leer, wird der Punkt nicht gespeichert";
   public static final String mTrackDlg_AddPoint = "Punkt hinzufügen";
   public static final String mTrackDlg_AppendTrack = "Track fortsetzen";
   public static final String mTrackDlg_AddPointDesc = "Beschreibung";
   public static final String mTrackDlg_BackupWarning = "Warnung diese Operation kann Deine NMS Datenbank neu Laden bzw. Sichern oder löschen";
   public static final String mTrackDlg_StopTrack = "Stop Track";
   public static final String mTrackDlg_OpenTrack = "Track öffnen";
   public static final String mTrackDlg_CloseTrack = "Track schließen";
   public static final String mTrackDlg_AppendSpur = "Willst du die Daten aus der Spur in den Track übernehmen?";
   /**
    * The quoted '@' is where the name of the last track goes; the text is a yes/no question about
    * continuing that track.
    */
   public static final String mTrackDlg_LastTrack = "Letzen Track \"@\" fortsetzen?"; 

   /**
    * Help texts for the track recording labels defined near mPropRecordIntervallSeconds, in the
    * same order: seconds, meters, autosave by points, autosave by seconds, trail length.
    */
   public static final String mTrackProp_RecordIntervallSeconds_Desc = "Track Punkte werden in diesem Zeitintervall aufgezeichnet.";
   public static final String mTrackProp_RecordIntervallMeters_Desc = "Track Punkte werden in diesem Längenintervall aufgezeichnet.";
   public static final String mTrackProp_AutoSaveIntervallPoints_Desc ="Der Track wird in diesem Intervall automatisch gespeichert";
   public static final String mTrackProp_AutoSaveIntervallSeconds_Desc ="Der Track wird in diesem Zeit Intervall automatisch gespeichert";
   public static final String mTrackProp_AutoTrackLength_Desc = "Die Spur enthält maximal diese Anzahl von Punkten";
   
   /**
    * The label itself states the rule shown to the user: a maximum error distance from 0 to 50
    * meters means the filter is off.
    */
   public static final String mTrackProp_MaxErrorDistance = "max. Fehlerdistanz (Meter) 0-50m = Aus";
   public static final String mTrackProp_WaypointDistance = "Wegpunkt Markier-Distanz (Meter)";
   public static final String mTrackProp_WaypointDistance_Desc = "Der nächste Wegpunkt der näher als diese eingestellte Entfernung ist wird markiert und sein Titel in der Info-Zeile angezeigt";
   
   public static final String mTrackSelectDlg_Title = "Track auswählen";
   
   public static final String mLicenceMgr_Title = "Lizenz";
   public static final String mLicenceMgr_Sent = "Lizenz wurde angefordert.";
   public static final String mLicenceMgr_Clear = "Lizenzen wurden gelöscht.";
   /**
    * Built from two literals joined with +, which Java joins at compile time, so this is still a
    * compile-time constant like the single-literal fields.
    */
   public static final String mLicenceMgr_ClearInfo = "Wenn du diese Eigenschaft auf \"ein\" setzt werden alle "+
   "Karten Lizenzen gelöscht und du kannst Sie von einem anderen Handy neu anfordern.";
   
   /**
    * Two '@' markers: the rejected value, then the lower bound; a value of -5 against a bound of 0
    * reads: Ungültiger Wert "-5"! musss größer gleich "0" sein.
    */
   public static final String mPropVal_Integer_TooSmall = "Ungültiger Wert \"@\"! musss größer gleich \"@\" sein.";
   public static final String mPropVal_Integer_TooBig = "Ungültiger Wert \"@\"! muss kleiner al \"@\" sein.";
   /**
    * Two '@' markers: the rejected value in quotes, then further text with no quotes after the
    * exclamation mark.
    */
   public static final String mPropVal_Integer_Unkown = "Ungültiger Wert \"@\"! @";
   /**
    * Only one '@', for the rejected choice; unlike the integer messages it names no allowed range.
    */
   public static final String mPropVal_Choice_Error = "Ungültiger Wert \"@\"!";
   
   public static final String mKeyAssign_KeyAssign = "Befehle/Tasten";
   public static final String mKeyAssign_Execute = "Befehl ausführen";
   public static final String mKeyAssign_AssignKey = "Taste zuweisen";
   public static final String mKeyAssign_RemoveKey = "Taste entfernen";
   public static final String mKeyAssign_Info = "Information";
   public static final String mKeyAssign_PressKey = "Bitte Taste Drücken";
   public static final String mKeyAssign_Key = "Taste";
   /**
    * Lists the five keys that cannot be given other functions; their names appear as the labels
    * mKeyAssign_Up through mKeyAssign_Fire just below.
    */
   public static final String mKeyAssign_ForbiddenKey = "Die Tasten RAUF,RUNTER,LINKS,RECHTS und AUSWAHL können nicht mit anderen Funktionen belegt werden.\n"+
   "Bitte eine andere Taste wählen.";
   
   /**
    * Key names for the assignment dialog; mKeyAssign_KeyNo is the label for a command that has no
    * key assigned.
    */
   public static final String mKeyAssign_Up = "Rauf";
   public static final String mKeyAssign_Down = "Runter";
   public static final String mKeyAssign_Left = "Links"; 
   public static final String mKeyAssign_Right = "Rechts";
   public static final String mKeyAssign_Fire = "Auswahl";
   public static final String mKeyAssign_Menue1 = "Menü1";
   public static final String mKeyAssign_Menue2 = "Menü2";
   public static final String mKeyAssign_KeyNo = "Keine Taste";
   
   public static final String mTrackStatistic_TrackStatistic="Track Statistik";
   /**
    * Short forms such as "Einst." and "Höhenm." are abbreviated to fit small display fields;
    * mTrackStatistic_RecordingTrackLengthAlt below holds the same text as
    * mTrackStatistic_Heightmeters.
    */
   public static final String mTrackStatistic_Settings="Einst.";
   public static final String mTrackStatistic_TrackInfo = "Track Info";
   public static final String mTrackStatistic_Duration ="Dauer";
   public static final String mTrackStatistic_Length = "Länge";
   public static final String mTrackStatistic_Heightmeters = "Höhenm.";
   public static final String mTrackStatistic_Speed = "Geschw.";
   public static final String mTrackStatistic_Time = "Zeit";
   public static final String mTrackStatistic_RecordingTrackLengthAlt = "Höhenm.";
   public static final String mTrackStatistic_AltName = "Höhenver.";
   public static final String mTrackStatistic_AltModel = "Höhenverlauf";
   /**
    * Labels of the settings that choose which values the track statistic shows: length, height
    * meters, distance with height meters, duration, speed and time.
    */
   public static final String mTrackStatistic_Prop_ShowTrackLength = "Track-Länge";
   public static final String mTrackStatistic_Prop_ShowTrackHeight = "Track-Höhenmeter";
   public static final String mTrackStatistic_Prop_ShowWeg = "Weg/Höhenmeter";   
   public static final String mTrackStatistic_Prop_ShowDuration = "Dauer";
   public static final String mTrackStatistic_Prop_ShowSpeed = "Geschwindigkeit";
   public static final String mTrackStatistic_Prop_ShowTime = "Zeit";
   
   public static final String mWaypoints = "Wegpunkte";
   public static final String mWaypoints_SearchMode = "Suchumkreis";
   /**
    * Joined from two literals; the text explains that "nur vom Track" skips the global waypoint
    * store and that large radii can slow things down.
    */
   public static final String mWaypoints_SearchMode_Description = "Suchumkreis für Wegpunkte (aus dem globalen Wegpunkt Speicher). Bei \"nur vom Track\" "+
   "werden keine Punkte des globalen Wegpunktspeichers abgefragt. Bei großen Umkreisen kann dieser Wert die Performance negativ beeinflussen.";
   /**
    * Five search radii: index 0 off, index 1 track waypoints only, indices 2 to 4 search 10, 20
    * and 50 km around the position.
    */
   public static final String [] mWaypoints_SearchMode_Values = { "Aus", "Nur vom Track", "10km", "20km", "50km" } ;
   
   public static final String mWaypoints_AutoPopupMode = "automatisch  öffnen";
   public static final String mWaypoints_AutoPopupMode_Description = "Legt fest, ob Wegpunkte automatisch geöffnet werden sollen (siehe \"automatisch öffnen Distanz\")";

   /**
    * Three modes: off, only navigation points, always.
    */
   public static final String [] mWaypoints_AutoPopupMode_Values = { "Aus", "Navi-Punkte", "Immer"};
   
   public static final String mWaypoints_AutoPopupDistanz = "automatisch  öffnen: Distanz";
   public static final String mWaypoints_AutoPopupDistanz_Description = "Legt die Distanz fest, innerhalb der Wegpunkte automatisch geöffnet werden.";
   /**
    * Five distances in rising order with mixed units: index 0 is 10 m and index 4 is "1km", i.e.
    * 1000 m.
    */
   public static final String [] mWaypoints_AutoPopupDistanz_Values = { "10m", "50m", "100m", "500m", "1km" } ;

   public static final String mWaypoints_AutoCloseMode = "automatisch  schließen";
   public static final String mWaypoints_AutoCloseMode_Description = "Legt fest wann Wegpunkte, die durch durch \"automatisch öffnen\" geöffnet wurde, wieder geschlossen werden";
   /**
    * Five close delays: index 0 off, then 5, 10, 30 and 60 seconds.
    */
   public static final String [] mWaypoints_AutoCloseMode_Values = { "Aus", "5s","10s","30s","60s" };

   public static final String mWmList_Options = "Optionen";

   public static final String mTrack_InfoText = "Für Details [Taste drücken]";

   public static final String mZoomLoad_InfoText = "Alle Zoomstufen für die geöffnente Tour vorladen?";
   
   
   /**
    * Asks before loading the network maps the tour service needs, saying that "Ok" loads them
    * online.
    */
   public static final String mLoadNetMap = "Es liegen noch keine Netzkarten am Handy vor welche für den Tourenservice notwendig sind. Mit der Option 'Ok' werden diese jetzt ONLINE geladen.";
   /**
    * Notes that with the offline option only tours already preloaded can be used.
    */
   public static final String mOlineOfflineMap  = "Hinweis: bei der Option 'Ohne Netz' können nur bereits vorgeladene Touren offline verwendet werden."; 
   
   
   public static final String mMultiPOIs  = "Mehrere Orte gefunden, bitte einen auswählen";
   
   public static final String mDelMap  = "Die aktuell verwendete Karte kann nicht gelöscht werden!";
   
   /**
    * Shown when the open map does not support the current display size;
    * mMapCanvas_DisplayChangeSize covers a display size change and asks for a restart.
    */
   public static final String mMapBadDisplaySize = "Die aktuelle Karte unterstützt nicht die Displayabmessungen!";

   public static final String mSecLicActivation = "Für die Lizenz-Aktivierung wird eine sichere und verschlüsselte Verbindung aufgebaut.";
   
   public static final String mLicenseProvider_Canceled = "Abgebrochen!";
   
   /**
    * Takes no argument and reads no field; it returns the same literal "English" on every call.
    */
   public static String getLanguage()
   {
      return "English";
   }
   
   /**
    * Numbered error messages. Nearly every text starts with the same four digits its field name
    * ends in, so a message seen by a user points to one constant. Several carry '@' markers for
    * names, values or counts in the order they appear.
    */
   public static final String mError_0001 = "0001 registerComponent(\"@\") failed, already registered!";
   public static final String mError_0002 = "0002 Öffnen der Karte \"@\" fehlgeschlagen!";
   public static final String mError_0003 = "0003 ape@map NavBrowser konnte nicht erzeugt werden!";
   public static final String mError_0004 = "0004 ape@map Start fehlgeschlagen!";
   public static final String mError_0005 = "0005 Save NMS failed!";
   public static final String mError_0006 = "0006 Open MapManagementDialog failed!";
   public static final String mError_0007 = "0007 Open GpsManagementDialog failed!";
   public static final String mError_0008 = "0008 Open TrackManagementDialog failed!";
   public static final String mError_0009 = "0009 Open NmsManagementDialog failed!";
   public static final String mError_0010 = "0010 Open PropertiesDialog failed!";
   public static final String mError_0011 = "0011 Open AboutDialog failed!";
   public static final String mError_0012 = "0012 NavBrowserApplication.getDirectory(\"@\") Unkown directory!";
   /**
    * Here and in mError_0016 the '@' is the timeout value, placed after a colon without quotes.
    */
   public static final String mError_0013 = "0013 Device search timeout, timeoutvalue: @";
   public static final String mError_0014 = "0014 Failed to get FriendlyName";
   public static final String mError_0015 = "0015 createReader() - no service found!";
   public static final String mError_0016 = "0016 Service search timeout, timeoutvalue: @";
   public static final String mError_0017 = "0017 Verbinden mit GPS fehlgeschlagen!";
   public static final String mError_0018 = "0018 Connect to GPS emulator failed!";
   public static final String mError_0019 = "0019 Trennen vom GPS Gerät fehlgeschlagen!"; 
   public static final String mError_0020 = "0020 Suche nach GPS Geräten fehlgeschlagen!";
   public static final String mError_0021 = "0021 Konnte Datei nicht öffnen! \"@\"";
   public static final String mError_0022 = "0022 Property \"@\" expects a String as argument!";
   public static final String mError_0023 = "0023 Property \"@\" not found!";
   public static final String mError_0024 = "0024 createReader - No reader found.";
   public static final String mError_0025 = "0025 GpsReceiver creation propertie(s) failed! @";
   public static final String mError_0026 = "0026 Schon verbunden!";
   public static final String mError_0027 = "0027 createProtocolHandler() - not implemented";
   public static final String mError_0028 = "0028 Thread was already started!";
   /**
    * The '@' after "Versuche:" is where the number of attempts goes, and "\n\n" sets the advice to
    * restart the phone apart as its own paragraph.
    */
   public static final String mError_0029 = "0029 Verbinden mit dem GPS fehlgeschlagen! Versuche: @\n\nBitte schalten Sie ihr Mobiltelefon aus und wieder ein und starten dann ape@map erneut.";
   /**
    * Two '@' markers: the index, then the maximum; index 7 against a maximum of 5 reads
    * "CoordinateDialog::addEntry() index out of bounds! 7 max: 5".
    */
   public static final String mError_0030 = "0030 CoordinateDialog::addEntry() index out of bounds! @ max: @";
   public static final String mError_0031 = "0031 Ungültige Breite: @";
   public static final String mError_0032 = "0032 Ungültige Länge: @";
   public static final String mError_0033 = "0033 Add point failed!";
   public static final String mError_0034 = "0034 Delete file failed!";
   public static final String mError_0035 = "0035 Creating directory failed!";
   public static final String mError_0036 = "0036 Copy/Cut failed!";
   public static final String mError_0037 = "0037 This operation is currently not supported for directories!";
   public static final String mError_0038 = "0038 Paste failed!";
   public static final String mError_0039 = "0039 Rename failed!";
   public static final String mError_0040 = "0040 \"@\" is not a directory!";
   public static final String mError_0041 = "0041 \"@\" does not exist!";
   public static final String mError_0042 = "0042 Opening directory \"@\" failed!";
   public static final String mError_0043 = "0043 show - display == null, did you forget to call \"GuiMaster.setDisplay(...)\"?";
   public static final String mError_0044 = "0044 hide - display == null, did you forget to call \"GuiMaster.setDisplay(...)\"?";
   public static final String mError_0045 = "0045 Failed to create PropertyViewerMe!";
   public static final String mError_0046 = "0046 Removing property @ failed!";
   public static final String mError_0047 = "0047 Edit Property \"@\" failed!";
   /**
    * Three '@' markers in order: property name, attempted value, then the error text on a new line
    * after "Error:".
    */
   public static final String mError_0048 = "0048 Setting property \"@\" to value \"@\" failed!\nError: @";
   public static final String mError_0049 = "0049 File Not found: \"@\"!";
   public static final String mError_0050 = "0050 Directory already exists: \"@\"";
   public static final String mError_0051 = "0051 Rename directory \"@\" failed!\nDirectory not found!";
   public static final String mError_0052 = "0052 Invalid latitude: @";
   public static final String mError_0053 = "0053 Invalid longitude: @";
   public static final String mError_0054 = "0054 Calibration failed (RS Write Error)";
   public static final String mError_0055 = "0055 set map Anchor failed!";
   public static final String mError_0056 = "0056 InfoPane - Creating properties failed!";
   /**
    * Same text as mError_0055 and mError_0072; only the code prefix tells the three apart in a
    * shown message.
    */
   public static final String mError_0057 = "0057 set map Anchor failed!";
   public static final String mError_0058 = "0058 MapAtlas.reload() - Root must be a diretory!";
   public static final String mError_0059 = "0059 setAnchor failed!"; 
   public static final String mError_0060 = "0060 Set Location falied";
   public static final String mError_0061 = "0061 Map paint failed!";
   public static final String mError_0062 = "0062 reload() - requires a valid mMapPath!";
   public static final String mError_0063 = "0063 Write MapDescriptor to RS failed";
   public static final String mError_0064 = "0064 No valid MapDescriptor id";
   public static final String mError_0065 = "0065 Load MapDescriptor from RS failed";
   public static final String mError_0066 = "0066 Reload failed!";
   public static final String mError_0067 = "0067 Filename \"@\" isn't parseable for tiled image - ";
   public static final String mError_0068 = "0068 No tiled images found";
   public static final String mError_0069 = "0069 Path doesn't exist";
   public static final String mError_0070 = "0070 Tiledimage \"@\" dosen't exist.";
   public static final String mError_0071 = "0071 loadImage failed!";
   public static final String mError_0072 = "0072 set map Anchor failed!";
   public static final String mError_0073 = "0073 NMS Unbekannter MimeType: \"@\"";
   public static final String mError_0074 = "0074 NMS Sender isn't initialized";
   public static final String mError_0075 = "0075 Lade NMS store @";
   public static final String mError_0076 = "0076 Speicher NMS @";
   public static final String mError_0077 = "0077 Konnte NMS store nicht öffnen";
   public static final String mError_0078 = "0078 Positionieren fehlgeschlagen!";
   public static final String mError_0079 = "0079 NMS Send Error";
   public static final String mError_0080 = "0080 NMS Save Error";
   public static final String mError_0081 = "0081 readGpsInformation() - mReader==null";
   public static final String mError_0082 = "0082 readGpsInformation - too many invalid sentences! @";
   public static final String mError_0083 = "0083 Invalid hhmmss string: \"@\"";
   public static final String mError_0084 = "0084 Invalid direction character: '@'";
   public static final String mError_0085 = "0085 Track::checkType(@) Invalid Type!";
   /**
    * Two '@' markers: the requested point number, then the maximum allowed.
    */
   public static final String mError_0086 = "0086 getTrackPoint(nr=@) argument out of range, max:  @";
   public static final String mError_0087 = "0087 Track.save() - track name == null!";
   public static final String mError_0088 = "0088 Saving a track, which was loaded with preview is not allowed!";
   public static final String mError_0089 = "0089 Illegal token in start section \"@\"";
   public static final String mError_0090 = "0090 Track.sectiontype2str(@)";
   public static final String mError_0091 = "0091 Autosave failed!";
   public static final String mError_0092 = "0092 Start track failed!";
   public static final String mError_0093 = "0093 Stop track failed!";
   public static final String mError_0094 = "0094 Open track failed!";
   public static final String mError_0095 = "0095 Track is empty!";
   public static final String mError_0096 = "0096 Open track failed!";
   public static final String mError_0097 = "0097 Creating track select dialog failed!";
   public static final String mError_0098 = "0098 Add point failed!";
   public static final String mError_0099 = "0099 Open PropertiesDialog failed!";
   public static final String mError_0100 = "0100 Track - Creating properties failed! ";
   public static final String mError_0101 = "0101 TrackPoint - str==null";
   public static final String mError_0102 = "0102 TrackPoint(\"@\") no part found!";
   /**
    * The quoted '@' is the text that did not parse as a vector of 2 to 4 dimensions.
    */
   public static final String mError_0103 = "0103 Trackpoint - \"@\" not a vector with 2-4 dimensions!";
   public static final String mError_0104 = "0104 Could not create application directory!";
   public static final String mError_0105 = "0105 Could not open filesystem root @";
   public static final String mError_0106 = "0106 Root is not a directory? @";
   public static final String mError_0107 = "0107 (2)Could not open filesystem root @";
   public static final String mError_0108 = "0108 createDirectory(@) a file with the same name already exists!";

   
   public static final String mError_0109 = "0109 Bild kann nicht geladen werden (zu wenig Arbeitsspeicher)";
   public static final String mError_0110 = "0110 Image dosen't exist.";
   public static final String mError_0111 = "0111 Inputstream must not be null!";
   public static final String mError_0112 = "0112 load(FileConnection) - fc==null";
   public static final String mError_0113 = "0113 Mapdescriptor(\"@\") does not exist anymore, Please reload.";
   public static final String mError_0114 = "0114 Mapdescriptor(\"@\") Could not open InputStream!";
   public static final String mError_0115 = "0115 Mapdescriptor(\"@\") ";
   public static final String mError_0116 = "0116 load(file_name) - file_name==null!";
   public static final String mError_0117 = "0117 Karte wurde für ein anderes Telefon erzeugt!";
   public static final String mError_0118 = "0118 ContentKey konnte nicht erzeugt werden!";
   /**
    * The "\n" splits the statement that Bluetooth must be on for the first start from the request
    * to switch it on and start again.
    */
   public static final String mError_0119 = "0119 ape@map benötigt beim ersten Start eingeschaltenes Bluetooth.\nBitte schalte Bluetooth ein und starte dann erneut.";
   public static final String mError_0120 = "0120 ??";
   public static final String mError_0121 = "0121 This operation is on an existing Track not possible!";
   public static final String mError_0122 = "0122 Dein Telefon unterstützt nicht alle erofderlichen Java APIs!\nJSR75,JSR82,JSR120(205), tut uns leid.";
   public static final String mError_0123 = "0123 Bitte Programmrechte vor dem Start setzen!\n Hinweise dazu findest Du unter www.mapsoft.example/rights.shtml \n\nProgramm beenden?";
   public static final String mError_0124 = "0124 Karte zu groß!\nNicht kommerzielle Version ist beschränkt auf Karten der Größe @x@.";
   public static final String mError_0125 = "0125 Deine Lizenz für ape@map ist abgelaufen, bitte hole dir eine neue version von www.mapsoft.example!";
   public static final String mError_0126 = "0126 Ungültiger TrackPunkt! (binary)";
   public static final String mError_0127 = "0127 Ungültiger TrackPunkt! (string)";
   public static final String mError_0128 = "0128 Öffnen der Karte \"@\" aus Atlas fehlgeschlagen!";
   public static final String mError_0129 = "0129 Kein verfügbarer NMS Server!\nBitte unter \"Eigenschaften\" => \"Kommunikation\" => \"NMS verwenden\" auf \"ein\" setzen!";
   
   public static final String mError_0130 = "0130 Erzeugen des LicenseManager fehlgeschlagen!";
   public static final String mError_0131 = "0131";
   /**
    * Two '@' markers: the name in quotes, then a number after "Nr."; the text ends in a yes/no
    * question about requesting a license now.
    */
   public static final String mError_0132 = "0132 Du hast noch keine Lizenz für \"@\" (Nr.@)!\n\nUm eine Lizenz zu erhalten musst du eine Lizenz anfordern (via SMS).\nLizenz jetzt anfordern?";
   public static final String mError_0133 = "0133 Du hast noch keine Lizenz für \"@\"!\n\nDiese (freie) ape@map Version unterstützt keine  Lizenzen. Bitte besuche doch www.mapsoft.example und erfahre mehr.";
   public static final String mError_0134 = "0134 Du hast noch keine Lizenz. Bitte öffne zuerst die dazugehörige Karte um eine Lizenz zu beantragen!";
   public static final String mError_0135 = "0135 Senden der Lizenz Anforderung fehlgeschlagen!";
   public static final String mError_0136 = "0136 Keine Lizenz gefunden!";
   public static final String mError_0137 = "0137 Lizenzen Freigabe fehlgeschlagen.\nBitte wende dich an support@mapsoft.example";
   public static final String mError_0138 = "0138 Lizenzen Freigabe fehlgeschlagen.\nMax Anzahl erreicht.\nBitte wende dich an support@mapsoft.example";
   public static final String mError_0139 = "0139 Lizenz erfolgreich freigegeben.\nSie können die Lizenz nun von einem anderen Telefon anfordern!";
   public static final String mError_0140 = "0140 Start Gruppen Kontrolle fehlgeschlagen!";
   /**
    * Despite its error numbering, this text is first-start guidance asking the user to answer the
    * phone's permission prompts with yes.
    */
   public static final String mError_0141 = "0141 Du startest ape@map nun zum ersten Mal.\nIm Folgenden wirst du von deinem Telefon gefragt, ob du verschieden Zugriffe erlauben willst.\nBitte immer mit \"Ja\" bzw. \"Ja immer\" antworten.";
   public static final String mError_0142 = "0142 Profil laden fehlgeschlagen!";
   public static final String mError_0143 = "0143 Profil speichern fehlgeschlagen!";
   public static final String mError_0144 = "0144 Senden an Heli fehlgeschlagen!";
   public static final String mError_0145 = "0145 Nur die Position von eingegangenen Nachrichten kann an den Heli gesandt werden!";
   public static final String mError_0146 = "0146 Keine Heli TelefonNr zum Versenden vorhanden!";
   public static final String mError_0147 = "0147 Lizenz freigeben fehlgeschlagen!";
   public static final String mError_0148 = "0148 Keine Lizenzen vorhanden!";
   public static final String mError_0149 = "0149 Track Dokument öffnen fehlgeschlagen!";
   public static final String mError_0150 = "0150 Öffnen des Waypoint Dokuments fehlgeschlagen!";
   public static final String mError_0151 = "0151 Ungültige UTM Coordinate!";
   public static final String mError_0152 = "0152 Kein Wert eingegeben!";
   public static final String mError_0153 = "0153 \"Im Koordinaten-Format \"DD:MM:SS\" kannst du kein Dezimaltrennzeichen verwenden, bitte verwende das Format \"DD:MM:SS.SSS\"";
   public static final String mError_0154 = "0154 \"Im Koordinaten-Format \"DD:MM:SS.SSS\" bitte für die Sekunden ein Dezimaltrennzeichen eingegeben.";
   /**
    * The example "471214" has 6 characters, one more than the stated minimum of 5.
    */
   public static final String mError_0155 = "0155 \"Eine Koordinate im Koordinaten-Format \"DD:MM:SS\" muss mindestens 5 Zeichen lang sein. z.B.: 471214";
   public static final String mError_0156 = "0156 \"Im Koordinaten-Format \"DD:MM.MMMMM\" bitte für die Sekunden ein Dezimaltrennzeichen eingegeben. z.B.: 4712.14";
   /**
    * The example "4712.14" has 7 characters including the decimal point, above the stated minimum
    * of 5.
    */
   public static final String mError_0157 = "0157 \"Eine Koordinate im Koordinaten-Format \"DD:MM.MMMMM\" muss mindestens 5 Zeichen lang sein. z.B.: 4712.14";
   /**
    * The example "471214.0" has 8 characters including the decimal point, above the stated minimum
    * of 7.
    */
   public static final String mError_0158 = "0158 \"Eine Koordinate im Koordinaten-Format \"DD:MM:SS.SSSS\" muss mindestens 7 Zeichen lang sein. z.B.: 471214.0";
   public static final String mError_0159 = "0159 Online Suche nach Touren fehlgeschlagen. Bitte prüfe deine Netzverwbindung.";
   public static final String mError_0160 = "0160 Lokale Suche nach Touren fehlgeschlagen. Eventuell ist deine Speicherkarte nicht verfügbar. (Handy darf nicht mit PC verbunden sein)";
   public static final String mError_0161 = "Herunterladen der Daten abgebrochen.";
   public static final String mError_0162 = "0162 Entweder ein Fehler mit deiner Netzwerkverbindung, oder nicht genügend Speicherplatz auf der Speicherkarte verfügbar.";
   public static final String mError_0163 = "0163 Keine Passende Karte gefunden. Du arbeitest mit einer Vorabversion des Tourenservice. In dieser sind nur Karten von Österreich und der Bodenseeregion integriert.\nAb 09/2010 wird die finale Version verfügbar sein.";
   public static final String mError_0164 = "0164 Fehler beim Lizenz beziehen!";
   /**
    * Ends with an opening quotation mark, so the text reads as a complete sentence only with more
    * text appended after it.
    */
   public static final String mError_0165 = "0165 Beim Ausführen von  \"";
   public static final String mError_0166 = "0166 Bitte stelle sicher, dass \"Eigenschaften=>Kommunikation=>NMS verwenden\" auf  \"ein\" gesetzt ist, und dass die Programmrechte korrekt gesetzt sind.";
   public static final String mError_0167 = "0167 Fehlerhafte Eingabe!";
   /**
    * One '@', in quotes, for the name of the field that still needs a value.
    */
   public static final String mError_0168 = "0168 Bitte wähle für \"@\" einen Wert aus!";
}
