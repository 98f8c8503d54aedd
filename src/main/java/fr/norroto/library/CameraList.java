/*
 * Lists the cameras and the IOs of the box held by the Application in one sectioned list, and
 * keeps the IO rows current by polling each IO in turn. While the activity is resumed, a Handler
 * reruns g7IORunnable every TIMER_IO_G7_DELAY milliseconds. Each tick calls one step method, and
 * the state that step returns decides the next tick, so a request and the reading of its answer
 * never happen in the same tick. A failed answer shows the connection-lost dialog, whose OK and
 * cancel both stop polling and finish. Every way out goes through finish(), which calls stopG7 on
 * the Application.
 */
package fr.norroto.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import fr.norroto.library.device.Camera;
import fr.norroto.library.device.EbooBox;
import fr.norroto.library.device.IO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraList extends ListActivity {
	
	/**
	 * Id of the only option-menu entry, handled in onMenuItemSelected.
	 */
	public static final int MULTIVIEW = Menu.FIRST;
	
	/**
	 * Section numbers compared with what SeparatedListAdapter reports in onListItemClick; they
	 * follow the order in which fillData adds the sections.
	 */
	public static final int CAMERA_LIST_SECTION    = 0;		
	public static final int IO_LIST_SECTION        = 1;
	
	/**
	 * Stays null when the box has no IO, which is why rGetValue checks it before refreshing.
	 */
	private IOAdapter  m_IOAdapter;
	
	private Application  m_p_Application;
	private EbooBox     m_p_EbooBox;
	/**
	 * IO being polled; selectIO moves it forward along the box's IO list.
	 */
	private IO          m_p_IO;
	
	private BroadcastReceiver  m_FinishReceiver;
	
	// Gestion de l'affichage de l'état des IO
	
	private static final int TIMER_IO_G7_DELAY = 5;
	
	/**
	 * States of the IO polling loop: each Q_ state sends a request and each R_ state reads its
	 * answer, INIT only leads to SELECT_IO, and IDLE stops the loop.
	 */
	private enum IO_G7 {
		IDLE,
		INIT,
		SELECT_IO,
		Q_GET_VALUE,
		R_GET_VALUE,
		Q_SET_VALUE,
		R_SET_VALUE
	}
	
	private Handler  m_Handler;
	private IO_G7    m_IO_G7;
	
	private Runnable  g7IORunnable = new Runnable() {

		@Override
        public void run() {
	        // Reposting before the switch keeps the loop running whichever state handles this
	        // tick, and IDLE removes that posting again. A step whose request was not accepted
	        // returns its own state, so the same step retries on the next tick.
	        m_Handler.postDelayed(this, TIMER_IO_G7_DELAY);
	        
            switch (m_IO_G7) {
            case SELECT_IO:
        		m_IO_G7 = selectIO();
        		break;
        		
            case Q_GET_VALUE:
        		m_IO_G7 = qGetValue();
        		break;
        		
            case R_GET_VALUE:
        		m_IO_G7 = rGetValue();
        		break;
        		
            case Q_SET_VALUE:
        		m_IO_G7 = qSetValue();
        		break;
        		
            case R_SET_VALUE:
        		m_IO_G7 = rSetValue();
        		break;
        		
            case INIT:
            	m_IO_G7 = IO_G7.SELECT_IO;
            	break;
            	
            case IDLE:
            	m_Handler.removeCallbacks(this);
            	return;
            	
            default:
            	return;
            }
        }
	};
	
	// Gestion des dialogues
	
	static final int CONNECTION_LOST_DIALOG = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// Set up front so the caller gets RESULT_OK however this activity ends.
    	setResult(RESULT_OK, new Intent());
    	
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getListView().setFitsSystemWindows(true);

        m_p_Application = (Application) getApplication();
        m_p_EbooBox = m_p_Application.getM_p_EbooBox();
        
        setTitle(R.string.camera_list_title);
        
        // Any broadcast with the action "finish" closes this activity; on API 33 and later the
        // receiver is registered not exported, so only this app's broadcasts reach it.
        m_FinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(m_FinishReceiver, new IntentFilter("finish"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(m_FinishReceiver, new IntentFilter("finish"));
        }
        
        fillData();

        /* Gestion de l'affichage de l'état des IO */
        
        m_Handler = new Handler();
        
        // Only onCreate sets INIT, so once the loop has reached IDLE, a later onResume posts the
        // runnable again but it stops on its first tick.
        m_IO_G7 = IO_G7.INIT;
    }
    
    @Override
    protected void onResume() {
    	// Paired with decCounterFocus in onPause.
    	m_p_Application.incCounterFocus();
    	
    	m_p_Application.cameraListG7();

    	/* Lancement de la gestion de l'affichage de l'état des IO */

    	m_Handler.postDelayed(g7IORunnable, TIMER_IO_G7_DELAY);
    	
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	m_p_Application.decCounterFocus();

    	/* Arrêt de la gestion de l'affichage de l'état des IO */

    	m_Handler.removeCallbacks(g7IORunnable);
    	
    	super.onPause();
    }

    /**
     * Builds the list once from the box: one row per camera, then an IO section through IOAdapter
     * only when the box has IOs.
     */
    private void fillData() {
    	
    	/* Camera list section */
    	
    	List<Map<String, String>>  list = new ArrayList<Map<String, String>>();

        for (int i = 0; i < m_p_EbooBox.getM_CameraList().size(); i++) {
        	
        	Camera  camera = m_p_EbooBox.getM_CameraList().get(i);
        	
    		Map<String, String>  item = new HashMap<String, String>();
    		
    		// The map keys are the view ids turned into strings, matching the from array below.
    		// The image value is a drawable id as a string, which SimpleAdapter parses back into a
    		// resource id for the ImageView.
    		item.put(String.valueOf(R.id.list_item_title), camera.getM_Name());
    		
    		// Pilotable cameras get the PTZ icon, the others the fixed-camera icon.
    		if (camera.isPilotable()) {
        		item.put(String.valueOf(R.id.list_item_image), String.valueOf(R.drawable.camera_ptz));
        	} else {
        		item.put(String.valueOf(R.id.list_item_image), String.valueOf(R.drawable.camera_fix));
        	}
            
    		list.add(item);
        }
        
        SimpleAdapter  adapter =
        		new SimpleAdapter(this, list, R.layout.list_item,
        						  new String [] { String.valueOf(R.id.list_item_title),
        										  String.valueOf(R.id.list_item_image) },
        						  new int [] { R.id.list_item_title,
        									   R.id.list_item_image });
        
        /* Sections adapter */
        
        SeparatedListAdapter  sectionsAdapter = new SeparatedListAdapter(this);
        sectionsAdapter.addSection(getString(R.string.camera_list_title), adapter);
        
        /* IO section */
        
        if (m_p_EbooBox.getM_IOList().size() > 0) {
	        m_IOAdapter = new IOAdapter(this, 0, m_p_EbooBox.getM_IOList());
	        sectionsAdapter.addSection(getString(R.string.io_list), m_IOAdapter);
        }

        setListAdapter(sectionsAdapter);
    }
    
    /**
     * Picks the IO after the last one polled and wraps to the first. With three IOs and m_p_IO at
     * index 2, index becomes 3, which is past the end, so it restarts at 0. An m_p_IO no longer in
     * the list gives indexOf -1, so it also starts at 0. An IO flagged for a set is written first;
     * any other IO is only read.
     */
    IO_G7 selectIO() {
    	// With no IO the loop stops here.
    	if (m_p_EbooBox.getM_IOList().size() == 0) {
    		return IO_G7.IDLE;
    	}
    	
    	int  index;
    	
    	if (m_p_IO != null) {
    		index = m_p_EbooBox.getM_IOList().indexOf(m_p_IO);
    		index += 1;
    	}
    	else {
    		index = 0;
    	}
    	
    	if (index > (m_p_EbooBox.getM_IOList().size() - 1)) {
    		index = 0;
    	}
    	
    	m_p_IO = m_p_EbooBox.getM_IOList().get(index);
    	
		if (m_p_IO.getM_f_SetValue() == true) {
			return IO_G7.Q_SET_VALUE;
		}
		else {
			return IO_G7.Q_GET_VALUE;
		}
    }
    
    /**
     * If getValueForIO does not accept the request, the current state is returned and the request
     * is tried again on the next tick.
     */
    IO_G7 qGetValue() {
		if (m_p_EbooBox.getValueForIO(m_p_IO) == true) {
			return IO_G7.R_GET_VALUE;
		}
    	
    	return m_IO_G7;
    }
    
    /**
     * OK refreshes the IO rows only when the polled IO reports a changed value, then moves on to
     * the next IO. Any answer not listed leaves the state unchanged, so the answer is read again
     * on the next tick.
     */
    IO_G7 rGetValue() {
    	IO_G7  r = m_IO_G7;
    	
    	switch (m_p_EbooBox.answer()) {
    	case OK:
			if (m_p_IO.getM_f_ValueChanged() == true) {
				if (m_IOAdapter != null) {
					m_IOAdapter.notifyDataSetChanged();
					getListView().invalidateViews();
				}
			}
    		r = IO_G7.SELECT_IO;
    		break;
    		
    	case TIMEOUT :
    	case ERROR :
    	case NO_NETWORK :
    	case CONNECTION_CLOSED :
    		// Connection failures end polling; the dialog's buttons then close the activity.
    		showDialog(CONNECTION_LOST_DIALOG);
    		r = IO_G7.IDLE;
    		break;
    		
    	default :
    		break;
    	}
    	
    	return r;
    }
    
    IO_G7 qSetValue() {
		if (m_p_EbooBox.setValueForIO(m_p_IO) == true) {
			return IO_G7.R_SET_VALUE;
		}
    	
    	return m_IO_G7;
    }
    
    /**
     * After a successful write the set flag is cleared and the loop goes to Q_GET_VALUE, so the
     * same IO is read back before the next one is selected.
     */
    IO_G7 rSetValue() {
    	IO_G7  r = m_IO_G7;
    	
    	switch (m_p_EbooBox.answer()) {
    	case OK:
    		m_p_IO.setM_f_SetValue(false);
    		r = IO_G7.Q_GET_VALUE;
    		break;
    		
    	case TIMEOUT :
    	case ERROR :
    	case NO_NETWORK :
    	case CONNECTION_CLOSED :
    		showDialog(CONNECTION_LOST_DIALOG);
    		r = IO_G7.IDLE;
    		break;
    		
    	default :
    		break;
    	}
    	
    	return r;
    }
    
    @Override
    protected void onDestroy() {
        unregisterReceiver(m_FinishReceiver);
        m_FinishReceiver = null;
    	super.onDestroy();
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	
    	SeparatedListAdapter  listAdapter = (SeparatedListAdapter)getListAdapter();
    	// The absolute row id is mapped by SeparatedListAdapter to a section and to the position
    	// inside it; for cameras that position indexes getM_CameraList, since fillData added the
    	// rows in that order.
    	int  item_id = (int) id;
    	int  section_id = listAdapter.getItemSectionId(item_id);
    	int  relative_item_id =
    			((SeparatedListAdapter) getListAdapter()).getRelativeItemId(item_id);

    	switch (section_id) {
    	case CAMERA_LIST_SECTION :
    		Camera  camera = m_p_EbooBox.getM_CameraList().get(relative_item_id);
    		m_p_Application.setM_p_Camera(camera);
    		m_p_Application.stopG7();
    		startActivity(new Intent(this, Display.class));
    		break;
    	
    	// IO rows do nothing on click.
    	case IO_LIST_SECTION :
    		break;
    	}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, MULTIVIEW, Menu.FIRST, R.string.menu_multiview).setIcon(
				R.drawable.ic_menu_multiview);

		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		switch (item.getItemId()) {
		case MULTIVIEW:
			Intent  intent = new Intent(this, Multiview.class);
			// Multiview receives this activity's extras; the timer is then stopped and this
			// activity finished.
			intent.putExtras(getIntent());
			startActivity(intent);
			m_p_Application.setM_SettingMultiview(true);
			m_Handler.removeCallbacks(g7IORunnable);
			this.finish();
			break;
		}

		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stops polling before the default back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			m_Handler.removeCallbacks(g7IORunnable);
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void finish() {
		// Runs whether the activity closes from the back key, the menu, the broadcast or the
		// lost-connection dialog.
		m_p_Application.stopG7();
		super.finish();
	}
    
	@Override 
	protected Dialog onCreateDialog(int id) {
		// Any id other than CONNECTION_LOST_DIALOG returns null.
		Dialog dialog = null;
		
		switch (id) {
		case CONNECTION_LOST_DIALOG:
			dialog = createSimpleAlertDialog();
			((AlertDialog)dialog).setMessage(
					getResources().getString(R.string.connection_lost));
			((AlertDialog)dialog).setButton(AlertDialog.BUTTON_POSITIVE,
					getResources().getString(R.string.general_ok), connectionLostClickListener);
			((AlertDialog)dialog).setOnCancelListener(connectionLostCancelListener);
			break;

		default:
			break;
		}
		
		return dialog;
	}
	
    /**
     * OK and cancel share connectionLost, so dismissing the dialog with back also closes the
     * activity.
     */
    DialogInterface.OnClickListener connectionLostClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			connectionLost();
		}
	};
	
    DialogInterface.OnCancelListener connectionLostCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			connectionLost();			
		}
    };
    
    private Dialog createSimpleAlertDialog() {
    	AlertDialog.Builder  builder = new AlertDialog.Builder(this);
    	return builder.create();
    }
    
    private void connectionLost() {
    	// Removing the callbacks first leaves no tick posted once the activity finishes.
    	m_Handler.removeCallbacks(g7IORunnable);
		finish();
    }
}
