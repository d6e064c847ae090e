/*
 * Maps each lifeline name to its position in an interaction, counted in events passed, and adds a
 * hot flag that takes no part in equality or hashing. Equality compares positions name by name,
 * hashing uses the text form, and getCutStateString renders the positions in a lifeline order the
 * caller supplies.
 */
package msd.compiler.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 
 * This class is used to represent the an interaction cut. 
 * The cut holds the current position in all lifeLines covered in this interaction. 
 * It is repesented via a hashmap.
 * 
 *
 */
public class CutState extends HashMap<String, Integer> implements Comparable<CutState>
{ 
	private static final long serialVersionUID = 1L;
	private boolean isHot = false;
	
	public CutState() {
		super();
	}
	
	/**
	 * Every lifeline starts at position 0; lifelines that share a name collapse into one entry.
	 */
	public CutState(ArrayList<MSDLifeline> list){
        super();
        		
		Iterator<MSDLifeline> it = list.iterator();
		while(it.hasNext()){
			MSDLifeline line = it.next();
			this.put(line.getName(), new Integer(0));
		}
	}
	
	/**
	 * Copies the positions only; the copy's hot flag starts false.
	 */
	public CutState(CutState state) {
		super(state);
	}

	public CutState(int size) {
		super(size);
	}

	public void setHot(boolean b){
		this.isHot = b;
	}
	
	public boolean isHot(){
		return this.isHot;
	}

    public String toString()
    {
        Iterator<String> it = this.keySet().iterator();        
        StringBuffer str = new StringBuffer();
        while(it.hasNext()){
            String s = it.next();            
            str.append(s +" : " +this.get(s) +" ");
        }
        
        return str.toString();
    }
    
    public int hashCode(){
        return this.toString().hashCode();
    }
    
    /**
     * True when every name in this cut maps to the same value in o. Names present only in o are
     * not checked.
     */
    public boolean equals(Object o){
    	CutState cut = (CutState) o;
    	Iterator<String> it = this.keySet().iterator();
    	while(it.hasNext()){
    		String name = it.next();
    		if(cut.get(name) != null&&
    		   cut.get(name).intValue() == this.get(name).intValue()){
    			continue;
    		}
    		
    		return false;    		
    	}    	
		return true;    	
    }
    
    
    /**
     * Returns 0 for cuts of different sizes. Otherwise it pairs values by position in each map's
     * own key iteration, not by name, and the first differing pair decides.
     */
    public int compareTo(CutState o) 
    {
    	if(this.keySet().size() != o.keySet().size()){
    		return 0;    			
    	}
    	
    	Iterator<String> it = this.keySet().iterator();
    	Iterator<String> it2 = o.keySet().iterator();
    	while(it.hasNext()){
    		int i = this.get(it.next()).intValue();
    		int j = o.get(it2.next()).intValue();
    		if(i < j){
    			return -1;
    		}else if(i > j){
    			return 1;
    		}    		
    	}
    	
		return 0;    	
    }
    
	/**
	 * Places each lifeline's position at the index lineToIndexes gives it. Indexes must lie below
	 * this cut's size, and the cut must not be empty. Example: cut {a=2, b=0} with indexes {a=1,
	 * b=0} yields "0,2".
	 */
	public String getCutStateString(HashMap<String,Integer> lineToIndexes)
	{
		Iterator<String> it = lineToIndexes.keySet().iterator();		
		ArrayList<Integer> list = new ArrayList<Integer>(this.size());		
		for(int i = 0 ; i < this.size() ; i++){
     	   list.add(new Integer(0));
		}
		
     	while(it.hasNext()){
     	   	String lineName = it.next();
     	   	int index = lineToIndexes.get(lineName).intValue();
     	   	list.set(index, this.get(lineName));
     	}   	
     	
     	StringBuffer str = new StringBuffer(20); 
     	int i =0;     		
    		for(i = 0 ; i < list.size()-1 ; i++){
    			str.append(list.get(i)).append(","); 
    		}
    		str.append(list.get(i));
    		
    		return str.toString();    		
	}
	
}
