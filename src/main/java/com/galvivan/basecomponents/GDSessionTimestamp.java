package com.galvivan.basecomponents;

import java.util.ArrayList;
import java.util.Date;

/**
 * A tree of named timestamps. Each entry may hold sub-stage entries added through
 * addSubStageTimestamp.
 */
public class GDSessionTimestamp {
	public String            stage      = null;
	public Date              timestamp  = null;
	public ArrayList<GDSessionTimestamp> timestamps = null;
	public GDSessionTimestamp lastAdded = null;
	
	public GDSessionTimestamp(String tag) {
		stage = tag;
		timestamp  = new Date();
	}
	
	public GDSessionTimestamp addTimestamp(String tag) {
		if (timestamps == null)
			timestamps = new ArrayList<GDSessionTimestamp>();
		
		GDSessionTimestamp stamp = new GDSessionTimestamp(tag);
		timestamps.add(stamp);
		
		lastAdded = stamp;
		return stamp;
	}

	/**
	 * Attaches to the most recently added entry, or returns null when none has been added yet.
	 */
	public GDSessionTimestamp addSubStageTimestamp(String tag) {
		return (lastAdded != null  ?  lastAdded.addTimestamp(tag) : null);
	}
	
	/**
	 * Lists each entry's gap in ms from the entry before it. E.g. A, B, C at 1000, 1250, 1600 with
	 * a null argument give "B: 250, C: 350, Total: 600". Sub-stages are measured from their
	 * parent's stamp; the first entry, the base, shows only with its sub-stages, if it has any.
	 */
	public String timestampsDescription(Long prevTimestamp) {
		if (timestamps == null  ||  timestamps.isEmpty())
			return "No timestamps recorded.";
		
		String  desc      = "";
		// Without a previous timestamp, the first recorded one serves as the base.
		Long    baseStamp = prevTimestamp;
		Long    stamp     = prevTimestamp;
		
		for (GDSessionTimestamp timestamp : timestamps) {
			stamp = timestamp.timestamp.getTime();
			if (baseStamp == null) {
				baseStamp = stamp;
				if (timestamp.timestamps != null  &&  !timestamp.timestamps.isEmpty())
					desc += timestamp.stage + " (" + timestamp.timestampsDescription(stamp) + ")";
			}
			else {
				Long diff = stamp - prevTimestamp;
				
				if (!desc.isEmpty())
					desc += ", ";
				
				desc += timestamp.stage + ": " + diff;
				
				if (timestamp.timestamps != null  &&  !timestamp.timestamps.isEmpty())
					desc += " (" + timestamp.timestampsDescription(stamp) + ")";
			}
			
			prevTimestamp = stamp;
		}
		
		Long total = prevTimestamp - baseStamp;
		return desc + ", Total: " + total;
	}
}
