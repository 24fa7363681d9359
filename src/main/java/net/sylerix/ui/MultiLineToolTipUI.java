/*
 * Replaces Swing's tooltip look with one that splits the tip text on "|" and draws each piece on
 * its own line. init stores this class's name under UIManager's "ToolTipUI" key and maps that name
 * to the Class object, so Swing calls createUI for each tooltip and gets back one shared instance.
 * paint and getPreferredSize split the text the same way, so the computed size fits what is drawn.
 */
package net.sylerix.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

public class MultiLineToolTipUI extends BasicToolTipUI {

   static MultiLineToolTipUI sharedInstance = new MultiLineToolTipUI();
   static final int MARGIN = 2;

   static final String lineSeparator = "|";

   public static void init()
   {
      try
      {
         String uiClass = "net.sylerix.ui.MultiLineToolTipUI";	
         UIManager.put("ToolTipUI", uiClass);
         // Class.forName throws only if the name string stops matching this class's real name.
         UIManager.put(uiClass, Class.forName(uiClass));
      }
      catch(ClassNotFoundException e)
      {
         System.err.println("MultiLine ToolTip UI class not found");
         System.err.println(e);
      }
   }

   // initializer references this
   protected MultiLineToolTipUI() {}

   /**
    * Every tooltip gets the same instance, which holds no per-component state.
    */
   public static ComponentUI createUI(JComponent c) { return sharedInstance; }

   public void paint(Graphics g, JComponent c) {

      FontMetrics fontMetrics = c.getFontMetrics(c.getFont());

      int height = fontMetrics.getHeight();
      // drawString places text by its baseline, so the first line starts one ascent below the top
      // margin.
      int y = MARGIN + fontMetrics.getAscent();
      
      g.setColor(c.getBackground());
      Dimension size = c.getSize();
      g.fillRect(0, 0, size.width, size.height);
      g.setColor(c.getForeground());

      String tipText = ((JToolTip)c).getTipText();

      // StringTokenizer skips empty pieces, so "a||b" draws two lines, not three.
      StringTokenizer tokenizer = new StringTokenizer(tipText, lineSeparator);
      int count = tokenizer.countTokens();
      for(int i = 0; i < count; i++) {
         String str = tokenizer.nextToken();
         g.drawString(str, MARGIN, y);
         y += height;
      }

   }

   public Dimension getPreferredSize(JComponent c) {

      FontMetrics fontMetrics = c.getFontMetrics(c.getFont());

      int height = fontMetrics.getHeight();

      String tipText = ((JToolTip)c).getTipText();
      if(tipText == null) {
	// A null tip gets a box of just the margins on each side, 4 by 4.
	return new Dimension(MARGIN*2, MARGIN*2);
      }
      else {
         StringTokenizer tokenizer = new StringTokenizer(tipText, lineSeparator);
         int count = tokenizer.countTokens();
         // For example, three lines with a font height of 15 give 45, and 49 once the margins are
         // added.
         int actual_height = height*count;
         int width = 0;
         for(int i = 0; i < count; i++) {
	    String str = tokenizer.nextToken();
            width = Math.max(width, fontMetrics.stringWidth(str));
         }
         return new Dimension(width + MARGIN*2, actual_height + MARGIN*2);
      }

   }

}
