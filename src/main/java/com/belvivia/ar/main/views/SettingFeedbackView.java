/*
 * Builds the feedback form as a detached view that the hosting activity places with getView. A tap
 * on the image launches the gallery picker, and the activity receives the result. setLocalImage
 * then previews a temp image file that is expected to already exist at
 * Constant.FEEDBACK_TEMP_IMAGE_PATH. The submit button validates the text and encodes that same
 * file as Base64 if an image is showing. It then sends everything through SettingService, and the
 * canSubmit flag blocks further sends until the request callback fires.
 */
package com.belvivia.ar.main.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivia.ar.R;
import com.belvivia.ar.common.CommonUtil;
import com.belvivia.ar.common.Constant;
import com.belvivia.ar.common.ToastUtil;
import com.belvivia.ar.common.WebRequestHelp;
import com.belvivia.ar.main.activity.SettingActivity;
import com.belvivia.ar.main.entity.FeedbackEntity;
import com.belvivia.ar.main.webservice.SettingService;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Pattern;

public class SettingFeedbackView {

    private Activity activity;
    private View rootView;
    private EditText edtContent,edtPhone;
    private ImageView imageView;
    private TextView txtCount;

    /**
     * Cleared just before a request starts and set back in both the success and failure callbacks.
     * Taps on submit while a request is in flight do nothing.
     */
    private boolean canSubmit = true;
    private SettingService service;

