/*
 * Renders rows whose item type is 2 as a strip of three image-and-title cells, filled from the
 * list handed to the constructor rather than from the adapter's items. The holder is filled once
 * in onCreateViewHolder through setImage, and onBindViewHolder does nothing, so every holder shows
 * the first three entries of that list whatever its position. Each cell's image and title carry
 * their item as a tag. A shared listener turns a tap into a click count of kind "article", then
 * opens the detail screen.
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

public class HotDelgAdapter extends AdapterDelegate<List<BoBaoEntity.BoBaoInfo>> {
    private LayoutInflater inflater;
    private Activity activity;

    /**
     * Source of the three cells; it is read only when a holder is created, so holders that already
     * exist are not refilled when it changes.
     */
    private List<BoBaoEntity.BoBaoInfo> listImages;

    public HotDelgAdapter(Activity activity, List<BoBaoEntity.BoBaoInfo> listImages) {
        this.activity = activity;
        this.listImages = listImages;
        this.inflater = activity.getLayoutInflater();

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageLeft;
        public ImageView imageMid;
        public ImageView imageRight;

        public TextView txtLeft;
        public TextView txtMid;
        public TextView txtRight;

        public ViewHolder(View view) {
            super(view);
            imageLeft = (ImageView) view.findViewById(R.id.bo_bao_list_item_hot_imgLeft);
            imageMid = (ImageView) view.findViewById(R.id.bo_bao_list_item_hot_imgMid);
            imageRight = (ImageView) view.findViewById(R.id.bo_bao_list_item_hot_imgRight);

            txtLeft = (TextView) view.findViewById(R.id.bo_bao_list_item_hot_txtLeft);
            txtMid = (TextView) view.findViewById(R.id.bo_bao_list_item_hot_txtMid);
            txtRight = (TextView) view.findViewById(R.id.bo_bao_list_item_hot_txtRight);

        }

        /**
         * Installs a new listener on the given view; it resolves its item from the tapped view's
         * tag, so the image and title of one cell open the same item.
         */
        private void setClickListener(View view) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BoBaoEntity.BoBaoInfo boBaoInfo = (BoBaoEntity.BoBaoInfo) v.getTag();
                    if (boBaoInfo != null) {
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

        /**
         * Tags both views of a cell with the same item so either one can be tapped to open it.
         */
        private void setValue(TextView textView, ImageView view, BoBaoEntity.BoBaoInfo info) {
            textView.setText(info.getTitle());
            textView.setTag(info);
            view.setTag(info);
        }

        public void setImage(List<BoBaoEntity.BoBaoInfo> listImages) {
            // Needs at least three entries. With a null list or 0, 1 or 2 entries nothing is set,
            // the cells keep their layout defaults with no tags, and taps do nothing. Entries past
            // index 2 are ignored: a list of 5 shows indexes 0, 1 and 2.
            if (listImages != null && listImages.size() > 2) {
                ImageHelper.getInstant(activity.getApplication()).showImage(listImages.get(0).getPic(), imageLeft, 0);
                ImageHelper.getInstant(activity.getApplication()).showImage(listImages.get(1).getPic(), imageMid, 0);
                ImageHelper.getInstant(activity.getApplication()).showImage(listImages.get(2).getPic(), imageRight, 0);

                setValue(txtLeft, imageLeft, listImages.get(0));
                setValue(txtMid, imageMid, listImages.get(1));
                setValue(txtRight, imageRight, listImages.get(2));

                // Both the title and the image of each cell get a listener, after their tags are
                // set.
                setClickListener(txtLeft);
                setClickListener(txtMid);
                setClickListener(txtRight);

                setClickListener(imageLeft);
                setClickListener(imageMid);
                setClickListener(imageRight);

            }
        }
    }

    /**
     * Position and items are not read here, because the content was set when the holder was
     * created.
     */
    @Override
    protected void onBindViewHolder(@NonNull List<BoBaoEntity.BoBaoInfo> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {



    }

    @Override
    protected boolean isForViewType(@NonNull List<BoBaoEntity.BoBaoInfo> items, int position) {
        // Claims only type 2.
        return items.get(position).getType() == 2;
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        HotDelgAdapter.ViewHolder viewHolder = new HotDelgAdapter.ViewHolder(inflater.inflate(R.layout.bo_bao_list_item_hot, parent, false));

        // Runs once per created holder; a recycled holder keeps what it was given here.
        viewHolder.setImage(listImages);
        return viewHolder;
    }
}
