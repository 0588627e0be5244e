package com.britetia.equinedrugs;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MainListArrayAdapter extends ArrayAdapter<Drug> implements SectionIndexer, Filterable {

	private List<Drug> DATA;
	private List<Drug> catDATA;
	private List<Drug> subDATA;
	private LayoutInflater mInflater;

	public static class ViewHolder {
		public TextView title;
		public TextView tradenames;
	}

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
	HashMap<String, ArrayList<Drug>> drugsForTradeNames;
	HashMap<String, Integer> alphaIndexer;
	String[] sections;
	private int numTradenameMatches=0;
	private int numGenericMatches=0;
	private int numSections; // number of different sections
	private int[] sectionCount; // number of items within each section
	private int[] sectionStart; // start indexes of each section
	private String[] sectionTitles; // title displayed for each section
	private boolean filteredResults;
	private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
	private MainWindow mWindow;
	

	public MainListArrayAdapter(MainWindow context, List<Drug> drugs) {
		super(context, 0);
		this.DATA = drugs;
		catDATA = drugs;
		subDATA = drugs;
		mWindow = context;	
		filteredResults = false;
		mInflater = LayoutInflater.from(context);	
		drugsForTradeNames = new HashMap<String, ArrayList<Drug>>();
		alphaIndexer = new HashMap<String, Integer>();		
		
		sectionCount = new int[26];
		sectionStart = new int[26];
		sectionTitles = new String[26];
		
		initialiseSections(drugs);
		
		//generate dictionary of trade names to drugs
		for (Drug drg : drugs) {
			AddToTradeNameDictionary(drg);
		}

		Set<String> keys = alphaIndexer.keySet();

		Iterator<String> it = keys.iterator();
		ArrayList<String> keyList = new ArrayList<String>();
		while (it.hasNext()) {
			String key = it.next();
			keyList.add(key);
		}
		Collections.sort(keyList);
		// Sections are built once here from the letters seen, sorted, and are not rebuilt when the
		// category changes.
		sections = new String[keyList.size()];
		keyList.toArray(sections);
		
	}
	

	public void AddToTradeNameDictionary(Drug drug) {
		// Trade names are split on comma plus space, each piece becoming its own key.
		String[] listItems = drug.tradenames.split(", ");
		for (String tradename : listItems) {

			if (drugsForTradeNames.get(tradename) != null) {

				drugsForTradeNames.get(tradename).add(drug);

			} else {

				ArrayList<Drug> list = new ArrayList<Drug>();
				list.add(drug);
				drugsForTradeNames.put(tradename, list);
			}

		}

		
	}

	
	public void initialiseSections(List<Drug> drugs){
		
		int i;
		// initialise pointers into data; letters are indexed afresh for each list
		alphaIndexer.clear();
		for (i = 0; i < 26; i++) {
			sectionCount[i] = 0;
		}

		// compute size of each section
		int N = drugs.size();
		for (Drug drg : drugs) {
			String name = drg.drug;
			// Precondition: every name starts with a letter a to z in either case, and the list is
			// sorted so each letter's drugs sit together.
			int index = name.toLowerCase().charAt(0) - 'a'; //assume a..z
			sectionCount[index]++;
		}

		// count number of non-empty sections
		numSections = 0;
		for (i = 0; i < 26; i++) {
			if (sectionCount[i] > 0)
				numSections++;
			sectionStart[i] = -1;
		}

		// we need to set sectionStart so that it accounts for blank sections
		int sect = numSections - 1;
		// Requires a non-empty list; sect counts down from the last section as the first letter
		// changes.
		String name = drugs.get(N - 1).drug;
		int index = name.toLowerCase().charAt(0) - 'a';
		for (i = N - 1; i >= 0; i--) {
			name = drugs.get(i).drug;
			int index2 = name.toLowerCase().charAt(0) - 'a';
			if (index2 != index) {
				sect--;
				index = index2;
			}
			// Walking backwards, the last write for each letter is its first drug, so the value is
			// that letter's header row: data index plus one header per earlier section. With 13
			// drugs under A, B's first drug has index 13 and sect 1, so B maps to row 14.
			alphaIndexer.put(name.substring(0, 1), i + sect);
			if (sect >= 0) {
				sectionStart[sect] = i;
				sectionTitles[sect] = name.substring(0, 1);
			}
		}
		
		while (!mSeparatorsSet.isEmpty()){
			mSeparatorsSet.remove(mSeparatorsSet.first());
		}
		
		for (i=0;i<numSections;i++){
			// Turns a data index into a list position by adding one row for each header above it;
			// the set then marks exactly those rows as separators.
			sectionStart[i]+=i;
			mSeparatorsSet.add(sectionStart[i]);
		}
		
		
	}

	/**
	 * Marks the given position as a separator row
	 */
	public void addSeparatorItem(final String item, final int position) {
		mSeparatorsSet.add(position);
	}

	
	/**
	 * There are 2 view types - item and separator
	 */
	@Override
	public int getViewTypeCount() {
		if(filteredResults)
			return TYPE_MAX_COUNT;
		else
			return TYPE_MAX_COUNT;
	}

	/**
	 * Returns the view type (item or separator) for each row
	 */
	@Override
	public int getItemViewType(int position) {
		if(filteredResults){
			// Row 0 is the TradeNames header and the row right after the trade-name matches is the
			// Generic header.
			return (position==0)||(position==numTradenameMatches+1)? TYPE_SEPARATOR:TYPE_ITEM;
		}else
		return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	/** Return the section based on a normal position 
	 */
	public int sectionForPosition(int pos) {
		int i;
		for (i = 0; i < numSections; i++) {
			if ((sectionStart[i] >= 0) && (sectionStart[i] > pos))
				return i - 1;
		}
		return i - 1;
	}

	/**
	 * Returns the view for each row, either a drug item or a section header
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		int rowType = getItemViewType(position);

		ViewHolder holder = null;
		
		if (convertView == null) {
			holder = new ViewHolder();
			switch (rowType) {
			case TYPE_ITEM:
				convertView = mInflater.inflate(R.layout.rowlayout, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.tradenames = (TextView) convertView.findViewById(R.id.tradenames);
				break;
			case TYPE_SEPARATOR:
				convertView = mInflater.inflate(R.layout.list_header, null);
				holder.title = (TextView) convertView.findViewById(R.id.list_header_title);
				holder.tradenames= null;
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		//return section for data row id e.g. if A is at position 0 and B is at 13 sectionForPosition(0)=0 sectionForPosition(5)=0, sectionForPostion(13)=1
		int section = sectionForPosition(position);
		
		// Rows past the data plus headers are shown blank instead of indexing past the list.
		if ((subDATA==null || subDATA.size()+(filteredResults?2:numSections)<=position)) {
			holder.title.setText(""); //dont format the tradenames in this case just leave them with empty text
			// Header views carry no tradenames field.
			if (holder.tradenames != null)
				holder.tradenames.setText("");
			return convertView;
		}

		switch (rowType) {
		case TYPE_ITEM:
			if(!filteredResults){
				// Subtracts the section+1 headers at or above this row. With A's header at 0, its
				// 13 drugs at 1..13 and B's header at 14, row 15 gives index 13.
				holder.title.setText(subDATA.get(position - section - 1).drug); //subtract the section headers above this row
				holder.tradenames.setText("");
			}
			else{
				// Filtered layout: header at 0, trade-name matches at 1..numTradenameMatches, the
				// Generic header next, and generic matches after it with two header rows to skip.
				if(position<numTradenameMatches+1){
					holder.title.setText(subDATA.get(position - 1).drug);
					holder.tradenames.setText(subDATA.get(position - 1).tradenames);}
				else{
					holder.title.setText(subDATA.get(position - 2).drug);
					holder.tradenames.setText(subDATA.get(position- 2).tradenames);
				}
				
			}
				break;
			case TYPE_SEPARATOR:
				if(filteredResults){
					if(position==0)
						holder.title.setText("TradeNames (" +numTradenameMatches+ " matches)");
					else
						holder.title.setText("Generic (" +numGenericMatches+ " matches)");
				}
				else
					holder.title.setText(sectionTitles[section]);				
				break;
			}
		return convertView;
	}

	@Override
	public String toString() {
		return null;
	}

	/** Returns how many objects the list holds. i.e. Data records and separator headers
	 * Returns 0 if no drugs exist at all
	 *  
	 */
	@Override
	public int getCount() {
		if(subDATA==null)
			return 0;
		if(filteredResults)			
			return numTradenameMatches+numGenericMatches+2;//titles count also
		else
			return catDATA.size() + numSections;
	}

	/** Indicates whether all the items in this adapter are enabled. A return value of false indicates 
	 * that at least one item is disabled.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/** Returns false/true depending on whether the selected item is displayed as an item or a header
	 */
	@Override
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != TYPE_SEPARATOR);
	}

	// returns the actual rowID for the drug(word)
	public int PositionToDataIndex(int position) {
		//substract 1 as the first position is blank for headers, and 1 more for each later header passed
		int offset=1;
		for (int i = 1; i < numSections; i++) {
			if(position>=sectionStart[i]){
				offset++;
			}
			else
				break;
		}
		
		return position-offset;		
	}
	
	/**
	 * Return a drug(word) from the main data set by looking up a numeric ID
	 * getItem must be modified to account N number of additional rows, where N is the number of SECTIONS
	 */
    @Override
    public Drug getItem(int position)
    {
    	// we need to calculate how many sections sectionStart[x] <= position
    	
    	int i;
    	int sec;
        Drug drg = null;      
        if (subDATA!=null){
        	int index=0;
        	if(filteredResults){
        		index=position-1;
        		// Skips the Generic header once past it. The header row itself maps to the first
        		// generic drug, and isEnabled disables header rows.
        		if(index>numTradenameMatches)
        			index--;
        	}
        	else{        	
        		sec = 0;
        		for (i = 0; i < numSections; i++) {
        			// The count includes a header at this exact position, so a header row yields
        			// the drug just above it.
        			if (sectionStart[i] <= position)
        				sec++;
        		}
        		index= position - sec;
        	}
	        if (index<subDATA.size())
	        	drg = subDATA.get(index);	    

        }
        return drg;
    }
	
    
	@Override
	/**
	 * Return the row index of the ListView
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the list position to scroll to for the given section letter
	 */
	@Override
	public int getPositionForSection(int section) {
		if (sections == null || section >= sections.length)
			return 0;
		String letter = sections[section];
		// A letter missing from the current list goes to the next one that is there, or the end.
		while (!alphaIndexer.containsKey(letter) && ++section < sections.length)
			letter = sections[section];
		return alphaIndexer.containsKey(letter) ? alphaIndexer.get(letter).intValue() : getCount() - 1;
	}

	/**
	 * Always returns section 0
	 */
	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	/**
	 * Returns the section letters available for the index
	 */
	@Override
	public Object[] getSections() {
		return sections;
	}

	// Filter by category i.e. All, Antibiotics etc
	protected void FilterByCategory(String strCat) {

		ArrayList<Drug> filteredData = new ArrayList<Drug>();
		// An empty category or "All", in any case, restores the full list; otherwise a drug
		// matches on either of its two groups.
		if (strCat.length() == 0 || strCat.compareToIgnoreCase("All") == 0) {

			catDATA = DATA;
			subDATA = DATA;
		} else {
			for (Drug drg : DATA) {
				if (drg.group.compareToIgnoreCase(strCat) == 0
						|| drg.group2.compareToIgnoreCase(strCat) == 0) // sub
																		// category
																		// also
					filteredData.add(drg);
			}
			catDATA = filteredData;
			subDATA = filteredData;

		}
		filteredResults = false;
			
		// Sections must be rebuilt before notifyDataSetChanged so header positions match the new
		// list.
		initialiseSections(subDATA);
		// Posted so the scroll runs after this call returns, behind the data change below.
		mWindow.getListView().post(new Runnable(){
                @Override
                public void run() {
                	mWindow.getListView().setSelection(0);
                }
        });
				
		notifyDataSetChanged();
	}

	
	/**
	 * Filter used to search queries
	 */
	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			// The matches with their counts and mode, worked out on the filter's thread and
			// applied together on the UI thread, so the list never sees them apart.
			class SearchResults extends FilterResults {
				boolean filtered;
				int tradenameMatches;
				int genericMatches;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				
				filteredResults = ((SearchResults) results).filtered;
				numTradenameMatches = ((SearchResults) results).tradenameMatches;
				numGenericMatches = ((SearchResults) results).genericMatches;
				if(filteredResults)
				Log.d("EquineDrugs", "**** PUBLISHING RESULTS for: " + constraint +" "+numTradenameMatches+" "+numGenericMatches);
				subDATA = (List<Drug>) results.values; // has the filtered
																// values
				try {
					notifyDataSetChanged();
					
				} catch (Exception e) {
					Log.i("Equine Drugs", "Exception " + e.getMessage());
				}
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				SearchResults results = new SearchResults();
				final ArrayList<Drug> tradeNameMatchesList = new ArrayList<Drug>();
				try {
					
					if (constraint != null && constraint.toString().length() > 0) { 

						Set<String> keys = drugsForTradeNames.keySet();
						Iterator<String> it = keys.iterator();

						while (it.hasNext()) {
							String key = it.next();
							// Shorter keys are skipped so substring cannot run past their end.
							if (key.length() >= constraint.length()) {

								if (key.substring(0, constraint.length()).compareToIgnoreCase(constraint.toString()) == 0) {

									// Keys are searched across every drug given to the
									// constructor, not just the current category. A drug appears
									// once for each trade name that matches, so it can be listed,
									// and counted, more than once.
									tradeNameMatchesList.addAll(drugsForTradeNames.get(key));	
																	
								}
							}
						}
						
						Collections.sort(tradeNameMatchesList, new DrugComparator());
						results.tradenameMatches=tradeNameMatchesList.size();
						
						final ArrayList<Drug> DrugMatchesList = new ArrayList<Drug>();
						// Generic names are matched only within the current category.
						for(Drug drug: catDATA){
							if (drug.drug.length() >= constraint.length()) {

								if (drug.drug.substring(0, constraint.length()).compareToIgnoreCase(constraint.toString()) == 0) {
									DrugMatchesList.add(drug);
							}
							}
						}
						results.filtered=true;	
						
						results.genericMatches=DrugMatchesList.size();					
						Collections.sort(DrugMatchesList, new DrugComparator());

						//Now add the generic list to the tradenames list
						tradeNameMatchesList.addAll(DrugMatchesList);						
						
						// We accept the data and create a list and return it
						results.values = tradeNameMatchesList;
						results.count = tradeNameMatchesList.size();
						
					} else {
						synchronized (DATA) {
							results.filtered = false;
							// An empty constraint restores the current category list and the
							// lettered layout.
							results.values = catDATA;
							results.count = catDATA.size();
						}
					}
				} catch (Exception e) {
				}

				return results;
			}
			
		};

		return filter;
	}

}
