/*
 * Sends a share to the platform's client app: share() joins the distinct non-empty text fields
 * into one ACTION_SEND intent for that package, attaching imagePath or imageData saved as a cache
 * PNG.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * Stand-in for the sharing SDK's platform, which can't be had here: a platform is valid when its
 * client app is installed, and share() hands the content to that app with an ACTION_SEND intent,
 * then reports onComplete, or onError when the app can't take it.
 */
public class Platform {
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_SHARE = 9;

    private final Context context;
    private final String name;
    private final String clientPackage;
    private PlatformActionListener listener;

    Platform(Context context, String name, String clientPackage) {
        this.context = context;
        this.name = name;
        this.clientPackage = clientPackage;
    }

    public String getName() {
        return name;
    }

    public boolean isClientValid() {
        try {
            context.getPackageManager().getPackageInfo(clientPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(ShareParams params) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(clientPackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StringBuilder text = new StringBuilder();
            for (String part : new String[]{params.title, params.text, params.url, params.titleUrl, params.siteUrl, params.imageUrl}) {
                if (part != null && part.length() > 0 && text.indexOf(part) < 0) {
                    text.append(text.length() > 0 ? "\n" : "").append(part);
                }
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, params.title);
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
            File image = params.imagePath != null ? new File(params.imagePath) : null;
            if (image == null && params.imageData != null) {
                image = new File(context.getCacheDir(), "share_image.png");
                FileOutputStream out = new FileOutputStream(image);
                params.imageData.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
            if (image != null) {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
            } else {
                intent.setType("text/plain");
            }
            context.startActivity(intent);
            if (listener != null) {
                listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(this, ACTION_SHARE, e);
            }
        }
    }

    public static class ShareParams {
        private String title;
        private String text;
        private String url;
        private String titleUrl;
        private String site;
        private String siteUrl;
        private String imageUrl;
        private String imagePath;
        private Bitmap imageData;
        private int shareType;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setSite(String site) {
            this.site = site;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }

        /**
         * shareType and site are kept but never read; share() picks image or text only by whether
         * an image is given, whereas the real SDK shares by shareType.
         */
        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }
}
