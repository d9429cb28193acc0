/*
 * Builds the rows of a list of dictionary headers and entries from the list passed to the
 * constructor. getView takes the element at the position and asks isDictionaryGroup. Group
 * elements are cast to DictionaryGroupObject and shown as a title row. Other elements are cast to
 * DictionaryInstance and shown with title and subtitle. Each call inflates a new row layout.
 */
package com.zenvetia.worldpenscan.billing.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenvetia.worldpenscan.R;

import java.util.ArrayList;

public class DictionaryAdapter extends ArrayAdapter<DictionaryObject> {
	private Context context;
    private LayoutInflater inflater;
    private ArrayList<DictionaryObject> dictionaries;   
    public DictionaryAdapter(Context context,
            ArrayList<DictionaryObject> dictionaries) {
        // Resource id 0 is passed because getView inflates its own layouts and never uses
        // ArrayAdapter's default view creation.
        super(context, 0, dictionaries);
        this.context = context;
        this.dictionaries = dictionaries;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }    
    
    @Override    
    public View getView(int position, View convertView, ViewGroup parent) {
    	DictionaryObject obj = this.dictionaries.get(position);
    	// A null element skips both branches, so the incoming convertView is returned unchanged,
    	// whether it is null or a recycled row.
    	if (obj != null) {
            if (obj.isDictionaryGroup()) {
            	DictionaryGroupObject groupObject =
                        (DictionaryGroupObject) obj;
                // convertView is always replaced by a fresh inflation, so a recycled row built
                // from the other layout never shows up in the wrong place.
                convertView = inflater.inflate(R.layout.billing_dictionary_layout,
                		null);
                convertView.setOnClickListener(null);
                convertView.setOnLongClickListener(null);
                convertView.setLongClickable(false);
                final TextView sectionView = (TextView) convertView
                        .findViewById(R.id.billing_dictionary_name);
                sectionView.setText(groupObject.getTitle());
            } else {
            	DictionaryInstance instance = (DictionaryInstance) obj;
                convertView = inflater.inflate(R.layout.billing_dictionary_item,
                						       null);
                final TextView itemName = (TextView) convertView
                        					.findViewById(R.id.billing_item_name);
                final TextView itemSummary = (TextView) convertView
    								.findViewById(R.id.billing_item_summary);
                // The null checks mean the entry layout may leave out either text view without a
                // crash.
                if (itemName != null) {
                    itemName.setText(instance.title);
                }
                if (itemSummary != null) {
                    itemSummary.setText(instance.subtitle);
                }
            }
        }
        return convertView;
    }
}
