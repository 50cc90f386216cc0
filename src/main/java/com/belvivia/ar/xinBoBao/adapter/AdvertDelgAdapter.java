/*
 * Renders rows whose item type is 1 as a single tappable image inside a delegate-based
 * RecyclerView list. onCreateViewHolder inflates the row, and onBindViewHolder loads the item's
 * picture and stores the item as the image's tag. The click listener set up in the holder reads
 * that tag back, reports the tap and opens the detail screen. The activity given to the
 * constructor is used for inflating, image loading and starting activities.
 */
package com.belvivia.ar.xinBoBao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.hannesdorfmann.adapterdelegates3.AdapterDelegate;
import com.belvivia.ar.R;
import com.belvivia.ar.common.ImageHelper;
import com.belvivia.ar.xinBoBao.activity.BoBaoActivity;
import com.belvivia.ar.xinBoBao.activity.BoBaoDetailActivity;
import com.belvivia.ar.xinBoBao.entity.BoBaoEntity;

import java.util.List;

public class AdvertDelgAdapter extends AdapterDelegate<List<BoBaoEntity.BoBaoInfo>> {

    private LayoutInflater inflater;
    private Activity activity;

    public AdvertDelgAdapter(Activity activity) {

        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
    }

    /**
     * The click listener is installed once per holder and finds the current item through the view
     * tag, so rebinding to another position only needs a new tag.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public ViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.bo_bao_list_item_ad_imgView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BoBaoEntity.BoBaoInfo boBaoInfo = (BoBaoEntity.BoBaoInfo) v.getTag();
                    // A null tag means the holder was never bound to a non-null item, so the tap
                    // is ignored.
                    if (boBaoInfo != null) {
                        // The cast requires the constructor's activity to be a BoBaoActivity; with
                        // any other activity this throws ClassCastException on the first tap.
                        BoBaoActivity boBaoActivity = (BoBaoActivity) activity;
                        boBaoActivity.clickCount("ad", boBaoInfo.getTitle(), boBaoInfo.getId());
                        Intent intent = new Intent();
                        intent.setClass(activity, BoBaoDetailActivity.class);
                        intent.putExtra("Title", boBaoInfo.getTitle());
                        intent.putExtra("URL", boBaoInfo.getUrl());
                        activity.startActivity(intent);
                    }
                }
            });
        }
    }

    @Override
    protected void onBindViewHolder(@NonNull List<BoBaoEntity.BoBaoInfo> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        ViewHolder viewHolder = (ViewHolder) holder;
        BoBaoEntity.BoBaoInfo boBaoInfo = items.get(position);
        // Null entries are skipped, which leaves the image and tag from the holder's previous
        // binding in place.
        if (boBaoInfo != null) {
            ImageHelper.getInstant(activity.getApplication())
                    .showImage(boBaoInfo.getPic(), viewHolder.imageView, 0, R.drawable.icon_default_bo_bao_ad);
            viewHolder.imageView.setTag(boBaoInfo);

        }

    }

    @Override
    protected boolean isForViewType(@NonNull List<BoBaoEntity.BoBaoInfo> items, int position) {
        // Claims only type 1; types 2 and 3 are matched by the hot and list delegates.
        return items.get(position).getType() == 1;
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new AdvertDelgAdapter.ViewHolder(inflater.inflate(R.layout.bo_bao_list_item_ad, parent, false));
    }
}
