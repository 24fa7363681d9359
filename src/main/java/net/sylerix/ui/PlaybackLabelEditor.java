/*
 * Edits a label's start and end times and shows a duration derived from them, keeping the three
 * fields consistent. addParameterEditors builds the start and end time editors and registers this
 * object for their focus events and for the start editor's rate combo, and the constructor then
 * adds a duration field computed from those editors. When a field loses focus, actionPerformed
 * first reformats the committed text, and handleTimecodeChange then recalculates either the
 * duration from start and end or the end from start and duration. Choosing a new rate rebuilds all
 * three editors inside the shared editor panel.
 */
package net.sylerix.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.sylerix.mdml.Label;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.ParameterContext;
import net.sylerix.mdml.TimeValue;

public class PlaybackLabelEditor extends DialogParameterEditor implements FocusListener, ItemListener {

   Label label;
   TimeField markin, markout, duration;

   TimeParameterEditor in, out;
   Parameter end;

   /**
    * Rate shared by every parse and format here; the value 0 selects the plain frame-count text
    * form instead of a timecode.
    */
   double rate = in.getRate();

   public PlaybackLabelEditor(Component parent, ParameterEditor.Context context,
                              Parameter parameter, ParameterContext instance, ParameterContext definition) {

      super(parent, context, parameter, instance, definition);

      TimeValue val = calcDuration();
      boolean isFract = true;
      // When the start editor reports fractional mode, the rate is forced to 0, so the duration is
      // shown through toString rather than as a timecode.
      isFract = !in.fractionalMode();
      if (!isFract) {
         rate = 0;
      }
      String durValue;
      durValue = (isFract) ? val.toTimeCode() : val.toString();
      createDurationPanel(durValue, rate);
   }

   private void createDurationPanel(String value, double rate) {

      String title = "Duration";

      JPanel panel = new JPanel();

      panel.setBorder( BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
                                                          BorderFactory.createEmptyBorder(3, 3, 3, 3)));

      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

      JPanel durationPanel = new JPanel();
      durationPanel.setLayout(new BoxLayout(durationPanel, BoxLayout.X_AXIS));
      // The duration field gets the focus listener as well, so edits to it flow through focusLost
      // like the start and end fields.
      duration = new TimeField(value, rate);
      duration.addFocusListener(this);
      durationPanel.add(duration);
      durationPanel.add(Box.createHorizontalGlue());
      panel.add(durationPanel);

