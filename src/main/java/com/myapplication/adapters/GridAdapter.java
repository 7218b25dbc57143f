/*
 * RecyclerView adapter with one cell per entry of the shared Constants category list. Every bind
 * and count reads that list afresh. A click reports the adapter position through ItemClick, so a
 * notify call is needed after the shared list changes.
 */
package com.myapplication.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.myapplication.R;
import com.myapplication.helpers.Constants;

/**
 * One cell per category, showing its display name. A click hands the cell's position on.
 */
public class GridAdapter extends RecyclerView.Adapter<GridAdapter.CategoryHolder> {

    public interface ItemClick {
        void itemClick(int position);
    }

    private final LayoutInflater layoutInflater;
    /**
     * May stay null; clicks are then ignored.
     */
    private ItemClick itemClick;

    public GridAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
    }

    public void setItemClick(ItemClick itemClick) {
        this.itemClick = itemClick;
    }

    class CategoryHolder extends RecyclerView.ViewHolder {
        final TextView textCategory;

        CategoryHolder(View itemView) {
            super(itemView);
            textCategory = itemView.findViewById(R.id.textCategory);
            // One listener per holder, set at creation; it reads the position at click time
            // because the holder is reused for other rows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // NO_POSITION comes when the row is being removed or the data changed before
                    // the next layout, so such clicks are dropped.
                    if (itemClick != null && position != RecyclerView.NO_POSITION) itemClick.itemClick(position);
                }
            });
        }
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoryHolder(layoutInflater.inflate(R.layout.grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(CategoryHolder holder, int position) {
        holder.textCategory.setText(Constants.getInstance().categories.get(position).displayNameCategory);
    }

    @Override
    public int getItemCount() {
        return Constants.getInstance().categories.size();
    }
}
