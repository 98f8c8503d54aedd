/*
 * Binds a list of IO items to rows of four kinds: a text label, a push button, an on/off switch
 * and a light-bulb image. getItemViewType picks each row's kind from bits of the item's type, and
 * getView inflates or reuses the matching layout. Child views are cached in a ViewHolder kept in
 * the row's tag. The button and switch listeners do not act right away: they write a pending set
 * value into the bound IO and raise its set flag.
 */
package fr.norroto.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import fr.norroto.library.device.IO;

import java.util.ArrayList;

public class IOAdapter extends ArrayAdapter<IO> {
	
	private LayoutInflater mInflater;

	/**
	 * This is the same list object passed to the superclass; getView, getItemViewType and getCount
	 * read it directly.
	 */
	private ArrayList<IO> mList;

	/**
	 * These ids must stay between 0 and getViewTypeCount() - 1, because the list uses them to
	 * choose which recycled rows can be reused.
	 */
	private final int VIEW_TYPE_LABEL   = 0;
	private final int VIEW_TYPE_BUTTON  = 1;
	private final int VIEW_TYPE_SWITCH  = 2;
	private final int VIEW_TYPE_IMAGE   = 3;
	
	public IOAdapter(Context context, int resource, ArrayList<IO> objects) {
		super(context, resource, objects);
		mList = objects;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row kind decides which layout and holder to use. A convertView passed in for this
		// position came from a row of the same kind, so casting its tag is sound.
		int type = getItemViewType(position);
		final IO io;
		
		switch (type) {
		case VIEW_TYPE_LABEL:
			ViewHolder holder_label;
			// A null convertView means nothing can be recycled: inflate the layout, look up the
			// child views once and keep them in the tag for later reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_label, parent, false);
				holder_label = new ViewHolder();
				holder_label.textView  = (TextView) convertView.findViewById(R.id.list_label_labelLeft);
				holder_label.textView2 = (TextView) convertView.findViewById(R.id.list_label_labelRight);
				convertView.setTag(holder_label);
			} else {
				holder_label = (ViewHolder) convertView.getTag();
			}
			io = mList.get(position);
			holder_label.textView.setText(io.getM_Name());

			// A false status shows "_" in place of a value.
			if (io.getM_Status() ==false) {
				holder_label.textView2.setText("_");
			} else {
				// Whole numbers are shown without a fraction: a value of 3.0 equals (long) 3, so
				// it prints "3". A value of 2.5 fails the test and prints as "2.5".
				if( io.getM_Value() == (long)io.getM_Value() ) {
					holder_label.textView2.setText(String.format("%d", (long)io.getM_Value()));
				} else {
					holder_label.textView2.setText(String.format("%s", io.getM_Value()));
				}
			}

			break;

		case VIEW_TYPE_BUTTON:
			ViewHolder holder_button;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_button, parent, false);
				holder_button = new ViewHolder();
				holder_button.textView  = (TextView) convertView.findViewById(R.id.list_button_label);
				holder_button.buton = (Button) convertView.findViewById(R.id.list_button_button);
				convertView.setTag(holder_button);
			} else {
				holder_button = (ViewHolder) convertView.getTag();
			}
			io = mList.get(position);
			holder_button.textView.setText(io.getM_Name());
			// The button text depends only on bit 4 of the type: "O" when the bit is clear, "|"
			// when it is set.
			holder_button.buton.setText((io.getM_Type() & 4) == 0 ? "O" : "|" );
			// The listener is set again on every bind, so a recycled button always acts on the
			// item it currently shows.
			holder_button.buton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A click only records a pending value of 1 and flags it on the IO; this
					// adapter sends nothing itself.
					io.setM_SetValue(1);
					io.setM_f_SetValue(true);
					
				}
			});
			
			break;

		case VIEW_TYPE_SWITCH:
			ViewHolder holder_switch;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_switch, parent, false);
				holder_switch = new ViewHolder();
				holder_switch.textView  = (TextView) convertView.findViewById(R.id.list_switch_label);
				holder_switch.compoundButton = (Switch) convertView.findViewById(R.id.list_switch_switch);
				convertView.setTag(holder_switch);
			} else {
				holder_switch = (ViewHolder) convertView.getTag();
			}
			io = mList.get(position);
			holder_switch.textView.setText(io.getM_Name());
			// The old listener is removed first. Otherwise setChecked on a recycled row would call
			// it and write a pending value into the IO this row showed before.
			holder_switch.compoundButton.setOnCheckedChangeListener(null);
			// Any value above zero shows as on, so 0.5 is on and -1 is off.
			holder_switch.compoundButton.setChecked((io.getM_Value() > 0.0 ? true : false));
			holder_switch.compoundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Toggling records 1 or 0 as the pending value and flags it.
					io.setM_SetValue( isChecked ? 1 : 0);
					io.setM_f_SetValue(true);
				}
			});

			break;

		case VIEW_TYPE_IMAGE:
			ViewHolder holder_image;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_image, parent, false);
				holder_image = new ViewHolder();
				holder_image.textView  = (TextView) convertView.findViewById(R.id.list_image_label);
				holder_image.imageView = (ImageView) convertView.findViewById(R.id.list_image_image);
				convertView.setTag(holder_image);
			} else {
				holder_image = (ViewHolder) convertView.getTag();
			}
			
			io = mList.get(position);
			holder_image.textView.setText(io.getM_Name());
			// An unknown status shows the undefined bulb. Otherwise exactly 0 shows the off bulb,
			// and any other value, negative ones included, shows the lit bulb.
			if (io.getM_Status() ==false) {
				holder_image.imageView.setImageResource(R.drawable.lightbulb_undef);
			} else {
				if( io.getM_Value() == 0 ) {
					holder_image.imageView.setImageResource(R.drawable.lightbulb);
				} else {
					holder_image.imageView.setImageResource(R.drawable.lightbulb_on);
				}
			}

			break;
		}
		return convertView;
	}

	/**
	 * Maps type bits to a row kind. Bits 1 and 2 both clear gives a switch, or a button if bit 8
	 * is set; for example type 0 is a switch and type 8 a button. Bit 2 set always gives a label,
	 * so types 2 and 3 are labels. Bit 1 set with bit 2 clear gives an image, for example type 1.
	 */
	@Override
	public int getItemViewType(int position) {
		IO io = mList.get(position);
		if ( (io.getM_Type() & 1) == 0 ) {
			if ( (io.getM_Type() & 2) == 0 ) {
				if ( (io.getM_Type() & 8) == 0 ) {
					// specific for switch boolean
					return VIEW_TYPE_SWITCH;
				} else {
					return VIEW_TYPE_BUTTON;
				}
			} else {
				return VIEW_TYPE_LABEL;
			}
		} else {
			if ( (io.getM_Type() & 2) == 0 ) {
				return VIEW_TYPE_IMAGE;
			} else {
				return VIEW_TYPE_LABEL;
			}
		}
	}

	@Override
	public int getCount() {
		// With no list the adapter reports zero rows.
		if (mList == null) {
			return 0;
		}

		return mList.size();
	}

	/**
	 * This must match the four VIEW_TYPE constants above.
	 */
	@Override
	public int getViewTypeCount() {
		// Count of different item type
		return 4;
	}

	/**
	 * Shared by all four kinds; each kind fills only the fields its layout has and leaves the rest
	 * null.
	 */
	static class ViewHolder {
		TextView textView;
		TextView textView2;
		Button buton;
		ImageView imageView;
		CompoundButton compoundButton;
	}
	
}
