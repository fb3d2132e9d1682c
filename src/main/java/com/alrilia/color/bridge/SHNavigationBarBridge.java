/*
 * Exposes navigation-bar actions to web content. Most methods read JSON arguments from mCommand
 * and, when there are any, post a Runnable that changes the activity's action bar, title view or
 * menu on the UI thread. Every method returns true at once, before that posted change runs.
 * setRightItem and setLeftItem keep the command's callback id, and on a later tap they call the
 * page back by loading a javascript: URL on appView.
 */
package com.alrilia.color.bridge;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.quasator.color.shhybird.api.ALPlugin;
import com.quasator.color.shhybird.utils.PrefUtils;
import com.quasator.color.shhybird.widget.MPhoneGapActivity;

import org.json.JSONArray;

public class SHNavigationBarBridge extends ALPlugin {

	/**
	 * Created anew on each setLeftItem call and only used to save that call's callback id.
	 */
	private PrefUtils mPrefUtils;

	public boolean setBackgroundColor() {
		final JSONArray jsonArray = mCommand.getArgs();
		if (jsonArray != null && jsonArray.length() > 0) {
			mContext.runOnUiThread(new Runnable() {
                @Override
				public void run() {
					int color = Color.WHITE;
					// Four or more args give ARGB with alpha from index 3, so [255,0,0,128] is
					// half-transparent red. Exactly three give opaque RGB. One or two leave the
					// color white.
					if (jsonArray.length() > 3)
						color = Color.argb(jsonArray.optInt(3), jsonArray.optInt(0), jsonArray.optInt(1), jsonArray.optInt(2));
					else if (jsonArray.length() == 3)
						color = Color.rgb(jsonArray.optInt(0), jsonArray.optInt(1), jsonArray.optInt(2));

					mContext.mRlActionbar.setBackgroundColor(color);
				}
			});
		}
		return true;
	}

	public boolean setTitleColor() {
		final JSONArray jsonArray = mCommand.getArgs();
		if (jsonArray != null && jsonArray.length() > 0) {
			mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
					int color = Color.WHITE;
					// Same rule as setBackgroundColor: four or more args give ARGB, three give
					// RGB, fewer stay white.
					if (jsonArray.length() > 3)
						color = Color.argb(jsonArray.optInt(3), jsonArray.optInt(0), jsonArray.optInt(1), jsonArray.optInt(2));
					else if (jsonArray.length() == 3)
						color = Color.rgb(jsonArray.optInt(0), jsonArray.optInt(1), jsonArray.optInt(2));
					mContext.mTvFormTitle.setTextColor(color);
                }
            });
		}
		return true;
	}

	public boolean setTitle() {
		final JSONArray jsonArray = mCommand.getArgs();
		if (jsonArray != null && jsonArray.length() > 0) {
			mContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
					String title = jsonArray.optString(0);
					mContext.mTvFormTitle.setText(title);
                }
            });
		}
		return true;
	}

	public boolean setTintColor() {
		
		return true;
	}

	public boolean setRightItem() {
		final JSONArray jsonArray = mCommand.getArgs();
		// Read now because the tap that uses it happens later, long after this call has returned.
		final String callback_id = mCommand.getCallbackContext().getCallbackId();
		if (jsonArray != null && jsonArray.length() > 0) {
			mContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
					// Index 1 names the menu icon and index 0 gives the menu text.
					Bitmap bitmap = PluginUtil.getBitmap(mContext, jsonArray.optString(1));
					mContext.setTextViewMenu(bitmap, jsonArray.optString(0));
					mContext.setMenuClickListener(new MPhoneGapActivity.MenuClickListener() {
						@Override
						public void MenuIndexClick(int index) {
						}

						@Override
						public void menuClick() {
							// Calls the page's global function named by the callback id, with no
							// arguments.
							appView.loadUrl("javascript:" + callback_id + "();");
						}
					});

				}

            });
		}
		return true;
	}

	public boolean setNavigationBarHidden(){
		final JSONArray jsonArray = mCommand.getArgs();
		if (jsonArray != null && jsonArray.length() > 0) {
			mContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// True at index 0 hides the bar with GONE so it frees its layout space; false
					// shows it again.
					if (jsonArray.length() > 0)
						mContext.mRlActionbar.setVisibility(jsonArray.optBoolean(0) ? View.GONE : View.VISIBLE);
				}
			});
		}
		return true;
	}

	public boolean clearRightItem() {
		mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
            	// A null bitmap and null text remove the right menu item set by setRightItem.
            	mContext.setTextViewMenu(null,null);
            }

        });

		return true;
	}

	public boolean clearLeftItem() {
		mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// The left item is the title's start drawable, so clearing it removes all compound
            	// drawables; the title's click listener is left in place.
            	mContext.mTvFormTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        });
		return true;
	}

	public boolean setLeftItem() {
		final JSONArray jsonArray = mCommand.getArgs();
		final String callback_id = mCommand.getCallbackContext().getCallbackId();
		
		// Saved before the argument check, so the id is stored even when no icon is shown.
		mPrefUtils = new PrefUtils(mContext);
		mPrefUtils.setCallBackId(callback_id);
		if (jsonArray != null && jsonArray.length() > 0) {
			mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
					int icon = PluginUtil.getDrawableId(mContext, jsonArray.optString(1));
					// The icon sits left of the title text, and the whole title view becomes the
					// tap target.
					mContext.mTvFormTitle.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
					mContext.mTvFormTitle.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							appView.loadUrl("javascript:" + callback_id + "();");
						}
					});
                }
            });
		}
		return true;
	}
	
}
