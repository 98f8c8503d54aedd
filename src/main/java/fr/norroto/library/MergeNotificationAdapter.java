/*
 * Joins several ListAdapters into one list by laying their rows end to end in the order of pieces.
 * Each position-based method walks pieces and subtracts each piece's count until the position
 * falls inside one piece, then hands that piece the local position. View types and sections are
 * offset in the same way, so each piece keeps its own numbering. Pieces are expected in
 * header/child pairs, a ListTitleAdapter followed by its NotificationAdapter, and the move methods
 * swap those pairs. An observer on each piece forwards its changes to this adapter's observers.
 */
package fr.norroto.library;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class MergeNotificationAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * The order in this list is the order in which rows are shown.
     */
    protected ArrayList<ListAdapter> pieces=new ArrayList<ListAdapter>();
    protected String noItemsText;
    private AdapterView.OnItemClickListener onItemClickListener;
    
    
    public void addAdapter(ListAdapter adapter) {
    	pieces.add(adapter);
    	// Without this observer, changes inside a piece would not reach the list that shows this
    	// adapter.
    	adapter.registerDataSetObserver(new CascadeDataSetObserver());
    }
    
    public void removeAdapter(ListAdapter adapter) {
    	pieces.remove(adapter);
    	
    	this.notifyDataSetChanged();
    }
    
    /**
     * Swaps a header with the nearest header above it, then moves the header's child to just after
     * the new spot. For example, moving T1 in [T0, N0, T1, N1]: the scan finds T0 at 0, the first
     * swap gives [T1, N0, T0, N1], and swapping N1 into index 1 gives [T1, N1, T0, N0]. Other
     * adapters, and a header that is already first, are left alone.
     */
    public void moveUpAdapter(ListAdapter adapter) {
    	if ( adapter instanceof ListTitleAdapter ) {
    		int index = pieces.indexOf(adapter);
    		if ( index > 0 ) {
    			for(int i = index - 1; i >=0; i--) {
    				ListAdapter item = pieces.get(i);
    				if ( item instanceof ListTitleAdapter ) {
    					Collections.swap(pieces, index, i);
    	    	    	this.notifyDataSetChanged();
    	    	    	// Now switch element child
    	    	    	ListTitleAdapter title = (ListTitleAdapter) adapter;
    	    	    	NotificationAdapter parent = title.getParentAdapter();
    	    	    	if ( parent != null ) {
    	    	    		int index_r = pieces.indexOf(parent);
    	    	    		// The header now sits at i, so its child goes to i + 1, and the row
    	    	    		// that was there moves to the child's old place.
    	    	    		Collections.swap(pieces, index_r, i + 1);
    	    	        	this.notifyDataSetChanged();
    	    	    	}
    					break;
    				}
    			}
    		} else {
    		}
    	} else {
    	}
    }

    /**
     * The same pair swap, but in the downward direction. Moving T0 in [T0, N0, T1, N1]: the scan
     * finds T1 at 2, the first swap gives [T1, N0, T0, N1], and swapping N0 to index 3 gives [T1,
     * N1, T0, N0].
     */
    public void moveDownAdapter(ListAdapter adapter) {
    	if ( adapter instanceof ListTitleAdapter ) {
    		int index = pieces.indexOf(adapter);
    		if ( index < pieces.size() -1 ) {
    			// The scan stops before the last index, so a header in the last slot is never
    			// chosen as the swap target.
    			for(int i = index + 1; i < pieces.size() - 1; i++) {
    				ListAdapter item = pieces.get(i);
    				if ( item instanceof ListTitleAdapter ) {
    					Collections.swap(pieces, index, i);
    	    	    	this.notifyDataSetChanged();
    	    	    	// Now switch element child
    	    	    	ListTitleAdapter title = (ListTitleAdapter) adapter;
    	    	    	NotificationAdapter parent = title.getParentAdapter();
    	    	    	if ( parent != null ) {
    	    	    		int index_r = pieces.indexOf(parent);
    	    	    		Collections.swap(pieces, index_r, i + 1);
    	    	        	this.notifyDataSetChanged();
    	    	    	}
    					break;
    				}
    			}
    		} else {
    		}
    	} else {
    	}

	}
    
    
    /**
     * For example, with piece counts [1, 3], position 2 is past the first piece (2 >= 1), becomes
     * 1, and is local position 1 of the second piece. A position past all pieces gives null.
     */
    @Override
    public Object getItem(int position) {
    	for (ListAdapter piece : pieces) {
    		int size = piece.getCount();
    		
    		if (position < size) {
    			return(piece.getItem(position));
    		}
    		
    		position -= size;
    	}

    	return(null);
    }

    @Override
    public long getItemId(int position) {
    	for (ListAdapter piece : pieces) {
    		int size = piece.getCount();
    		
    		if (position < size) {
    			return(piece.getItemId(position));
    		}
    		
    		position -= size;
    	}

    	return(-1);
    }

    /**
     * This forwards the delete only to header or notification pieces, using the local position; it
     * returns false when no row matches.
     */
    public boolean deleteItem(int position) {
    	for (ListAdapter piece : pieces) {
    		int size = piece.getCount();
    		
    		if (position < size) {
    			if ( piece instanceof ListTitleAdapter)
    				return(((ListTitleAdapter) piece).deleteItem(position));
    			if ( piece instanceof NotificationAdapter)
    				return(((NotificationAdapter) piece).deleteItem(position));
    		}
    		
    		position -= size;
    	}

		return false;
	}


    public void setNoItemsText(String text) {
        noItemsText=text;
    }
    
    public ListAdapter getAdapter(int position) {
        for (ListAdapter piece : pieces) {
            int cnt = piece.getCount();

            if (position < cnt) {
                return (piece);
            }

            position -= cnt;
        }

        return (null);
    }

    /**
     * When every piece is empty and placeholder text is set, one row is reported so getView can
     * show that text.
     */
    @Override
    public int getCount() {
        int count = 0;

        for (ListAdapter piece : pieces) {
            count += piece.getCount();
        }

        if ( count == 0 && noItemsText != null )
            return (1);

        return (count);
    }

    /**
     * The total is the sum of each piece's type counts, so no two pieces share a type id. It is at
     * least 1, because a list needs one type even with no pieces.
     */
    @Override
    public int getViewTypeCount() {
        int count = 0;

        for (ListAdapter piece : pieces) {
        	count += piece.getViewTypeCount();
        }

        return (Math.max(count, 1));
    }

    /**
     * A piece's local type is shifted by the type counts of the pieces before it. With a header of
     * one type followed by an IOAdapter of four, an IOAdapter switch row (local 2) becomes 1 + 2 =
     * 3.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 0;

        for (ListAdapter piece : pieces) {
            int cnt = piece.getCount();

            if (position < cnt) {
                return (type + piece.getItemViewType(position));
            }

            position -= cnt;
            type += piece.getViewTypeCount();
        }

        // This is reached only by the placeholder row. -1 is the list's ignore value, so that view
        // is not recycled.
        return (-1);
    }

	/**
	 * Returning false makes the list ask isEnabled for each row, and each piece answers for its
	 * own rows.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return(false);

    }

    @Override
    public boolean isEnabled(int position) {
    	for (ListAdapter piece : pieces) {
    		int size = piece.getCount();
    		
    		if (position < size) {
    			return(piece.isEnabled(position));
    		}
    		
    		position -= size;
    	}

    	return(false);
    }

    @Override
    public View getView(int position, View convertView,
    		ViewGroup parent) {
    	for (ListAdapter piece : pieces) {
    		int size = piece.getCount();

        	if (position < size) {
        		// The piece gets the recycled view as it is. Type offsets make sure it only
        		// receives views of its own kinds.
        		return(piece.getView(position, convertView, parent));
    		}
    		
        	position -= size;
    	}

        // Past the last real row, which can only be the placeholder row, a plain TextView is built
        // with the no-items text.
        if (noItemsText != null) {
            TextView tv = new TextView(parent.getContext());
            tv.setText(noItemsText);

            return (tv);
        }

        return (null);
    }

    /**
     * Section numbers run across the pieces that index sections. The requested section is reduced
     * by each such piece's section count until it falls inside one, and the result is that piece's
     * local row plus the rows of the pieces before it. Out-of-range sections give 0.
     */
    public int getPositionForSection(int section) {
        int position = 0;

        for (ListAdapter piece : pieces) {
            if ( piece instanceof SectionIndexer ) {
                SectionIndexer s = (SectionIndexer)piece;
                Object[] sections = s.getSections();
                int numSections = (sections != null) ? sections.length : 0;

                if (section < numSections) {
                    return (position + s.getPositionForSection(section));
                }

                if (sections != null) {
                    section -= numSections;
                }
            }

            position += piece.getCount();
        }
        return (0);
    }

    /**
     * The reverse mapping: sections of the pieces before the row are counted up and added to the
     * owning piece's local section. A row in a piece without sections gives 0.
     */
    public int getSectionForPosition(int position) {
        int section = 0;

        for (ListAdapter piece : pieces) {
            int size = piece.getCount();

            if (position < size) {
                if (piece instanceof SectionIndexer) {
                    return (section + ((SectionIndexer)piece).getSectionForPosition(position));
                }

                return (0);
            }

            if ( piece instanceof SectionIndexer ) {
                Object[] sections = ((SectionIndexer)piece).getSections();

                if (sections != null) {
                    section += sections.length;
                }
            }

            position -= size;
        }

        return (0);
    }

    /**
     * Joins all pieces' sections in order; with none at all it returns null instead of an empty
     * array.
     */
    public Object[] getSections() {
        ArrayList<Object> sections = new ArrayList<Object>();

        for (ListAdapter piece : pieces) {
            if (piece instanceof SectionIndexer ) {
                Object[] curSections = ((SectionIndexer)piece).getSections();

                if (curSections != null) {
                    for( Object c : curSections)
                        sections.add(c);
                }
            }
        }

        if (sections.size() == 0) {
            return (null);
        }

        return (sections.toArray(new Object[0]));
    }

    /**
     * Passed to each piece so that its changes and invalidations show up as changes of the whole
     * joined list.
     */
    private class CascadeDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    }

}
