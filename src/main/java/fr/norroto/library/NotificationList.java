/*
 * Shows the stored notifications grouped by server, lets the user delete or reorder them, and
 * opens a tapped notification in NotificationDisplay. fillData reads each server and its
 * notifications from the shared DatabaseAdapter, turns them into a header adapter plus a group
 * adapter, and chains them all into one MergeNotificationAdapter. Menu handlers change the
 * database and stored files first and then update that merged adapter, either in place or by
 * calling fillData again. A broadcast with action "finish" closes the activity. Focus is counted
 * on the Application in onResume and onPause.
 */
package fr.norroto.library;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationList  extends ListActivity {  
    public static final int NOTIFICATION_DISPLAY = 0;
    static final int CONNECTION_LOST_DIALOG = 0;
    private Application m_p_Application;
    private DatabaseAdapter m_DbHelper;
    private BroadcastReceiver m_FinishReceiver;

    /**
     * Built afresh by each fillData call. Its positions mix header rows, whose item is a Server,
     * with notification rows, whose item is a Notification, and the menu and click handlers pick
     * their action from that item type.
     */
    private MergeNotificationAdapter m_ListAdapter;
	
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
		
        // Gives the caller RESULT_OK with an empty Intent unless a later call sets another result.
        setResult(RESULT_OK, new Intent());
                
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getListView().setFitsSystemWindows(true);
        
        m_p_Application = (Application)getApplication();
        m_DbHelper = m_p_Application.getM_DbModel();
        setTitle(R.string.notification_list_title);
        m_FinishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		// From Android 13 an export flag can be passed; RECEIVER_NOT_EXPORTED accepts the "finish"
		// broadcast only from this app.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(m_FinishReceiver, new IntentFilter("finish"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(m_FinishReceiver, new IntentFilter("finish"));
		}
                
        fillData();

        setListeners();    
    }
    

    @Override
	protected void onResume() {
		// Paired with decCounterFocus in onPause, so the Application's counter goes up and down
		// once per visible period.
		m_p_Application.incCounterFocus();
		if(m_ListAdapter != null) {
			// Redraws the existing rows without reloading the database, for example after
			// returning from NotificationDisplay.
			m_ListAdapter.notifyDataSetChanged();
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		m_p_Application.decCounterFocus();
		super.onPause();
	}	
	
    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate; without it the activity's receiver would stay
        // registered after it is gone.
        unregisterReceiver(m_FinishReceiver);
        m_FinishReceiver = null;
        super.onDestroy();
    }

    

    
    /**
     * Rebuilds the whole list from the database and replaces the current list adapter. For
     * example, with servers A (2 notifications), B (none) and C (1), the merged adapter gets the
     * header for A, A's group, the header for C and C's group. B gets no header, and only C's
     * group is collapsed.
     */
    private void fillData() {
    	/* charger tous les serveurs ayant des notifications*/
    	m_ListAdapter = new MergeNotificationAdapter();
    	Cursor l_CursorServer = m_DbHelper.readAllServer();
    	// On an empty server cursor the loop is skipped and an empty merged adapter is still set.
    	if(l_CursorServer.moveToFirst()) {
	    	do {
	    		/* charger toutes les notifications pour chaque serveur */
	    		Cursor l_CursorNotification = m_DbHelper.readAllNotificationForServer(l_CursorServer.getLong(l_CursorServer.getColumnIndexOrThrow("_id")));
	    		
	    		if(l_CursorNotification.moveToFirst()) {

		    		/* créer un adaptateur pour la zone de titre et un pour les notifications de chaque groupe */
		    		ArrayList<Notification> l_BundleList = new ArrayList<Notification>();
		    		do {
		    			// getColumnIndexOrThrow throws IllegalArgumentException if a column name
		    			// is missing from the cursor, so these names must match the query's
		    			// columns.
		    			Notification l_Notification = new Notification(l_CursorNotification.getLong(l_CursorNotification.getColumnIndexOrThrow("_id")),
		    					l_CursorNotification.getLong(l_CursorNotification.getColumnIndexOrThrow("id_server")),
		    					l_CursorNotification.getString(l_CursorNotification.getColumnIndexOrThrow("id_message_google")),
		    					l_CursorNotification.getString(l_CursorNotification.getColumnIndexOrThrow("title")),
		    					l_CursorNotification.getString(l_CursorNotification.getColumnIndexOrThrow("date")),
		    					l_CursorNotification.getString(l_CursorNotification.getColumnIndexOrThrow("url")),
		    					l_CursorNotification.getString(l_CursorNotification.getColumnIndexOrThrow("name")),
		    					l_CursorNotification.getString(l_CursorNotification.getColumnIndexOrThrow("manifest")),
		    					l_CursorNotification.getString(l_CursorNotification.getColumnIndexOrThrow("type")),
		    					l_CursorNotification.getString(l_CursorNotification.getColumnIndexOrThrow("body")));
		    			l_BundleList.add(l_Notification);
		    		} while(l_CursorNotification.moveToNext());
		    		NotificationAdapter l_Adapter = new NotificationAdapter(NotificationList.this, 0, l_BundleList);
		    		Server l_Server = new Server(l_CursorServer.getLong(l_CursorServer.getColumnIndexOrThrow("_id")),
		    				l_CursorServer.getString(l_CursorServer.getColumnIndexOrThrow("product_code")),
		    				l_CursorServer.getString(l_CursorServer.getColumnIndexOrThrow("name")));
		    		
		    		/* par défaut, seul le premier groupe n'est pas replié */
		    		if(m_ListAdapter.getCount() > 0) l_Adapter.collapseExpand();
					// The header goes in before its group so it sits above its rows. The header
					// also receives the group adapter, which DELETE_SECTION later gets back
					// through getParentAdapter.
					m_ListAdapter.addAdapter(new ListTitleAdapter(NotificationList.this, l_Server, l_Adapter));
		    		m_ListAdapter.addAdapter(l_Adapter);
	    		}
	    		// Closed for every server, including servers whose cursor was empty.
	    		l_CursorNotification.close();
	    	} while(l_CursorServer.moveToNext());
    	}
    	l_CursorServer.close();
        setListAdapter(m_ListAdapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    
    private void setListeners() {
        // Routes long presses on rows to onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(getListView());
    }
	
    
    
    //--------------------------------------------------------
    //          OPTION MENU
    //--------------------------------------------------------
    
    public static final int DELETE_ALL_NOTIFICATION = Menu.FIRST;
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
            super.onCreateOptionsMenu(menu);
            menu.add(Menu.NONE, DELETE_ALL_NOTIFICATION, 1, R.string.general_delete_all);
            return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
            
        switch (item.getItemId()) {
            case DELETE_ALL_NOTIFICATION:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.notification_list_alert_dialog_body_confirm_delete_all)
                        .setNegativeButton(R.string.general_cancel, null)
                        .setPositiveButton(R.string.general_delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface p_DialogInterface, int p_Which) {
                                    // Stored files are removed first, then the notification rows.
                                    // fillData then rebuilds the list, which is now empty.
                                    Notification.deleteAllData(getApplicationContext());
                                    m_DbHelper.deleteAllNotification();
                                    fillData();
                                }
                        }).show();
                break;
        }

        // Reached for handled items too, so the superclass result is returned in every case.
        return super.onMenuItemSelected(featureId, item);
    }

    
	
    //--------------------------------------------------------
    //          CONTEXT OPTION MENU
    //--------------------------------------------------------
    
	
	public static final int DELETE_SECTION = Menu.FIRST + 1;
	/**
	 * IDs follow DELETE_ALL_NOTIFICATION (Menu.FIRST) at offsets 1 to 4, so no two items share an
	 * ID.
	 */
	public static final int DELETE_NOTIFICATION = Menu.FIRST + 2;
	public static final int MOVE_UP_SECTION = Menu.FIRST + 3;
	public static final int MOVE_DOWN_SECTION = Menu.FIRST + 4;

	@Override  
    public void onCreateContextMenu(ContextMenu l_Menu, View p_View, ContextMenu.ContextMenuInfo l_MenuInfo) {
        super.onCreateContextMenu(l_Menu, p_View, l_MenuInfo);

        // A ListView registered for context menus provides AdapterContextMenuInfo, whose position
        // indexes the merged adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) l_MenuInfo;

        Object l_Object = m_ListAdapter.getItem(info.position);
        // A header row gets move up, move down and delete-section, and a notification row gets
        // only delete. Rows of any other type get a header-less, empty menu.
        if(l_Object instanceof Server) {
        	l_Menu.setHeaderTitle(((Server)l_Object).getTitle());
    		l_Menu.add(Menu.NONE, MOVE_UP_SECTION, 0, R.string.context_menu_up);
    		l_Menu.add(Menu.NONE, MOVE_DOWN_SECTION, 0, R.string.context_menu_down);
    		l_Menu.add(1, DELETE_SECTION, 0, R.string.context_menu_delete);
        }
        else if(l_Object instanceof Notification) {
        	l_Menu.setHeaderTitle(((Notification)l_Object).getTitle());
        	l_Menu.add(Menu.NONE, DELETE_NOTIFICATION, 0, R.string.context_menu_delete);
        }
    }
	

	   
    @Override  
	public boolean onContextItemSelected(MenuItem p_Item) {  
        // info is also captured by the confirm-dialog callback, so its position is read again only
        // when the user confirms.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) p_Item.getMenuInfo();
            
        switch(p_Item.getItemId()) {  
            case DELETE_SECTION: {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.notification_list_alert_dialog_body_confirm_delete_all_notifications_from_server)
                        .setNegativeButton(R.string.general_cancel, null)
                        .setPositiveButton(R.string.general_delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The item is fetched at confirm time; it is assumed to still
                                    // be the Server header the menu was opened on.
                                    Server l_Server = (Server) m_ListAdapter.getItem(info.position);
                                    try {
                                        /* suppression des notification */
                                        Notification.deleteDataForURL(getApplicationContext(), new URL("http://empty.host/" + l_Server.getProductCode().replaceAll("[ -]", "")));
                                        /* suppression du serveur */
                                        m_DbHelper.deleteServer(l_Server.getId());
                                        /* suppression des ListAdapter */
                                        ListTitleAdapter l_ListGroupAdapter = (ListTitleAdapter) m_ListAdapter.getAdapter(info.position);
                                        // The group adapter is removed, then its header, so
                                        // neither stays in the list without the other.
                                        m_ListAdapter.removeAdapter(l_ListGroupAdapter.getParentAdapter());
                                        m_ListAdapter.removeAdapter(l_ListGroupAdapter);
                                    }
                                    catch (MalformedURLException e) {
                                        e.printStackTrace();
                                    }
                                }
                        }).show();
                break;
            }

            case DELETE_NOTIFICATION:  
                Notification l_NotificationToDelete = (Notification) m_ListAdapter.getItem(info.position);
                /* effacement du fichier contenant le thumbnail */
                String l_URLThumbnailString = (String) l_NotificationToDelete.getManifest("thumbnail");   
                try {
                    Notification.deleteDataForURL(NotificationList.this, new URL(l_URLThumbnailString));
                } catch (MalformedURLException e) {
                     e.printStackTrace();
                }
                /* effacement des médias */
                JSONArray l_MediasJSON = (JSONArray) l_NotificationToDelete.getManifest("medias");

                // Without a "medias" entry only the thumbnail is removed. The try sits inside the
                // loop, so one bad entry does not stop the deletion of the others.
                if(l_MediasJSON != null) {
                    String[] l_MediasList = new String[l_MediasJSON.length()];
                    for(int i=0; i<l_MediasJSON.length(); i++) {
                        try {
                            l_MediasList[i] = l_MediasJSON.getJSONObject(i).getString("url");
                            Notification.deleteDataForURL(NotificationList.this, new URL(l_MediasList[i]));
                        } catch (JSONException e) {
                                e.printStackTrace();
                        } catch (MalformedURLException e) {
                                e.printStackTrace();
                        }
                    }
                }
                /* suppression des notification */
                m_DbHelper.deleteNotification(l_NotificationToDelete.getId());
                /* suppression du serveur si le groupe ne contient plus de notification */
                if(m_DbHelper.notificationIsEmptyForServer(l_NotificationToDelete.getId_server()))
                    m_DbHelper.deleteServer(l_NotificationToDelete.getId_server());
                /* suppression des ListAdapter */
                m_ListAdapter.deleteItem(info.position);
                if(m_DbHelper.notificationIsEmptyForServer(l_NotificationToDelete.getId_server())) fillData();
                break;


			case MOVE_UP_SECTION: {
				// This option exists only on header rows, so the adapter at this position is a
				// ListTitleAdapter.
				ListTitleAdapter l_ListGroupAdapter = (ListTitleAdapter) m_ListAdapter.getAdapter(info.position);
				m_ListAdapter.moveUpAdapter(l_ListGroupAdapter);
				// Saves the new order after each move so a later fillData shows the groups in the
				// same order.
				memorizeRankServer();
				break;
			}

			case MOVE_DOWN_SECTION: {
				ListTitleAdapter l_ListGroupAdapter = (ListTitleAdapter) m_ListAdapter.getAdapter(info.position);
				m_ListAdapter.moveDownAdapter(l_ListGroupAdapter);
				memorizeRankServer();
				break;
			}
                
            default:
                return super.onContextItemSelected(p_Item);
            }

        // Cases that break out also end in the superclass call, as does the default.
        return super.onContextItemSelected(p_Item);
    } 
    
    
    
    
    /**
     * Stores each header's list position as its server's rank. Ranks are therefore gaps between
     * positions, not 0, 1, 2: if the first header has two rows showing below it, the ranks are 0
     * and 3. Only their relative order carries over.
     */
    private void memorizeRankServer() {
    	for(int i=0; i < m_ListAdapter.getCount(); i++) {
    		if(m_ListAdapter.getAdapter(i) instanceof ListTitleAdapter) {
    			// getItem on a header position returns the Server, as fillData set it up.
    			Server l_Server = (Server) m_ListAdapter.getItem(i);
    			m_DbHelper.setRankServer(l_Server.getId(), i);
    		}
    	}
    }
    
    
            
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);

            Object l_Object = m_ListAdapter.getItem(position);
            // Only notification rows open a screen. Header taps do nothing here beyond the
            // superclass call.
            if(l_Object instanceof Notification) {
	            Intent l_IntentNotificationDisplay = new Intent(NotificationList.this, NotificationDisplay.class);
	            Bundle l_BundleToSend = new Bundle();
	            l_BundleToSend.putString("class_from", NotificationList.class.toString());
	            // putSerializable only compiles if Notification is Serializable; the receiving
	            // screen gets the notification and the name of this class.
	            l_BundleToSend.putSerializable("notification", (Notification) l_Object);
	            l_IntentNotificationDisplay.putExtras(l_BundleToSend);
	            startActivity(l_IntentNotificationDisplay);
            }
    }
}
