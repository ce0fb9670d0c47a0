package de.elronex.v8test.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * List of strings, most recent first. It is saved to the "files" preferences as one comma-joined
 * string after every change.
 */
public class RecentFileList implements Iterable {
	private static final String PREF_NAME = "files";
	private static final String KEY_ARRAY_LIST = "recent_file_list"; 
	
	private final ArrayList<String> recent = new ArrayList<String>();
	private final int maxLength;
	private SharedPreferences pref; 	
	private SharedPreferences.Editor editor; 		
	private final Context context;
	
	public RecentFileList(Context context, int maxLength) {
		this.context = context;
		this.maxLength = maxLength;
		pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE); 		
		editor = pref.edit();
		readDataArrayList();
	}

	/**
	 * Removing first keeps entries unique, and the oldest entries past maxLength are dropped.
	 * Example: [a,b,c] with maxLength 3, add d gives [d,a,b].
	 */
	public void add(String pText) {
		recent.remove(pText);
		recent.add(0, pText);
		reduce();
		storeDataArrayList();
	}

	public void remove(String pText) {
		recent.remove(pText);
		storeDataArrayList();
	}

	private void reduce() {
		while (recent.size() > maxLength) {
			recent.remove(recent.size() - 1);
		}
	}

	public void clear() {
		recent.clear();
		storeDataArrayList();
	}

	@Override
	public Iterator<String> iterator() {
		// The iterator is read-only, but getRecentList() returns the live list. Changes made
		// through that list are saved only with the next add, remove or clear.
		return Collections.unmodifiableCollection(recent).iterator();
	}
	
	public List<String> getRecentList() {
		return recent;
	}
	
	public String getElementByIndex(int index) {
		// An index at or past the size gives null; a negative index throws.
		if (index < recent.size()) {
			return recent.get(index);
		} else {
			return null;
		}
	}
	
	private void storeDataArrayList(){ 		
		// get the ',' separated string of words to store; '%' and ',' in a word are escaped 	
		StringBuffer buffer = new StringBuffer();
		for(String s : recent){ 			
			buffer.append(s.replace("%", "%25").replace(",", "%2C")).append(",");
		}
		if (buffer.length() > 0) {
			// Drops the trailing comma, e.g. [a,b] is stored as "a,b".
			buffer.deleteCharAt(buffer.lastIndexOf(","));
		}
				
		// store that string corresponding to key 		
		editor.putString(KEY_ARRAY_LIST, buffer.toString()); 		
		// commit() writes synchronously before returning.
		editor.commit(); 	
	}
	
	private void readDataArrayList(){ 		
		// get the stored value by key 		
		String strWords = pref.getString(KEY_ARRAY_LIST, null);

		// check if the value is null or empty 		
		if(strWords != null && !strWords.isEmpty()){ 			
			// split the strWords into individual words and add each into recent 		
			for(String word : strWords.split(",")){ 				
				recent.add(word.replace("%2C", ",").replace("%25", "%")); 			
			} 		
		} 	
	}
}
