/*
 * Feeds a list view with file names, showing either all names or only those whose lowercased text
 * contains the lowercased filter string. The constructor points both the full list and the shown
 * list at the caller's list. A filter run copies the full list under its lock, builds a new list
 * of matches on the filter's worker thread, and then swaps that list in as the shown one. getView,
 * getCount and getItem always read the shown list.
 */
package de.elronex.v8test.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import de.elronex.v8test.R;

import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter implements Filterable {
    private Context context;
    private final List<String> originalData;
    private List<String> filteredData;
    private final LayoutInflater inflater;

    public FileListAdapter(Context context, List<String> list) {
        super();
        this.context = context;
        this.originalData = list;
        this.filteredData = list;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns true if the name was present. It locks originalData so it cannot run while
     * performFiltering copies that list. Until a filter result is published, the shown list and
     * the full list are the same object, so a removal changes both.
     */
    public boolean removeFromList(String file) {
        synchronized (originalData) {
            return filteredData.remove(file);
        }
    }

    class ViewHolder {
        TextView tv;
        int position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row keeps its ViewHolder in the view tag, so the label lookup runs only when
        // a new row is inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.file_item, null);
            holder.tv = convertView.findViewById(R.id.file_item_label);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tv.setId(position);

        holder.tv.setText(filteredData.get(position));
        holder.position = position;
        return convertView;
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // This replaces the shown list's reference with the new match list. The full list
                // is left untouched, so a later, shorter filter string can find names again.
                filteredData = (List<String>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Lowercasing both sides makes the match case-insensitive: the filter "Ab" matches
                // "lab.js", and an empty filter matches every name.
                String filterString = constraint.toString().toLowerCase();

                FilterResults results = new FilterResults();

                // A copy, taken under the lock that removals hold, as both fields may share a list.
                List<String> list;
                synchronized (originalData) {
                    list = new ArrayList<>(originalData);
                }

                int count = list.size();
                final List<String> nlist = new ArrayList<>(count);

                for (int i = 0; i < count; i++) {
                    if (list.get(i).toLowerCase().contains(filterString)) {
                        nlist.add(list.get(i));
                    }
                }
                results.values = nlist;
                results.count = nlist.size();

                return results;
            }
        };
    }
}
