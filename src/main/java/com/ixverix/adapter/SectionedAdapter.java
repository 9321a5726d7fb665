package com.ixverix.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixverix.bean.Bottle;
import com.ixverix.tnb.R;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Wraps ChangeWineRecyclerAdapter and puts a title row before each section. A Section names the
 * wrapped adapter's position where it starts; setSections lays the title rows in between, so with
 * sections at 0 and 3 the rows are: title, 0, 1, 2, title, 3, ... Title rows have view type 0,
 * which the wrapped adapter does not use; its own rows keep their types.
 */
public class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SECTION_HEADER = 0;

    private final Context mContext;
    private final ChangeWineRecyclerAdapter mBaseAdapter;
    /**
     * Sections keyed by their row position in this adapter.
     */
    private final SparseArray<Section> mSections = new SparseArray<Section>();

    public static class Section {
        int firstPosition;
        int sectionedPosition;
        String title;

        public Section(int firstPosition, String title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    private static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        SectionViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.s_old_section_title);
        }
    }

    /**
     * bottlePair is the list the wrapped adapter shows; the rows come from the wrapped adapter.
     */
    public SectionedAdapter(Context context, List<Pair<String, List<Bottle>>> bottlePair,
                            ChangeWineRecyclerAdapter baseAdapter) {
        mContext = context;
        mBaseAdapter = baseAdapter;
    }

    public void setSections(Section[] sections) {
        mSections.clear();
        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return a.firstPosition - b.firstPosition;
            }
        });
        // Each title row moves every later row down by one.
        int offset = 0;
        for (Section section : sections) {
            section.sectionedPosition = section.firstPosition + offset;
            mSections.append(section.sectionedPosition, section);
            offset++;
        }
        notifyDataSetChanged();
    }

    private boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    /**
     * The wrapped adapter's position for a row of this adapter that is not a title row.
     */
    private int sectionedPositionToPosition(int sectionedPosition) {
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            offset--;
        }
        return sectionedPosition + offset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION_HEADER) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.s_old_section_header, parent, false);
            return new SectionViewHolder(view);
        }
        return mBaseAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) holder).title.setText(mSections.get(position).title);
        } else {
            mBaseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isSectionHeaderPosition(position)) {
            return TYPE_SECTION_HEADER;
        }
        return mBaseAdapter.getItemViewType(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemCount() {
        return mBaseAdapter.getItemCount() + mSections.size();
    }
}
