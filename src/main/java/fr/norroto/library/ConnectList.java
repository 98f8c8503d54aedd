/*
 * Lets the user pick one product code from a JSON list passed in the intent, then returns that
 * choice. onCreate reads the array and the current code and name. fillData sorts the array and
 * rebuilds a single-choice list with the current code checked. Tapping a row records its code and
 * name, and finish always sends both back with RESULT_OK. The two menu items re-sort the list,
 * switching direction when the same key is chosen twice.
 */
package fr.norroto.library;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import fr.norroto.library.utils.JsonArraySorter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectList extends ListActivity {
	
	/**
	 * Intent extra keys; PRODUCT_CODE and NAME are also the keys read from each JSON object and
	 * the result extras written by finish.
	 */
	public static final String  PRODUCT_CODE_ARRAY = "product_code_array";
	public static final String  PRODUCT_CODE = "product_code";
	public static final String  NAME = "name";
	
	public static final int SORT_PRODUCT_CODE = Menu.FIRST;
	public static final int SORT_NAME = Menu.FIRST + 1;
	
	private enum Sort {
		PRODUCT_CODE_ASC,
		PRODUCT_CODE_DESC,
		NAME_ASC,
		NAME_DESC
	}
	
	/**
	 * Current sort order; it starts as PRODUCT_CODE_ASC.
	 */
	private Sort  m_Sort;
	
	private Application  m_p_Application;
	
	private JSONArray  m_ProductCodeArray;
	private String     m_ProductCode;
	private String     m_Name;
	
	private BroadcastReceiver  m_FinishReceiver;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getListView().setFitsSystemWindows(true);
        
        // Without the array extra, the list is empty and the code and name start as empty strings,
        // so finish returns empty strings.
        String  json = getIntent().getStringExtra(PRODUCT_CODE_ARRAY);
        if (json != null) {
	        try {
				m_ProductCodeArray = new JSONArray(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        
	        // This code is the one fillData marks as checked.
	        m_ProductCode = getIntent().getStringExtra(PRODUCT_CODE);
	        m_Name = getIntent().getStringExtra(NAME);
        } else {
            m_ProductCodeArray = new JSONArray();
            m_ProductCode = "";
            m_Name = "";
        }
        
        m_p_Application = (Application) getApplication();
        
        setTitle(R.string.editing_connect);
        
        m_FinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        
        // A "finish" broadcast ends the activity and so also sends the result back; on API 33 and
        // later the receiver is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(m_FinishReceiver, new IntentFilter("finish"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(m_FinishReceiver, new IntentFilter("finish"));
        }
        
        m_Sort = Sort.PRODUCT_CODE_ASC;
        fillData();
    }
    
    @Override
    protected void onResume() {
    	m_p_Application.incCounterFocus();
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	m_p_Application.decCounterFocus();
    	super.onPause();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, SORT_PRODUCT_CODE, Menu.FIRST, R.string.menu_sort_product_code);
		menu.add(0, SORT_NAME, Menu.FIRST + 1, R.string.menu_sort_name);
		
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case SORT_PRODUCT_CODE:
			// Choosing the key that is already ascending flips it to descending; any other state
			// starts ascending. From PRODUCT_CODE_ASC, choosing name gives NAME_ASC, choosing name
			// again gives NAME_DESC, and then choosing product code gives PRODUCT_CODE_ASC.
			if (m_Sort == Sort.PRODUCT_CODE_ASC) {
				m_Sort = Sort.PRODUCT_CODE_DESC;
			}
			else {
				m_Sort = Sort.PRODUCT_CODE_ASC;
			}
			fillData();
			break;
			
		case SORT_NAME:
			if (m_Sort == Sort.NAME_ASC) {
				m_Sort = Sort.NAME_DESC;
			}
			else {
				m_Sort = Sort.NAME_ASC;
			}
			fillData();
			break;
		}
		
		return super.onMenuItemSelected(featureId, item);
	}
    
    /**
     * Rebuilds the adapter on every call from the array sorted by JsonArraySorter on the current
     * key and direction.
     */
    private void fillData() {        
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        ArrayList<JSONObject>              aux_list = new ArrayList<JSONObject>();
        
        JSONArray sortedProductCodeArray;
        
        switch (m_Sort) {
        case NAME_ASC:
            sortedProductCodeArray =
                    JsonArraySorter.sortByStringKey(m_ProductCodeArray, NAME, true);
            break;
            
        case NAME_DESC:
            sortedProductCodeArray =
                    JsonArraySorter.sortByStringKey(m_ProductCodeArray, NAME, false);
            break;
            
        case PRODUCT_CODE_DESC:
            sortedProductCodeArray =
                    JsonArraySorter.sortByStringKey(m_ProductCodeArray, PRODUCT_CODE, false);
            break;
            
        // An unknown sort value falls into ascending product code.
        default:
        case PRODUCT_CODE_ASC:
            sortedProductCodeArray =
                    JsonArraySorter.sortByStringKey(m_ProductCodeArray, PRODUCT_CODE, true);
            break;
        }
        
        for (int i = 0; i < sortedProductCodeArray.length(); i++) {
            try {
                JSONObject  item =  sortedProductCodeArray.getJSONObject(i);
                HashMap<String, String>  map = new HashMap<String, String>();
                map.put(String.valueOf(R.id.text1), item.getString(PRODUCT_CODE));
                map.put(String.valueOf(R.id.text2), item.getString(NAME));
                list.add(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        ListAdapter  adapter = 
                new SimpleAdapter(this, list, R.layout.list_item_2_choice,
                                  new String[] { String.valueOf(R.id.text1),
                                                 String.valueOf(R.id.text2) },
                                  new int[] { R.id.text1, R.id.text2 });
        
        setListAdapter(adapter);
        
        ListView  lv = getListView();
        
        // In single-choice mode setItemChecked unchecks the previously checked row, so if several
        // rows share the current code, the last one stays checked.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
        	String  s = list.get(i).get(String.valueOf(R.id.text1));
        	if (s.compareTo(m_ProductCode) == 0) {
        		lv.setItemChecked(i, true);
        	}
        }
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

        // The result is read from the texts of the tapped row; the ListView keeps the check mark
        // itself.
        m_ProductCode =
                ((TextView) v.findViewById(R.id.text1)).getText().toString();
        m_Name =
                ((TextView) v.findViewById(R.id.text2)).getText().toString();
    }
    
    @Override
    public void finish() {
    	// Every finish, including one from the back key or the broadcast, returns RESULT_OK with
    	// the current code and name.
    	Intent  intent = new Intent();
    	intent.putExtra(PRODUCT_CODE, m_ProductCode);
    	intent.putExtra(NAME, m_Name);
    	setResult(RESULT_OK, intent);
        super.finish();
    }
}