      editor.add(panel);
   }

   @Override
   public void addParameterEditors() {

      // The instance is cast to Label without a check, so this editor only works when the instance
      // context is a Label.
      label = (Label)instance;
      Parameter editor = label.getParameter("editor");

      Parameter start = editor.getParameter("start");
      in = new TimeParameterEditor(context, start);
      this.editor.add(in);
      markin = in.getTimeField();
      markin.addFocusListener(this);
      in.getRateCombo().addItemListener(this);

      Parameter endParam = editor.getParameter("end");
      out = new TimeParameterEditor(context, endParam, true);
      this.editor.add(out);
      markout = out.getTimeField();
      markout.addFocusListener(this);
   }

   public void handleTimecodeChange(Object source) {

      TimeValue start;
      TimeValue finish;
      TimeValue dur;

      try {
         // All three fields are parsed first, so if any text is invalid the exception is swallowed
         // and no field is updated.
         start = new TimeValue(markin.getText(), rate);
         finish = new TimeValue(markout.getText(), rate);
         dur = new TimeValue(duration.getText(), rate);

         if (source == markin) {
            updateDuration();
         }
         if (source == markout) {
            updateDuration();
         }

         if (source == duration) {

            // This is the inverse of calcDuration: end equals start plus duration plus one frame,
            // because the stored end is exclusive.
            long dt = start.getTime() + dur.getTime();
            TimeValue out = new TimeValue(dt, rate, start.isDropFrame());

            TimeValue new_out = addFrames(out, 1);
            String new_out_text = (rate == 0) ? new_out.toString() : new_out.toTimeCode();
            markout.setText(new_out_text);
         }

      } catch (Exception e) {}
   }

   public TimeValue calcDuration() {

      // Compute the duration using start and end.

      TimeValue start = in.getValue();
      TimeValue finish = out.getValue();
      // A zero or negative span is clamped to a zero duration, and no frame is subtracted in that
      // case.
      long dur = finish.getTime() - start.getTime();

      // We subtract a frame because the end time is exclusive.

      TimeValue duration = new TimeValue(((dur <= 0) ? 0 : dur), rate, start.isDropFrame());
      if (dur > 0) {
         // For example, if end minus start gives a binary count of 10, addFrames lowers it to 9.
         duration = addFrames(duration, -1);
      }
      return duration;
   }

   private TimeValue addFrames(TimeValue value, int n) {

      if (n == 0) {
         return value;
      }

      // Frames are added to the binary count and a new value is built with the original rate and
      // drop-frame flag, so both carry through.
      int binTime = value.getBinary() + n;
      return new TimeValue(binTime, value.getRate(), value.isDropFrame());
   }

   private void updateDuration() {

      TimeValue val = calcDuration();
      String duration_text = (rate == 0) ? val.toString() : val.toTimeCode();
      duration.setText(duration_text);
   }

   //
   // focusListener interface.
   //

   public void focusGained( FocusEvent event) {}

   public void focusLost( FocusEvent event) {

      Object source = event.getSource();

      // Focus events may come from the inner text component, so the source is replaced by its
      // TimeField parent to match markin, markout or duration.
      if (source instanceof TimeField.TcNumTextField) {
         source = ((TimeField.TcNumTextField)source).getParent();
      }

      // The text is committed and normalised before the recalculation, so handleTimecodeChange
      // parses the formatted values.
      actionPerformed( new ActionEvent( source, 0, ""));

      handleTimecodeChange(source);
   }


   //
   // Item listener interface.
   //

   public void itemStateChanged(ItemEvent e) {

      // The combo also fires a DESELECTED event for the old item, and that event is ignored here.
      if (e.getStateChange() == ItemEvent.SELECTED) {

         // Commit changes.

         in.actionPerformed(null);
         in.itemStateChanged(e);

         // Update.

         rate = in.getRate();

         double endRate = out.getRate();
         // The end editor is given the new start rate together with its own previous rate.
         out.setRate(rate, endRate);

         boolean fraction = (rate == 0); //ie, Frames

         // Recompute the duration based on the new rate.

         TimeValue val = calcDuration();

         editor.removeAll();

         String durValue;
         durValue = (fraction) ? val.toString() : val.toTimeCode();
         // This creates new start and end fields and listeners, so markin and markout refer to the
         // new components from here on.
         addParameterEditors();
         createDurationPanel(durValue, rate);
         validate();
      }
   }

   @Override
   public void actionPerformed( ActionEvent event) {

      // Handle case where there is a focus-lost loose end.

      Object source = event.getSource();
      if (source instanceof TimeField.TcNumTextField) {
         source = ((TimeField.TcNumTextField)source).getParent();
      }

      super.actionPerformed(event);

      // Set text to valid value based.

      if (source == markin || source == markout) {

         // Commit changes.

         TimeValue x = in.getValue();

         TimeField field = (TimeField)source;
         String s = field.getText();

         try {

            TimeValue inValue = new TimeValue(s, rate);
            String s1 = (rate == 0) ? inValue.toString() : inValue.toTimeCode();
            field.setText(s1);

         } catch (NumberFormatException nfe) {
            field.setText("0");
            JOptionPane.showMessageDialog(this, "Invalid time entered!", "Error", JOptionPane.ERROR_MESSAGE);
         }

         // Force existing end timecode to match in mode.

         if (source == markin) {

            // A ';' in the text marks drop-frame timecode; if start and end differ, the end is
            // rewritten in the start's mode while keeping its time.
            boolean inIsDF = markin.getText().indexOf(';') != -1;
            boolean outIsDF = markout.getText().indexOf(';') != -1;
            if (inIsDF != outIsDF) {
               TimeValue xy = out.getValue();
               TimeValue newValue = new TimeValue(xy.getTime(), rate, inIsDF);
               String newTimecode = (rate == 0) ? newValue.toString() : newValue.toTimeCode();
               markout.setText(newTimecode);
            }
         }
      } else if (source == duration) {

         // Commit changes.

         TimeValue x = in.getValue();
         // This local rate shadows the field; it is used only to parse the duration text, while
         // formatting below uses this.rate.
         double rate = in.getRate();

         String s = duration.getText();
         // Drop-frame text with a non-drop rate snaps the rate to the nearest drop-frame rate; for
         // example, 25 rounds to 25, which falls through to 29.97.
         if (s.indexOf(";") != -1 && rate != 29.97 && rate != 59.94 && rate != 23.976) {
            int irate = (int)Math.round(rate);
            if (irate == 60) {
               rate = 59.94;
            } else if (irate == 24) {
               rate = 23.976;
            } else {
               rate = 29.97;
            }
         }
         s = TimeUtils.normalizeTimeString( s, rate);
         try {
            TimeValue inValue = new TimeValue(s, rate);
            String s1 = (this.rate == 0) ? inValue.toString() : inValue.toTimeCode();
            duration.setText(s1);
         } catch (NumberFormatException nfe) {
            // Invalid duration text resets the field to "0" and reports the error in a dialog.
            duration.setText("0");
            JOptionPane.showMessageDialog(this, "Invalid time entered!", "Error", JOptionPane.ERROR_MESSAGE);
         }
      }
   }
}