    public SettingFeedbackView(final Activity activity){
        this.activity = activity;
        // Each feedback request made by submit goes through this service.
        service = WebRequestHelp.getInstant(activity.getApplicationContext()).getService(SettingService.class, "https://api.example/erar/arapp/v1/");

        rootView = View.inflate(activity.getApplicationContext(),R.layout.setting_feedback,null);

        edtContent = (EditText) rootView.findViewById(R.id.setting_feedback_edtContent);
        edtPhone = (EditText) rootView.findViewById(R.id.setting_feedback_edtPhone);
        imageView = (ImageView) rootView.findViewById(R.id.setting_feedback_image);
        txtCount = (TextView) rootView.findViewById(R.id.setting_feedback_txtCount);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLocalImage();
            }
        });
        rootView.findViewById(R.id.setting_feedback_btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        initEditContent();
    }

    private void initEditContent() {
        edtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter counts the untrimmed text, while submit trims before checking
                // lengths. For example, "  abc" shows (5/300) but is checked as 3 characters.
                int len = edtContent.getText().toString().length();
                String strLen = "("+len+"/300)";
                txtCount.setText(strLen);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }


        });


        edtPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean flagBack = false;

                // Only a key event carrying Enter hides the keyboard and consumes the action. IME
                // action buttons usually send a null event, which falls through to false and
                // leaves default handling in place.
                if(keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                    CommonUtil.hideSoftInput(activity,edtPhone);
                    flagBack = true;
                }

                return flagBack;
            }
        });

    }

    /**
     * Returns an empty string when no temp file exists or encoding throws. So a shown image with
     * no readable file still sends "" rather than null.
     */
    private String getImageData(){
        String imgData = "";

        try{
            if (CommonUtil.isFileExist(Constant.FEEDBACK_TEMP_IMAGE_PATH)) {
                imgData = CommonUtil.encodeBase64File(Constant.FEEDBACK_TEMP_IMAGE_PATH);
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }


        return imgData;
    }

    /**
     * Called from outside after the picked image has been written to the temp path. Nothing
     * happens if the file is missing, and decode errors are only logged, so the preview keeps its
     * previous image.
     */
    public void setLocalImage(){
        System.out.println("----------setLocalImage");
        File tempFile = new File(Constant.FEEDBACK_TEMP_IMAGE_PATH);
        if(tempFile.exists()){
            try {
                FileInputStream fis = new FileInputStream(tempFile);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at a quarter of each side. For example, a 4000x3000 photo becomes
                // 1000x750, or one sixteenth of the pixels. This only affects the preview; the
                // upload reads the full file in getImageData.
                options.inSampleSize = 4;
                // This decreases in-memory byte-storage
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
                imageView.setImageBitmap(bitmap);
                fis.close();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

    }

    /**
     * The pick result returns to the activity's onActivityResult with request code
     * PHOTO_REQUEST_ALBUM.
     */
    private void getLocalImage(){

        try {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            intent.putExtra("return-data", true);
            activity.startActivityForResult(intent, SettingActivity.PHOTO_REQUEST_ALBUM);
        }catch(Exception ex){
            ex.printStackTrace();
            ToastUtil.show(activity,"无法获取相册");
        }
    }

    private void submit(){

        // All checks and the request are skipped while an earlier submit is still waiting for its
        // callback.
        if(canSubmit) {

            String content = edtContent.getText().toString().trim();
            String contact = edtPhone.getText().toString().trim();


            // Checks run on the trimmed content in this order: empty, fewer than 3 characters, no
            // Chinese character, more than 300 characters. Each failure shows one toast and stops.
            // For example, "ab" fails the second check before the Chinese test is reached.
            if (content.length() < 1) {
                ToastUtil.show(activity, "请输入意见反馈~");

            } else if(content.length() < 3) {

                ToastUtil.show(activity, "字数不能少于3个哦~");

            }else{

                if(!CommonUtil.isContainChinese(content)) {
                    ToastUtil.show(activity, "必须要有中文哦~");
                }else if (content.length() > 300) {

                    ToastUtil.show(activity, "字数不能超过300个~");

                } else {

                    // Set only after validation passes, so a rejected form leaves the button
                    // usable.
                    canSubmit = false;

                    String strBase64 = null;

                    // The image data is included only when the preview currently shows a drawable.
                    // After a successful submit clears the preview, the next submit sends null.
                    if (imageView.getDrawable() != null) {

                        strBase64 = getImageData();
                    }

                    String phoneid = CommonUtil.getDeviceId(activity);
                    String system = "Android" + Build.VERSION.RELEASE;
                    String version = "V" + CommonUtil.getAppVersionName(activity);

                    try {
                        String strModel = Build.MODEL;// 手机型号

                        // The device id read above is replaced by model and device name joined
                        // with an underscore. It stays as the device id only if the reflective
                        // lookup throws.
                        Field deviceField = Build.class.getField("DEVICE");

                        String strDevice = (String) deviceField.get(new Build());

                        phoneid = strModel + "_" + strDevice;
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }


                    ToastUtil.show(activity, "正在提交请稍后~");

                    //过滤表情
                    Pattern ptnEmoji = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
                    // Emoji filtering runs after the length checks. Stripped characters can
                    // therefore leave the sent text shorter than 3 or without the required
                    // content.
                    content = content.replaceAll(ptnEmoji.pattern(), "");
                    contact = contact.replaceAll(ptnEmoji.pattern(), "");

                    WebRequestHelp.getInstant(activity.getApplicationContext())
                            .startRun(service.feedback(content, contact, phoneid, strBase64, system, version), new WebRequestHelp.OnLoadDataListener<FeedbackEntity>() {
                                @Override
                                public void onLoadSuccess(FeedbackEntity feedbackEntity) {
                                    canSubmit = true;
                                    if (feedbackEntity != null) {
                                        List<String> listResult = feedbackEntity.getResult();
                                        if (listResult != null && listResult.size() > 0) {
                                            // The result list must be non-empty and its first
                                            // entry, or else the codetext, must equal "success".
                                            // On success the whole form is reset, including the
                                            // counter text and the preview, so a later submit
                                            // starts from an empty state.
                                            if (listResult.get(0).equals("success") || feedbackEntity.getCodetext().equals("success")) {
                                                ToastUtil.show(activity, "提交成功,谢谢您的反馈!");

                                                edtContent.setText("");
                                                edtPhone.setText("");
                                                txtCount.setText("(0/300)");
                                                imageView.setImageDrawable(null);
                                            } else {
                                                ToastUtil.show(activity, "提交失败!");
                                            }
                                        } else {
                                            ToastUtil.show(activity, "提交失败!");
                                        }
                                    } else {
                                        ToastUtil.show(activity, "提交失败!");
                                    }

                                }

                                @Override
                                public void onLoadFail(Throwable error) {
                                    // Re-enables submitting so the user can retry after a network
                                    // error.
                                    canSubmit = true;
                                    ToastUtil.show(activity, "提交失败,请检查网络是否连接正常!");
                                    error.printStackTrace();

                                }
                            });

                }

            }

        }



    }


    public View getView(){
        return rootView;
    }


}
