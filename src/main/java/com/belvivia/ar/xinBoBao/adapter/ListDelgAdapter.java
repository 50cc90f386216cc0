/*
 * Renders rows whose item type is 3 as an article entry with picture, title, description, read
 * count and a "new" marker. onBindViewHolder fills these views and stores the item as the row's
 * tag. The listener that the holder installs on the whole row reads that tag, reports a click of
 * kind "article" through the host BoBaoActivity, then opens the detail screen with the item's
 * title and URL.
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
import android.widget.TextView;

import com.hannesdorfmann.adapterdelegates3.AdapterDelegate;
import com.belvivia.ar.R;
import com.belvivia.ar.common.ImageHelper;
import com.belvivia.ar.xinBoBao.activity.BoBaoActivity;
import com.belvivia.ar.xinBoBao.activity.BoBaoDetailActivity;
import com.belvivia.ar.xinBoBao.entity.BoBaoEntity;

import java.util.List;

public class ListDelgAdapter extends AdapterDelegate<List<BoBaoEntity.BoBaoInfo>> {
    private LayoutInflater inflater;
    private Activity activity;

    public ListDelgAdapter(Activity activity) {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView txtTitle;
        public TextView txtContent;
        public TextView txtViews;
        public TextView txtNewTag;

        /**
         * The row view this holder was built from; its tag and click listener carry the item.
         */
        public View itemView;

        public ViewHolder(View view) {
            super(view);
            this.itemView = view;
            imageView = (ImageView) view.findViewById(R.id.bo_bao_list_item_imgView);
            txtTitle = (TextView) view.findViewById(R.id.bo_bao_list_item_txtTitle);
            txtContent = (TextView) view.findViewById(R.id.bo_bao_list_item_txtContent);
            txtViews = (TextView) view.findViewById(R.id.bo_bao_list_item_txtViews);
            txtNewTag = (TextView) view.findViewById(R.id.bo_bao_list_item_txtNewTag);

            // The whole row is the tap target, unlike the ad row, where only the image is.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BoBaoEntity.BoBaoInfo boBaoInfo = (BoBaoEntity.BoBaoInfo) v.getTag();
                    // A null tag means the row was never bound to a non-null item, so the tap is
                    // ignored.
                    if (boBaoInfo != null) {
                        // The cast requires the constructor's activity to be a BoBaoActivity, or
                        // this throws ClassCastException on the tap.
                        BoBaoActivity boBaoActivity = (BoBaoActivity) activity;
                        boBaoActivity.clickCount("article", boBaoInfo.getTitle(), boBaoInfo.getId());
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

        // Null entries are skipped, so the row keeps the content and tag of its previous binding.
        if (boBaoInfo != null) {
            ImageHelper.getInstant(activity.getApplication())
                    .showImage(boBaoInfo.getPic(), viewHolder.imageView, 0);
            viewHolder.txtTitle.setText(boBaoInfo.getTitle());
            viewHolder.txtContent.setText(boBaoInfo.getDesp());
            // The count is followed by the suffix "人阅读" ("people read"); a click value of 12 shows
            // "12人阅读".
            viewHolder.txtViews.setText(boBaoInfo.getClick() + "人阅读");
            viewHolder.itemView.setTag(boBaoInfo);

            // The marker shows only when stat is exactly the string "1"; any other value sets it
            // to GONE so it takes no space. Both branches are needed because a recycled row keeps
            // its previous visibility.
            if (boBaoInfo.getStat().equals("1")) {
                viewHolder.txtNewTag.setVisibility(View.VISIBLE);

            } else {
                viewHolder.txtNewTag.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean isForViewType(@NonNull List<BoBaoEntity.BoBaoInfo> items, int position) {
        return items.get(position).getType() == 3;
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(inflater.inflate(R.layout.bo_bao_list_item, parent, false));
    }
}
