/*
 * Hosts an MWebView under a custom action bar and offers methods that change the bar's background,
 * tag and right-hand menu. The menu shows either one icon, a text label or two icons. Menu taps go
 * to the single registered MenuClickListener. The back key walks the web history and asks before
 * killing the process when there is no history or the page is a search page. Activity results and
 * key events are passed to the last registered ALPlugin. File-chooser results are handed to the
 * static upload callback in ALWebChromeClient, which is then cleared.
 */
package com.quasator.color.shhybird.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.donglai.color.ui.dialog.SweetDialog;
import com.quasator.color.shhybird.R;
import com.quasator.color.shhybird.api.ALPlugin;
import com.quasator.color.shhybird.api.ALWebChromeClient;
import com.quasator.color.shhybird.utils.PrefUtils;

public class MPhoneGapActivity extends AppCompatActivity {
    /**
     * 菜单点击监听
     */
    private MenuClickListener menuClickListener;
    public TextView mTvFormTitle;
    public RelativeLayout mRlActionbar;
    public MWebView appView;
    private ImageView mIvMenuMore;
    private TextView mTextViewMenu;
    private ImageView mIvMenuOne;
    private ImageView mIvMenuTwo;
    private LinearLayout mLlTwoMenu;
    private LinearLayout mLlMenu;
    private PrefUtils mPrefUtils;
    private LinearLayout mLlWebViewContent;//WebView内容

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // The WebView is built in code and placed in the webview_content container, and onDestroy
        // removes it from that container before destroying it.
        appView = new  MWebView(this);
        appView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mLlWebViewContent = findViewById(R.id.webview_content);
        mLlWebViewContent.addView(appView);
        mTvFormTitle = findViewById(R.id.tv_form_title);
        mIvMenuMore = findViewById(R.id.iv_menu_more);

