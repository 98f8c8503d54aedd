/*
 * Copies the objects of a JSON array into a list, sorts them with a comparator on one string field
 * and builds a new JSONArray from the result. The input array is only read.
 */
package fr.norroto.library.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Sorting of a JSON array of objects.
 */
public class JsonArraySorter
{
	/**
	 * A new array holding the objects of array sorted on the string value of key (ascending or
	 * descending). A missing key sorts as an empty string; entries that are not objects are left
	 * out.
	 */
	public static JSONArray sortByStringKey(JSONArray array, final String key, final boolean ascending)
	{
		ArrayList<JSONObject> l_List = new ArrayList<JSONObject>();
		for (int ii0 = 0; ii0 < array.length(); ii0++)
		{
			JSONObject l_Object = array.optJSONObject(ii0);
			if (l_Object != null)
				l_List.add(l_Object);
		}

		// String.compareTo orders by character code, so upper-case letters sort before lower-case
		// ones. Collections.sort is stable, so objects with equal keys keep their input order in
		// both directions.
		Collections.sort(l_List, new Comparator<JSONObject>()
		{
			@Override
			public int compare(JSONObject o1, JSONObject o2)
			{
				int l_Result = o1.optString(key).compareTo(o2.optString(key));
				return ascending ? l_Result : -l_Result;
			}
		});

		JSONArray l_Sorted = new JSONArray();
		for (JSONObject l_Object : l_List)
			l_Sorted.put(l_Object);

		return l_Sorted;
	}
}
