/*
 * Runs multi-tap text entry: each letter key cycles through its row of keypadChars, and a Timer
 * commits the shown character once the key is left alone for the delay. handleKey runs on the key
 * thread and commitChar on the timer thread; both synchronize on the popup and share currentKey,
 * charIndex, text and waitingCommit. Submitting puts the text under "outcome" next to the
 * constructor's "id", hands the table to the listener and hides the popup.
 */
package de.bb.monster.handy.screens;

import de.bb.handy.graphics.GraphicsUtil;
import de.bb.handy.graphics.ScrollTextView;
import de.bb.handy.gui.GuiCallback;
import de.bb.handy.gui.BaseScreen;
import de.bb.handy.gui.Popup;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * TextInput
 * Popup zur freien Texteingabe über die Handytasten.
 */
public final class TextInput implements Popup {

   public TextInput( Graphics aGraphics, GuiCallback aListener, String anId ) {
      inputField = new ScrollTextView( BaseScreen.font, BaseScreen.font, aGraphics, aGraphics.getClipWidth() - 10 );
      resultParams.put( "id", anId );
      dirty = true;
      listener = aListener;
   }
   
   public void setText( String aText ) {
      text = aText;
      getInputField().addLine( 1, aText );
   }
   
   public void setExtraChars( String someChars[] ) {
      // Replaces the last row, the one reached with key code 1.
      keypadChars[ keypadChars.length - 1 ] = someChars;
   }
   
   public boolean isActive() { return visible; }
   
   public synchronized boolean handleKey( int keyCode ) {
      // wait releases the monitor, so the timer's commitChar can append the pending character and
      // clear waitingCommit before the text is handed over.
      if( keyCode == 8 || keyCode == 48 ) {
         while( waitingCommit ) 
            try { wait( 200 ); } catch( InterruptedException ex ) { ex.printStackTrace(); }
         
         resultParams.put( "outcome", text );
         listener.handleData( resultParams );
         dismiss();
      }
      
      if( keyCode == 2 && text.length() > 0 ) {
         inputField.removeLastChar();
         text = text.substring( 0, text.length() - 1 );
         dirty = true;
      }
      
      // Codes 50 to 60 map straight to indexes 0 to 10, and 42, 35 and 1 are mapped to 8, 9 and
      // 10. Codes such as 2 and 8 fall outside 0 to 10 and take the else branch, which drops a
      // character not yet committed.
      int index = keyCode - 50;
      
      if( keyCode == 42 ) index = 8;
      if( keyCode == 35 ) index = 9;
      if( keyCode == 1 ) index = 10;
      
      if( index >= 0 && index < keypadChars.length ) { // User hat Buchstabentaste gedrückt.
         previewPending = true;
         
         // Example: pressing code 50 three times within 500 ms gives index 0 and charIndex 0, 1,
         // 2, so "c" is committed; pressing 51 instead commits the pending letter first and starts
         // again at "d".
         if( index != currentKey ) {
            commitChar();
            charIndex = 0;
            currentKey = index;
         } else {
            charIndex++;
            if( charIndex >= keypadChars[ currentKey ].length ) {
               charIndex = 0;
            }
         }
         
         // Each press restarts the countdown; the last row waits 1500 ms and all others 500 ms.
         if( timer != null ) timer.cancel();
         timer = new Timer();
         final int delay = index == 10 ? 1500 : 500;
   
         timer.schedule( new TimerTask() { public void run() { commitChar(); } }, delay );
         waitingCommit = true;
      } else {
         currentKey = -1;
         waitingCommit = false;
         previewPending = false;
         preview = placeholder;
      }
      
      return false;
   }
   
   private void paintPreview( Graphics g ) {
      if( currentKey >= 0 || charIndex <= keypadChars.length ) {
         try {
            // Vorschaubuchstabe ermitteln
            if( previewPending ) {
               // The preview character is re-read only after a key press, so later repaints reuse
               // it.
               preview = keypadChars[ currentKey ][ charIndex ];
            }
            previewPending = false;
            
            // Vorschaubuchstaben zeichnen.
            if( inputField.getLastLineEndX() != -1 && inputField.getLastLineY() != -1 )
               BaseScreen.font.drawString( g, preview, inputField.getLastLineEndX(), inputField.getLastLineY(), Graphics.TOP | Graphics.LEFT );
         } catch( Exception e ) {
            e.printStackTrace();
         }
      }
   }
   
   /**
    * Does nothing when currentKey is -1, so a character that was already committed or discarded is
    * not added twice.
    */
   private synchronized void commitChar() {
      if( currentKey != -1 ) {
         String realChar = keypadChars[ currentKey ][ charIndex ];
         
         text += realChar;
         inputField.appendToLast( realChar );
         currentKey = -1;
         preview = placeholder;
         dirty = true;
         waitingCommit = false;
      }
   }

   public void draw( Graphics g ) {
      // The background image is rebuilt only on the first draw or after the text changed.
      if( dirty )
         createBuffer();
      
      int x = inputField.getLeft();
      int y = inputField.getTop();
      g.drawImage( buffer, x, y, Graphics.TOP | Graphics.LEFT );
      inputField.paint();
      
      paintPreview( g );
      
      if( listener != null )
         listener.popupDrawn( this );
   }
   
   private void createBuffer() {
      int viewHeight = inputField.getViewHeight();
      int viewWidth = inputField.getWidth();
      buffer = Image.createImage( viewWidth, viewHeight );
      Graphics g = buffer.getGraphics();               
      
      GraphicsUtil.tileImageFileInRect( "/screen/muster_idialog.png", g, 0, 0, viewWidth, viewHeight );
      GraphicsUtil.drawFrameFromPath( "/screen/info.png", 0, 0, viewWidth, viewHeight, g );
      
      dirty = false;
   }
   
   public void dismiss() { visible = false; }
   
   public ScrollTextView getInputField() { return inputField; }
    
   private boolean visible = true;
   private GuiCallback listener;
   private ScrollTextView inputField;
   private Image buffer;
   private boolean dirty;
   private Hashtable resultParams = new Hashtable();
   private String keypadChars[][] = new String[][] {
         { "a", "b", "c" },
         { "d", "e", "f" },
         { "g", "h", "i" },
         { "j", "k", "l" },
         { "m", "n", "o" },
         { "p", "q", "r", "s" },
         { "t", "u", "v" },
         { "w", "x", "y", "z" },
         { "!", "?", ":", ".", "," },
         { " ", "+", "-", "*", "=" },
         { "" }
   };
   private static String placeholder = "/";
   private Timer timer;
   private int currentKey = -1;
   private int charIndex;
   private String text = "";
   private String preview = placeholder;
   private boolean previewPending = false;
   private boolean waitingCommit = false;
}
