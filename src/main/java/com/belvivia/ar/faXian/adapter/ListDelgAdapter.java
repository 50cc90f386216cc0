/*
 * Renders each FaXianInfo as a row with an image, a title and a share button. isForViewType
 * accepts every position, so this delegate draws every item. Binding stores a title-and-URL string
 * on the image view's tag and the info object on the share button's tag. The click listeners,
 * attached once per holder, read those tags back, so a recycled holder acts on the item it was
 * last bound to. An image click opens FaXianDetailActivity with Title and URL extras. A share
 * click builds a ShareInfo and passes it to the host FaXianActivity.
 */
package com.belvivia.ar.faXian.adapter;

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
import com.belvivia.ar.common.ShareUtil;
import com.belvivia.ar.faXian.activity.FaXianActivity;
import com.belvivia.ar.faXian.activity.FaXianDetailActivity;
import com.belvivia.ar.faXian.entity.FaXianEntity;

import java.util.List;

public class ListDelgAdapter extends AdapterDelegate<List<FaXianEntity.FaXianInfo>> {
    private LayoutInflater inflater;
    private Activity activity;

    public ListDelgAdapter(Activity activity) {
        this.activity = activity;
        inflater = activity.getLayoutInflater();
    }

    @Override
    protected boolean isForViewType(@NonNull List<FaXianEntity.FaXianInfo> items, int position) {
        // Matches every position regardless of the item.
        return true;
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // attachToRoot is false: the parent only supplies layout params, and RecyclerView attaches
        // the row itself.
        return new ViewHolder(inflater.inflate(R.layout.fa_xian_list_item, parent, false));
    }

    @Override
    protected void onBindViewHolder(@NonNull List<FaXianEntity.FaXianInfo> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        ViewHolder viewHolder = (ViewHolder) holder;
        FaXianEntity.FaXianInfo info = items.get(position);
        // A null item leaves the holder's views and tags as they were from its previous binding.
        if (info != null) {
            ImageHelper.getInstant(activity.getApplication()).showImage(info.getPic(), viewHolder.imageView, 0);
            viewHolder.txtTitle.setText(info.getTitle());
            viewHolder.imageView.setTag(info.getTitle()+"@"+info.getUrl());
            viewHolder.btnShare.setTag(info);
        }
    }



    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView txtTitle;
        public View btnShare;

        public ViewHolder(View itemView) {
            super(itemView);
            txtTitle = (TextView) itemView.findViewById(R.id.fa_xian_list_item_txtTitle);
            btnShare = itemView.findViewById(R.id.fa_xian_list_item_btnShare);
            imageView = (ImageView) itemView.findViewById(R.id.fa_xian_list_item_imgView);
            //点击图片后在webview中显示该连接的内容
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String data = view.getTag().toString();
                    String title = "";
                    String url = "";
                    // The tag is title + "@" + url, so it splits at the last "@": a title may hold one.
                    String[] titleAndUrl = data.split("@(?=[^@]*$)");
                    if (titleAndUrl.length > 1) {
                        title = titleAndUrl[0];
                        url = titleAndUrl[1];
                    }
                    //启动webview，并加载url
                    Intent intent = new Intent();
                    intent.setClass(activity, FaXianDetailActivity.class);
                    intent.putExtra("Title",title);
                    intent.putExtra("URL",url);
                    activity.startActivity(intent);
                }
            });
            //点击分享按钮后，弹出分享对话框
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This is the object stored by onBindViewHolder.
                    FaXianEntity.FaXianInfo faXianInfo = (FaXianEntity.FaXianInfo) view.getTag();
                    if (faXianInfo != null) {
                        ShareUtil.ShareInfo info  = new ShareUtil.ShareInfo();
                        info.setTitle(faXianInfo.getTitle());
                        info.setText(faXianInfo.getDesp());
                        info.setPic(faXianInfo.getShare_pic());
                        info.setUrl(faXianInfo.getUrl());
                        // The cast requires the hosting activity to be a FaXianActivity; any other
                        // host throws ClassCastException here.
                        FaXianActivity faXianActivity = (FaXianActivity) activity;
                        faXianActivity.showShareDialog(info);
                    }
                }
            });
        }
    }
}
