/*
 * Supplies a single header row that shows a server's title and an arrow icon. When a
 * NotificationAdapter is attached, tapping the arrow calls its collapseExpand and then sets the
 * arrow to match isCollapse. Without one, the header is only a title.
 */
package fr.norroto.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ListTitleAdapter extends BaseAdapter {

    LayoutInflater  mInflater;
    Context         context;
    Server          mServer;
	NotificationAdapter mParentAdapter ;

    /**
     * With no parent adapter the arrow is shown but tapping it does nothing.
     */
    public ListTitleAdapter(Context context2, Server server) {
    	this( context2, server, null);
    }
    
    public ListTitleAdapter(Context context2, Server _server, NotificationAdapter parent) {
        context = context2;
        mServer = _server;
    	if ( parent != null) {
    		mParentAdapter =  parent;
    	}
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The header is always exactly one row. The parent's count is read, but the value is not used.
     */
    @Override
    public int getCount() {
    	if( mParentAdapter != null)
    		mParentAdapter.getCount();
    	
        return 1;
    }

	/**
	 * Nothing is removed here; the call only tells observers to refresh, and it reports success.
	 */
	public boolean deleteItem(int position) {
		this.notifyDataSetChanged();
		return true;
	}

    /**
     * There is only one row, so the position is ignored and the server is returned.
     */
    @Override
    public Object getItem(int position) {
        return mServer;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        // A fresh view is inflated on every call and convertView is never reused, so each bind
        // sets the title and the listener again.
        view =  mInflater.inflate(R.layout.list_header_complex, parent, false);

        TextView txtTitle = (TextView )view.findViewById(R.id.list_header_complex_title);
        txtTitle.setText( mServer.getTitle() );
        
        final ImageView imageView = (ImageView)view.findViewById(R.id.list_header_complex_arrow);
        imageView.setOnClickListener(new ImageView.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		if ( mParentAdapter != null )
        		{
        			// The state is toggled first and then read back, so the icon shows the new
        			// state: up when collapsed, down when expanded.
        			mParentAdapter.collapseExpand();
        			if ( mParentAdapter.isCollapse() )
        				imageView.setImageResource(R.drawable.ic_stat_keyboard_arrow_up);
        			else
        				imageView.setImageResource(R.drawable.ic_stat_keyboard_arrow_down);
        		}
			}
		});

    	// This sets the icon from the current state when the row is built, so a rebuilt row
    	// matches the parent.
    	if ( mParentAdapter != null )
    	{
    		if ( mParentAdapter.isCollapse() )
				imageView.setImageResource(R.drawable.ic_stat_keyboard_arrow_up);
			else
				imageView.setImageResource(R.drawable.ic_stat_keyboard_arrow_down);
    	}

        return view ;

    }

    public NotificationAdapter getParentAdapter() {
    	return mParentAdapter;
    }

}
