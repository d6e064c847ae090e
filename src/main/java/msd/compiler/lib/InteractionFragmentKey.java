package msd.compiler.lib;

import java.util.ArrayList;

 /**
  * 
  * This class is used to provide basic info about a
  * MSDInteractionFragment, it is used as an
  * identifier for the interaction fragment. The reason for
  * this class is to prevent code duplication, every interaction
  * fragment has such a key.
  * 
  *
  */
public class InteractionFragmentKey 
{
	private boolean isHot;
	private boolean isExecute;
	private ArrayList<MSDLifeline> affectedLines;
	
	
	public InteractionFragmentKey(boolean hot , boolean isExecute , ArrayList<MSDLifeline> affectedLines)
	{
		this.isHot = hot;
		this.isExecute = isExecute;		
		// The list is copied, so later changes to the caller's list leave the key unchanged.
		this.affectedLines = new ArrayList<MSDLifeline>(affectedLines);
	
	}
	
	public boolean isHot()
	{
		return this.isHot;
	}

	public boolean isExecute() 
	{
		return this.isExecute;
	}

	/**
	 * Returns the internal list, so changes made through it alter the key.
	 */
	public ArrayList<MSDLifeline> getCoveredLifelines()
	{
		return this.affectedLines;
	}
	
}
