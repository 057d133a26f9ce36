/*
 * Suggests members for an @-mention field, with each suggestion showing a name and an avatar. The
 * full member list is copied into the adapter's own field. The base ArrayAdapter is built without
 * items, so the displayed list starts empty. Only nameFilter fills the displayed list, which it
 * does by clearing it and adding matches in publishResults. getView then renders whatever item
 * sits at the requested position.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galvevik.vera.R;
import com.galvevik.vera.mtrxwrapper.models.MemberHeader;

import java.util.ArrayList;

public class AutoCompleteAdapter extends ArrayAdapter<MemberHeader> {
    
    private LayoutInflater inflater;
    /**
     * Full source list searched by nameFilter; it is separate from the displayed items managed by
     * ArrayAdapter.
     */
    private ArrayList<MemberHeader> list;
    private Context context;
    private int resource;
    
    public AutoCompleteAdapter(Context context, int resource, ArrayList<MemberHeader> users) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        
        // A null user list becomes empty, so filtering simply finds nothing.
        this.list = users == null ? new ArrayList<>(0) : new ArrayList<>(users);
        
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @NonNull
    public View getView(int pos, View convertView, @NonNull ViewGroup parent) {
        
        if (convertView == null) {
            convertView = inflater.inflate(this.resource, null);
        }
        
        MemberHeader member = getItem(pos);
        
        if (member == null) {
            return convertView;
        }
        
        TextView memberName = convertView.findViewById(R.id.name);
        ImageView memberAvatar = convertView.findViewById(R.id.user_avatar);
        memberName.setText(member.name);
        
        // Get rid of previous image.
        Glide.with(memberAvatar.getContext()).clear(memberAvatar);
        Glide.with(context)
                .load(member.urlAvatar)
                .apply(new RequestOptions().dontAnimate())
                .into(memberAvatar);

        // The member is stored on the row view so code holding the view can recover the selected
        // member.
        convertView.setTag(member);
        
        return convertView;
    }
    
    @Override
    public Filter getFilter() {
        return nameFilter;
    }
    
    private Filter nameFilter = new Filter() {
        
        @Override
        public String convertResultToString(Object resultValue) {
            // The text placed in the field when a suggestion is picked is the member's name.
            return ((MemberHeader) (resultValue)).name;
        }
        
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // "@" alone returns every member. "@Jo" matches names starting with "jo", ignoring
            // case. A constraint without a leading @ yields an empty list, and a null constraint
            // yields an empty FilterResults with count 0.
            if (constraint != null) {
                ArrayList<MemberHeader> suggestions = new ArrayList<>();
                if (constraint.toString().startsWith("@")) {
                    for (MemberHeader user : list) {
                        if (constraint.toString().length() == 1) {
                            suggestions.add(user);
                        } else if (user.name.toLowerCase().startsWith(constraint.toString().toLowerCase().substring(1))) {
                            suggestions.add(user);
                        }
                    }
                }
                
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }
        
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the displayed items wholesale, so an empty result clears every suggestion.
            clear();
            if (results != null && results.count > 0) {
                addAll((ArrayList<MemberHeader>) results.values);
            }
            notifyDataSetChanged();
            
        }
    };
}
