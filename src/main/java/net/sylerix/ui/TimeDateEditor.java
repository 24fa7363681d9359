/*
 * Builds a Date from four controls in a row: a time-of-day field, a month combo, a day combo and a
 * year field. The day combo is rebuilt to hold exactly the days of the chosen month and year
 * whenever the month changes or the year text reaches four characters. Any control change is
 * forwarded as a new ActionEvent from this panel to listeners added through addActionListener, but
 * only when getTime can assemble a date. getTime reads the controls; the calendar field only seeds
 * them.
 */
package net.sylerix.ui;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TimeDateEditor extends JPanel implements ItemListener, ActionListener, DocumentListener
{
  GregorianCalendar calendar = new GregorianCalendar();
  TimeOfDayField timeField;
  JComboBox monthCombo;
  JComboBox dayCombo;
  YearField yearField;

  public TimeDateEditor(Date init)
  {
    if (init != null) {
      calendar.setTime(init);
    }
    
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

    Date date = new Date();
    timeField = new TimeOfDayField(calendar.getTime());
    timeField.addActionListener(this);  
	add(timeField);
	
	add(Box.createRigidArea(new Dimension(10,0)));

	String[] s = new String[] {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};    
	monthCombo = new JComboBox(s);
	monthCombo.setPreferredSize(new Dimension(100, (int)monthCombo.getPreferredSize().getHeight()));
	monthCombo.setMaximumSize(new Dimension(100, (int)monthCombo.getMaximumSize().getHeight()));
	// Month indices are zero-based like Calendar.MONTH, so January is index 0.
	monthCombo.setSelectedIndex(calendar.get(Calendar.MONTH));
	monthCombo.addItemListener(this);
	add(monthCombo);

	add(Box.createRigidArea(new Dimension(5,0)));

	dayCombo = new JComboBox();
	dayCombo.setPreferredSize(new Dimension(50, (int)dayCombo.getPreferredSize().getHeight()));
	dayCombo.setMaximumSize(new Dimension(50, (int)dayCombo.getMaximumSize().getHeight()));
	dayCombo.addItemListener(this);
	add(dayCombo);

	add(Box.createRigidArea(new Dimension(5,0)));

	yearField = new YearField(calendar.get(Calendar.YEAR));
	yearField.setPreferredSize(new Dimension(50, (int)yearField.getPreferredSize().getHeight()));
    yearField.setMaximumSize(new Dimension(50, (int)yearField.getMaximumSize().getHeight()));
    yearField.getDocument().addDocumentListener(this);
    add(yearField);

    add(Box.createHorizontalGlue());

	// Runs last because it reads the year field and month combo; the day index is DAY_OF_MONTH
	// minus one, so the 15th is index 14.
	initDayCombo(calendar.get(Calendar.DAY_OF_MONTH)-1);
  }

  public void setTime(Date init)
  {
    calendar.setTime(init);
    timeField.setTime(calendar.getTime());
    monthCombo.setSelectedIndex(calendar.get(Calendar.MONTH));
    initDayCombo(calendar.get(Calendar.DAY_OF_MONTH)-1);
    yearField.setText(calendar.get(Calendar.YEAR) + "");    
    // Rebuilds the days again now that the new year is shown: for 29 February 2024 set while 2023
    // is shown, the first pass builds 28 days and cannot select index 28, and this pass builds 29
    // and can.
    initDayCombo(calendar.get(Calendar.DAY_OF_MONTH)-1);
  }

  public Date getTime()
  {
    Date time = timeField.getTime();
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime(time);
    // Only year, month and day are replaced, so the time of day from timeField survives; year
    // 2024, month index 1 and day index 9 give 10 February 2024 at that time.
    cal.set(yearField.getValue(), monthCombo.getSelectedIndex(), dayCombo.getSelectedIndex()+1);
    return cal.getTime();
  }
  
  private void initDayCombo(int ix)
  {
  	// getActualMaximum gives the month's length in the year field's year: 29 for February 2024, 28
  	// for February 2023.
  	GregorianCalendar c = new GregorianCalendar(yearField.getValue(), monthCombo.getSelectedIndex(), 1);
  	dayCombo.removeAllItems();
  	int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
  	for (int i=1; i<=max; i++) {
      dayCombo.addItem(i+"");
  	}
  	// An index past the new month's end, such as 30 when switching to April, is not applied,
  	// leaving the rebuilt combo's own selection.
  	if (ix < dayCombo.getItemCount()) {
      dayCombo.setSelectedIndex(ix);
  	}
  }

  public void changedUpdate(DocumentEvent de) {}

  public void insertUpdate(DocumentEvent de)
  {
    fireActionPerformed();
    // Shorter year text, such as "20" while typing, does not rebuild the days.
    if (yearField.getText().length() > 3) {
      initDayCombo(dayCombo.getSelectedIndex());
    }
  }

  public void removeUpdate(DocumentEvent de)
  {
    fireActionPerformed();
    if (yearField.getText().length() > 3) {
      initDayCombo(dayCombo.getSelectedIndex());
    }
  }

  public void itemStateChanged(ItemEvent ie)
  { 
    // Only a month change alters the number of days; a day change is just forwarded.
    if (ie.getSource() == monthCombo) {
      initDayCombo(dayCombo.getSelectedIndex());
    }
    fireActionPerformed();
  }

  public void actionPerformed(ActionEvent ae)
  {
    Object source = ae.getSource();
    if (source == yearField) {
    } else if (source == timeField) {
    }
    fireActionPerformed();
  }

  public Dimension getMaximumSize()
  {
    return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
  }

  public synchronized void addActionListener(ActionListener l)
  {
    listenerList.add(ActionListener.class, l);
  }

  public void setEnabled(boolean b) {
  	if (timeField != null) {
      timeField.setEnabled(b);
  	}
  	if (monthCombo != null) {
  	  monthCombo.setEnabled(b);
  	}
  	if (dayCombo != null) {
  	  dayCombo.setEnabled(b);
  	}
    if (yearField != null) {
      yearField.setEnabled(b);
    }
  }

  /**
   * The JPanel constructor sets a font while the look and feel installs defaults, before these
   * fields exist; only the two text fields take the font.
   */
  public void setFont(Font f) {
    if (timeField != null) {
      timeField.setFont(f);
    }
    if (yearField != null) {
      yearField.setFont(f);
    }
  }

  protected void fireActionPerformed()
  {
    ActionEvent fwdEvent = null;
    try {
      getTime(); // This is to prevent buggy code while inserting
                 // Let Time throw exception and forget about it
    } catch (Exception ex) {
      return;
    }

    // Guaranteed to return a non-null array
    Object[] listeners = listenerList.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    int n = 0;
    // Modifier keys are copied from the event being dispatched when it is an input or action
    // event, and stay 0 otherwise.
    AWTEvent current = EventQueue.getCurrentEvent();
    if(current instanceof InputEvent) {
      n = ((InputEvent)current).getModifiers();
    } else if(current instanceof ActionEvent) {
      n = ((ActionEvent)current).getModifiers();
    }
    fwdEvent = new ActionEvent(    this
                                 , ActionEvent.ACTION_PERFORMED
                                 , null
                                 , EventQueue.getMostRecentEventTime()
                                 , n);

    // The listener list stores pairs of listener class and listener, so stepping by two from the
    // second-last slot lands on each pair's class.
    for ( int i = listeners.length-2; i>=0; i-=2 )
    {
      if ( listeners[i]==ActionListener.class )
      {
        ((ActionListener)listeners[i+1]).actionPerformed( fwdEvent );
      }
    }  
  }
}