        mTextViewMenu = findViewById(R.id.tv_menu);
        mLlTwoMenu = findViewById(R.id.ll_two_menu);
        mIvMenuOne = findViewById(R.id.iv_menu_one);
        mIvMenuTwo = findViewById(R.id.iv_menu_two);
        mRlActionbar = findViewById(R.id.rl_actionbar);
        mLlMenu = findViewById(R.id.ll_menu);
        mPrefUtils = new PrefUtils(this);
        // Each click listener checks for null because a listener may be set after onCreate or
        // never, and taps made without one are dropped.
        mLlMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuClickListener != null) {
                    menuClickListener.menuClick();
                }
            }
        });
        // Indexes 0 and 1 match the positions of bitmap[0] and bitmap[1] in setTwoMenu.
        mIvMenuOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuClickListener != null) {
                    menuClickListener.MenuIndexClick(0);
                }
            }
        });
        mIvMenuTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuClickListener != null) {
                    menuClickListener.MenuIndexClick(1);
                }
            }
        });
        // The listener is attached to the WebView, so it only sees key events the WebView receives
        // while it has focus.
        appView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {// 表示按返回键时的操作
                    if (appView.canGoBack()) {
                        // A URL containing "/mobile/search/index" is treated as the root page:
                        // even with history behind it, back asks to quit instead of navigating.
                        if (appView.getUrl().contains("/mobile/search/index")) {
                            SweetDialog sweetDialog = new SweetDialog(MPhoneGapActivity.this);
                            sweetDialog.setContentText(getString(R.string.是否退出应用));
                            sweetDialog.showCancelButton(true);
                            sweetDialog.setConfirmClickListener(new SweetDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetDialog sweetDialog) {
                                    sweetDialog.dismiss();
                                    // Confirming kills the whole process instead of finishing the
                                    // activity.
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            });
                            sweetDialog.show();
                        } else {
                            appView.goBack();  //后退
                        }
                    } else {
                        SweetDialog sweetDialog = new SweetDialog(MPhoneGapActivity.this);
                        sweetDialog.setContentText(getString(R.string.是否退出应用));
                        sweetDialog.showCancelButton(true);
                        sweetDialog.setConfirmClickListener(new SweetDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetDialog sweetDialog) {
                                sweetDialog.dismiss();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                        sweetDialog.show();
                    }
                    // Consuming the back key-down stops the activity's default back handling from
                    // closing the screen, while key-up events fall through to return false.
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Sets the bar's background resource and stores the string as the bar's view tag, so anything
     * that later reads mRlActionbar.getTag() gets this data.
     */
    public void setBackgroundTag(int resId, String data) {
        mRlActionbar.setBackgroundResource(resId);
        mRlActionbar.setTag(data);
    }

    /**
     * 设置 menu最右侧icon是否显示
     *
     * @param visible
     */
    public void setmIvMenuMoreVisible(boolean visible) {
        if (visible) {
            mIvMenuMore.setVisibility(View.VISIBLE);
        } else {
            mIvMenuMore.setVisibility(View.GONE);
        }
    }

    /**
     * 如果发现页面不需要 使用这个隐藏
     */
    public void hiddenActionBar() {
        // Skips the call when invoked before onCreate has assigned the bar.
        if (mRlActionbar == null)
            return;

        mRlActionbar.setVisibility(View.GONE);
    }

    /**
     * 设置TextView或者ImageView  显示
     *
     * @param bitmap
     * @param text
     */
    public void setTextViewMenu(Bitmap bitmap, String text) {
        // The three menu modes exclude each other: a bitmap wins over text, and with both null the
        // single-item slots are hidden too.
        mLlTwoMenu.setVisibility(View.GONE);
        if (bitmap != null) {
            mIvMenuMore.setVisibility(View.VISIBLE);
            mTextViewMenu.setVisibility(View.GONE);
            mIvMenuMore.setImageBitmap(bitmap);
        } else if (text != null) {
            mTextViewMenu.setVisibility(View.VISIBLE);
            mIvMenuMore.setVisibility(View.GONE);
            mTextViewMenu.setText(text);
        } else {
            mIvMenuMore.setVisibility(View.GONE);
            mTextViewMenu.setVisibility(View.GONE);
        }
    }

    /**
     * 设置两个icon
     *
     * @param bitmap
     */
    public void setTwoMenu(Bitmap[] bitmap) {
        // For any non-null array the two-icon container is shown. The images are only replaced
        // when there are at least two entries and the first is non-null, so a one-element array
        // shows whatever images were set before.
        mIvMenuMore.setVisibility(View.GONE);
        mTextViewMenu.setVisibility(View.GONE);
        if (bitmap != null) {
            mLlTwoMenu.setVisibility(View.VISIBLE);
            if (bitmap.length > 1 && bitmap[0] != null) {
                mIvMenuOne.setImageBitmap(bitmap[0]);
                mIvMenuTwo.setImageBitmap(bitmap[1]);
            }
        }
    }

    /**
     * 设置背景颜色
     *
     * @param color
     */
    public void setBackgroundColor(int color) {
        mRlActionbar.setBackgroundColor(color);
    }

    public void loadUrl(String url) {
        appView.loadUrlIntoView(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver held by the web view is unregistered through this activity, and the WebView
        // is detached from its parent before destroy() is called.
        if (appView.receiver != null) {
            this.unregisterReceiver(appView.receiver);
        }
        appView.removeAllViews();
        mLlWebViewContent.removeAllViews();
        appView.destroy();
        appView = null;
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 定义菜单点击监听事件
     */
    public void setMenuClickListener(MPhoneGapActivity.MenuClickListener l) {

        this.menuClickListener = l;
    }

    /**
     * menuClick fires for taps on the whole ll_menu area, and MenuIndexClick fires for one of the
     * two icons.
     */
    public interface MenuClickListener {
        void menuClick();


        /**
         * @param index menuIndex
         */
        void MenuIndexClick(int index);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The plugin receives every result, whatever its request or result code, before the upload
        // callback is handled.
        if (alPlugin != null) {
            alPlugin.onActivityResult(requestCode, resultCode, intent);
        }
        // 5173: 文件选择的请求码
        if (resultCode == RESULT_OK && requestCode == 5173) {
            if (ALWebChromeClient.mUploadCallbackAboveL == null) {

                return;
            }
            if (ALWebChromeClient.mUploadCallbackAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            }
        }
        // A canceled result with any request code answers the pending chooser with null and
        // releases it.
        if (resultCode == RESULT_CANCELED && ALWebChromeClient.mUploadCallbackAboveL != null) {

            ALWebChromeClient.mUploadCallbackAboveL.onReceiveValue(null);
            ALWebChromeClient.mUploadCallbackAboveL = null;
        }

    }

    @TargetApi(21)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 5173 || ALWebChromeClient.mUploadCallbackAboveL == null) {
            return;
        }
        // The results stay null when the result is not OK or the intent is null, so the page
        // receives null. If the intent has both clip data and a data string, the single data URI
        // replaces the clip list: for example, three clip items plus a data string yield one URI.
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // The callback is cleared right after it is answered, so a later result cannot reach a
        // chooser that has already been answered.
        ALWebChromeClient.mUploadCallbackAboveL.onReceiveValue(results);
        ALWebChromeClient.mUploadCallbackAboveL = null;
    }
    /**
     * Only one plugin is held, and each startActivityForResult overload call or registerplugin
     * call replaces the previous one.
     */
    private ALPlugin alPlugin;
    public void startActivityForResult(Intent intent, int requestCode, ALPlugin plugin) {
        // The plugin is stored before launching so that onActivityResult can route the result to
        // it.
        this.alPlugin = plugin;
        super.startActivityForResult(intent, requestCode);
    }
    public void registerplugin(ALPlugin plugin) {
        this.alPlugin = plugin;
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if(alPlugin != null){
            // The plugin sees each key event first, but its return value is ignored and the
            // default dispatch still runs.
            alPlugin.dispatchKeyEvent(event);
        }

        return super.dispatchKeyEvent(event);
    }







}
