/*
 * Adapts a Parameter's numeric bounds, increment and modulus to Swing's BoundedRangeModel. The
 * constructor reads these once. Every change made through setValue, setDoubleValue or
 * setValueIsAdjusting goes through the double overload of setRangeProperties, which snaps, clamps
 * and notifies ChangeListeners.
 */
package net.sylerix.ui;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import net.sylerix.mdml.Parameter;

/**
 * Bounded range model with step and modulus.
 */
public class ParameterRangeModel implements BoundedRangeModel
{
	protected ChangeEvent changeEvent;
	protected EventListenerList listenerList;
	protected Parameter parameter;
	protected double minimum, maximum, value;
	protected double increment;
	protected int modulus;
	protected int extent;
	protected boolean isAdjusting;
	
	/**
	 * An increment above 1 sets the extent first; for example 2.5 gives extent 2 through the int
	 * cast. Otherwise a modulus above 1 is used, and failing both the extent stays 1.
	 */
	public ParameterRangeModel(Parameter parameter)
	{
		changeEvent = null;
		this.listenerList = new EventListenerList();
		this.parameter = null;
		this.minimum = 0.0;
		this.maximum = 100.0;
		this.increment = 0.0;
		this.modulus = 0;
		this.extent = 1;
		this.value = 0.0;
		this.isAdjusting = false;
		
		this.parameter = parameter;
		minimum = parameter.getMinimum();
		maximum = parameter.getMaximum();
		increment = parameter.getIncrement();
		modulus = parameter.getModulus();
		if (increment > 1.0)
			setExtent((int)increment);
		else if (modulus > 1)
			setExtent(modulus);
		// The initial value is taken as given, without the snapping and clamping applied to later
		// changes.
		value = parameter.getValueAsDouble();
	}

    /**
     * Bounds round outward, so 0.5 to 9.5 reports 0 to 10.
     */
    public int getMaximum() { return (int)Math.ceil(maximum); }
    public void setMaximum(int maximum) { }
    
    public int getMinimum() { return (int)Math.floor(minimum); }
    public void setMinimum(int minimum) { }
    
    public int getMajorTickSpacing() { return getMaximum() - getMinimum(); }
    
    public int getValue() { return (int)value; }
    public void setValue(int value) { setDoubleValue((double)value); }

    public double getDoubleValue() { return value; }
    public void setDoubleValue(double value) { setRangeProperties(value, extent, (int)minimum, (int)maximum, isAdjusting); }

    public int getExtent() { return 0; }
    public void setExtent(int extent) { this.extent = extent; }
    
    public boolean getValueIsAdjusting() { return isAdjusting; }
    public void setValueIsAdjusting(boolean b) { setRangeProperties(value, extent, (int)minimum, (int)maximum, b); }

 	public void setRangeProperties(int newValue, int newExtent, int newMin, int newMax, boolean adjusting)
	{
		setRangeProperties((double)newValue, newExtent, newMin, newMax, adjusting);
	}

	/**
	 * Bounds come from the fields, and newMin and newMax are ignored. A step of exactly one unit
	 * is widened to the extent: with value 10 and extent 5, a request for 11 becomes 15 and one
	 * for 9 becomes 5.
	 */
	public void setRangeProperties(double newValue, int newExtent, int newMin, int newMax, boolean adjusting)
    {
        double ext = (double)newExtent;

        if (newExtent > 1)
        {
	        if (newValue - value == 1.0)
	        	newValue = value + ext;
	        else if (value - newValue == 1.0)
	        	newValue = value - ext;
        }
        
         // Convert to appropriate modulus/increment step
        double temp = newValue;
        // Modulus 4 truncates 11 to 8. The increment then rounds to the nearest step above the
        // minimum; with minimum 0 and increment 2.5, 6 becomes 5.0. Clamping runs last.
        if (modulus > 0)
        	newValue = ((int)newValue / modulus) * modulus;
        if (increment > 0)
        	newValue = minimum + increment * (int)Math.round((newValue - minimum) / increment);
        if (newValue < minimum)
        	newValue = minimum;
        if (newValue > maximum)
        	newValue = maximum;
    	
        // Values changed?
    	if (newValue != value || newValue != temp)
    	{
	        // Comparing with temp also fires when a request was snapped back to the current value.
	        value = newValue;
	        fireStateChanged();
    	}
    	else {
	        // Fix adjusting status
	        if (adjusting != isAdjusting)
	        {
	            isAdjusting = adjusting;
	            fireStateChanged();
	        }
    	}
    }


    /**
     * Adds a <code>ChangeListener</code>.  The change listeners
     * are run each time any one of the Bounded Range model properties
     * changes (maximum, mimimum, value, or extent).
     *
     * @param l    the ChangeListener to add
     * @see #removeChangeListener
     * @see javax.swing.BoundedRangeModel#setRangeProperties
     */
    public void addChangeListener(ChangeListener l) {
    	listenerList.add(ChangeListener.class, l);
    }
    public void removeChangeListener(ChangeListener l) {
    	listenerList.remove(ChangeListener.class, l);
    }
    protected void fireStateChanged()
    {
    	Object[] listeners = listenerList.getListenerList();

    	// EventListenerList stores class and listener in alternating slots, so the walk steps back
    	// by two from the last pair.
    	for (int i = listeners.length - 2; i >= 0; i -= 2)
    	{
    	    if (listeners[i] == ChangeListener.class)
    	    {
        		// Lazily create the event:
        		if (changeEvent == null)
        		changeEvent = new ChangeEvent(this);
        		((ChangeListener)listeners[i + 1]).stateChanged(changeEvent);
    	    }
    	}
    }
}
