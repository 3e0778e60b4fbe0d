/*
 * Wraps one Android view so Lua scripts can read and set numbered attributes on it and receive its
 * user events. The element holds the view weakly. setProperty records each non-null value it is
 * given, so updateView can replay those values and the registered listeners onto a replacement
 * view. The element itself is the Android listener for clicks, checks, sliders, ratings, dates,
 * editor actions and tabs. Each event is queued on sys.schedule as a Lua Callback when one is
 * registered, and otherwise goes to the UiDelegate. Custom views keep their callbacks in a
 * separate CustomViewDelegate, and the changedFromApp flag keeps programmatic check changes from
 * being reported as user events.
 */
package com.symerex.client.ui.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TwoLineListItem;
import android.widget.ViewFlipper;

import com.symerex.client.luaj.AbstractUiLib;
import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.Sys;
import com.symerex.client.ui.UiCustomView;
import com.symerex.client.ui.UiElement;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaNil;
import org.luaj.vm2.LuaValue;

public class AndroidUiElement implements UiElement, View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, RatingBar.OnRatingBarChangeListener,
		DatePicker.OnDateChangedListener, TextView.OnEditorActionListener, TimePicker.OnTimeChangedListener,
		TabHost.OnTabChangeListener, View.OnLongClickListener
{
    static final boolean DEBUG = false;
	/**
	 * Log tag used when an element with no attached parent is shown as the main content.
	 */
	static final String TAG = "MobiLog";
	public String name;

	/**
	 * Held weakly so the element does not keep a discarded view alive; getView returns null once
	 * recycle clears it or it has been collected.
	 */
	protected WeakReference<View> view;
	protected Sys sys;
	protected Context context;
	protected CustomViewDelegate customViewDelegate;

	/**
	 * Ids of a RadioGroup's RadioButton children in child order; slot i is script index i + 1. The
	 * array is sized to all children, so when some children are not RadioButtons the trailing
	 * slots stay 0.
	 */
	protected int[] idMap;
	/**
	 * Last non-null value set for each attribute id, replayed by updateView onto a new view.
	 */
	protected Hashtable<Integer, Object> values = new Hashtable<Integer, Object>();
    /**
     * Lua callbacks; when one is set it takes precedence over the delegate for that kind of event.
     */
    protected Callback onClickListener, onChangeListener, onLoadedListener, onSwipeListener, onLongPressListener;
	protected UiDelegate delegate;
    Animation animation;
	/**
	 * Raised around programmatic setChecked and check calls so the checked-change handlers can
	 * tell those changes from user input.
	 */
	private boolean changedFromApp = false;
    private boolean isPlaying = true;
    /**
     * Script-side minimum of a ProgressBar: the bar itself runs from 0 to its max, and the script
     * sees offset to max + offset.
     */
    int offset = 0;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch, so only drags in progress
     * are reported.
     */
    boolean notifyProgress = false;
    /**
     * Drawable an ImageView showed at construction; setUrl restores it before each remote image
     * fetch.
     */
    Drawable sourceDrawable;

	/**
	 * Builds idMap and captures the original drawable. Delegate and name stay null here, and no
	 * Android listeners are attached.
	 */
	public AndroidUiElement(Context ctx, Sys sys, View v)
	{
		context = ctx;
		this.sys = sys;
		view = new WeakReference<View>(v);
        listChildren(v);
        saveSourceDrawable(v);
	}

	public AndroidUiElement(Context ctx, Sys sys, View view, String name, UiDelegate delegate)
	{
		this(ctx, sys, view);
		this.delegate = delegate;
		this.name = name;
		// With a delegate present, click, long-press and change listeners are attached at once, so
		// events reach the delegate even when no Lua callback is ever set.
		if (delegate != null) {
			setOnClickListener();
			setOnLongPressListener();
			setOnChangeListener();
		}
	}

	/** Updates the view of this element.
	 *
	 * @param newView New underlying view.
	 */
	public void updateView(View newView) {
		// The weak reference is swapped first so that every later step acts on the new view.
		// Listeners are re-attached only for kinds that have a Lua callback. Stored values are
		// then replayed through setProperty. That replay includes listener attributes stored as
		// LuaFunctions, which registers those callbacks again. Hashtable enumeration order is
		// unspecified, so attributes are replayed in no fixed order.
		Enumeration<Integer> keys;
		this.view = new WeakReference<View>(newView);
		listChildren(newView);

		if (onClickListener != null) {
			setOnClickListener();
		}
		if (onLongPressListener != null) {
			setOnLongPressListener();
		}
		if (onChangeListener != null) {
			setOnChangeListener();
		}
		if (onSwipeListener != null) {
            setOnSwipeListener();
        }

		keys = values.keys();
		while (keys.hasMoreElements()) {
			Integer key = keys.nextElement();
			Object value = values.get(key);
			setProperty(key, value);
		}
	}

	public View getView() {
		return view.get();
	}

	/** Clears the reference to the underlying view.
	 *
	 */
	public void recycle() {
		view.clear();
	}

	/**
	 * Only RadioGroups are scanned; j counts RadioButtons alone. For example, children
	 * [RadioButton a, TextView, RadioButton b] give idMap {a, b, 0}. Other views leave idMap as it
	 * was.
	 */
	private void listChildren(View v) {
		if (v instanceof RadioGroup) {
			RadioGroup rg = (RadioGroup)v;
			int j = 0;
			int count = rg.getChildCount();
			idMap = new int[count];
			RadioButton r;
			for (int i = 0; i < count; i++) {
				View j_view = rg.getChildAt(i);
				if (j_view instanceof RadioButton) {
					r = (RadioButton)j_view;
					idMap[j++] = r.getId();
				}
			}
		}
	}

	private void saveSourceDrawable(View v) {
        if (v instanceof ImageView) {
            sourceDrawable = ((ImageView)v).getDrawable();
        }
	}

	/**
	 * Unnamed elements report Lua nil.
	 */
	public LuaValue getName() {
		return (name != null) ? LuaValue.valueOf(name) : LuaNil.NIL;
	}

	/**
	 * Linear search returning the child position or -1. Callers add 1, so an unknown id, including
	 * the -1 a group reports with nothing checked, becomes index 0.
	 */
	private int findChild(int id) {
		if ((idMap != null) && (idMap.length != 0)) {
			for (int i = 0; i < idMap.length; i++) {
				if (id == idMap[i]) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public Object getProperty(int attributeid) {
		// A custom view answers first, and any non-null result wins. Unmatched ids, or a view of
		// the wrong type, end in null.
		View v = getView();
		if (v instanceof UiCustomView) {
			Object rv = ((UiCustomView)v).getProperty(attributeid);
			if (rv != null) {
				return rv;
			}
		}
		switch (attributeid) {
		// Ids 1 and 3 both read the text, returned as the view's CharSequence.
		case 1:
		case 3:
			if (v instanceof TextView) {
				return ((TextView)v).getText();
			}
			break;

		case 2:
			// Only VISIBLE counts as shown; INVISIBLE and GONE both read false.
			return (v.getVisibility() == View.VISIBLE);

		case 5:
			if (v instanceof Checkable) {
				return ((Checkable)v).isChecked();
			}
			break;

		// Id 6 returns the stored offset itself, which is the script-side minimum.
		case 6:
			if (v instanceof ProgressBar) {
				return offset;
			}
			break;
			
		case 7:
			// The offset is added back: with offset 10 and a bar max of 90, the script reads 100.
			if (v instanceof ProgressBar) {
				return ((ProgressBar)v).getMax() + offset;
			}
			break;
			
		case 8:
			if (v instanceof ProgressBar) {
				return ((ProgressBar)v).getProgress() + offset;
			}
			break;
			
		case 20:
			// Converts to seconds since the epoch at local midnight; the Date constructor takes
			// the year minus 1900 and a zero-based month.
			if (v instanceof DatePicker) {
				DatePicker dp = (DatePicker)v;
				int year = dp.getYear();
				int monthOfYear = dp.getMonth();
				int dayOfMonth = dp.getDayOfMonth();
				return new Date(year - 1900, monthOfYear, dayOfMonth).getTime() / 1000L;
			}
		case 33:
			// Id 33 reports the current page 1-based, and id 32 reports the adapter's page count.
			if (v instanceof ViewPager) {
				return ((ViewPager)v).getCurrentItem() + 1;
			}
		case 32:
			if (v instanceof ViewPager) {
				return ((ViewPager)v).getAdapter().getCount();
			}
			break;
		case 24:
			// Reports the checked button as a 1-based index, or 0 when nothing matches.
			if (v instanceof RadioGroup) {
				int id = ((RadioGroup)v).getCheckedRadioButtonId();
				if (idMap != null) {
					return findChild(id) + 1;
				}
			}
			break;
		case 35:
			return v.isEnabled();
		}
        return null;
	}

	/** Sets a property on the underlying view and stores its value.
	 *  Returns true if the property was applied, false if not.
	 */
	@Override
	public boolean setProperty(int attributeid, Object value) {
		// The value is stored before anything else, even if it is then not applied. Custom views
		// are offered every id except the listener ids listed below, and if they decline, the
		// generic switch runs. Ids that match nothing fall through to the log line and return
		// false.
		View v = getView();

        storeValue(attributeid, value);

		if (v instanceof UiCustomView) {
			// These listener ids skip the custom view's own setProperty so that the generic cases
			// can route them into the CustomViewDelegate.
			switch (attributeid) {
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 21:
			case 25:
			case 26:
			case 36:
				// Handled below.
				break;

			default:
				boolean retval = ((UiCustomView)v).setProperty(attributeid, value);
				if (retval) {
					return true;
				}
			}
		}

		//TODO: Do input validation and convert from LuaValue to standard Java objects.
		switch (attributeid) {
		case 1:
		case 3:
			if (v instanceof TextView) {
				// A null value clears the text.
				if (value!=null)
					((TextView)v).setText(value.toString());
				else
					((TextView)v).setText(null);
				return true;
			}
			break;

		case 20:
			if (v instanceof DatePicker) {
				// Expects a Date; the year is shifted by 1900 back to a calendar year, matching
				// the conversion in getProperty.
				Date d = (Date) value;
				((DatePicker)v).updateDate(d.getYear() + 1900, d.getMonth(), d.getDate());
				return true;
			}
			break;

		case 2:
			// A missing or detached view is shown by making this element the main element through
			// AndroidUiLib. Hiding such a view falls through to the log and returns false.
			ViewParent p = (v != null) ? v.getParent() : null;
			if (v == null || p == null) {
				if (value==Boolean.TRUE) {
					Log.d(TAG, "setContentView: "+this);

					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					AndroidUiLib.getInstance().showMainElement(this);
					return true;
				}
				break;
			}
			// Compared by identity with the cached Boolean constants; asking for the current state
			// changes nothing and ends at the log line with false.
			if ((value == Boolean.valueOf((v.getVisibility()==View.VISIBLE)))) {
				break;
			}

			// Inside a ViewFlipper, showing a child flips to it; hiding one is not applied here.
			if (p instanceof ViewFlipper) {
				if (value==Boolean.TRUE) {
					ViewFlipper vf = (ViewFlipper)p;
					int i = vf.indexOfChild(v);
					if (value==Boolean.TRUE) {
						vf.setDisplayedChild(i);
						return true;
					}
				}
				break;
			}

			// Shown views take focus, and hidden ones use GONE so they give up their layout space.
			if (value==Boolean.TRUE) {
				v.setVisibility(View.VISIBLE);
				v.requestFocus();
			} else
				v.setVisibility(View.GONE);

			return true;

		case 5:
			if (v instanceof Checkable) {
				// An unchanged state returns early. Otherwise the flag marks the coming callback
				// as programmatic so onCheckedChanged swallows it.
				if (((Boolean)value).booleanValue()==((Checkable)v).isChecked()) {
					return true;
				}
				changedFromApp = true;
				((Checkable)v).setChecked(value==Boolean.TRUE);
				changedFromApp = false;
				return true;
			}
			break;

			case 6:
				// Only records the offset and does not move the bar, so set 6 before 7 and 8. With
				// offset 10, a max of 100 becomes a bar max of 90, and a progress of 25 becomes
				// 15.
				if (v instanceof ProgressBar) {
					offset = ((Number)value).intValue();
					return true;
				}
				break;

			case 7:
				if (v instanceof ProgressBar) {
					int max = ((Number)value).intValue() - offset;
					((ProgressBar)v).setMax(max);
					return true;
				}
				break;

			case 29:
				// Secondary progress is shifted by the same offset as the main progress.
				if (v instanceof SeekBar) {
					int secondaryProgress = ((Number) value).intValue() - offset;
					((SeekBar) v).setSecondaryProgress(secondaryProgress);
					return true;
				}
				break;
			case 8:
				if (v instanceof ProgressBar) {
					int position = ((Number)value).intValue() - offset;
					((ProgressBar)v).setProgress(position);
					return true;
				}
				break;

			case 4:
				// A null URL is ignored but still reported as applied.
				if (value != null) {
					setUrl(value.toString(), v);
				}
				return true;

			case 12:
				if (v instanceof AndroidMobiVideoView) {
					((AndroidMobiVideoView)v).setPlayer((Media.Playback)value);

					return true;
				}
			case 34:
				// setup must run before addTab. The factory matches a tab's tag against item ids
				// ignoring case and shows that item's root view. The selected index is 1-based.
				if (v instanceof TabHost) {
					final TabHost tabHost = (TabHost)v;
					tabHost.setup();
					
					final AbstractUiLib.TabControl tabControl = (AbstractUiLib.TabControl) value;
					
					final AbstractUiLib.TabItem[] contents = tabControl.getTabItems();
					
					TabHost.TabContentFactory contentFactory = new TabHost.TabContentFactory() {
	                    @Override
	                    public View createTabContent(String tag) {
	                    	for(int i = 0; i < contents.length; i++){
	                    		if(contents[i].getId().equalsIgnoreCase(tag)){
	                    			return ((AndroidUiElement)contents[i].getContent().getRootElement()).getView();
	                    		}
	                    	}
	                    	
	                    	return null;
	                    }
		            };

					
					for(int i =0; i < contents.length; i++){
						AbstractUiLib.TabItem element = contents[i];
						TabHost.TabSpec tabSpec = tabHost.newTabSpec(element.getId()).setIndicator(element.getTitle()).setContent(contentFactory);
						tabHost.addTab(tabSpec);
					}
					tabHost.setCurrentTab(tabControl.getSelected() - 1);
				}
				return true;
				
			case 13:
				// Custom views keep the callback on their delegate. Other views get the Android
				// listener attached and keep the callback in this element's field.
				if (v instanceof UiCustomView) {
					setCustomViewDelegate();
					customViewDelegate.onClickListener = registerCallback((LuaFunction) value);
				} else {
					setOnClickListener();
					onClickListener = registerCallback((LuaFunction) value);
				}
				return true;
				
			case 14:
				if (v instanceof UiCustomView) {
					setCustomViewDelegate();
					customViewDelegate.onChangeListener = registerCallback((LuaFunction) value);
				} else {
					setOnChangeListener();
					onChangeListener = registerCallback((LuaFunction) value);
				}
				return true;
				
			case 15:
				if (v instanceof UiCustomView) {
					setCustomViewDelegate();
					customViewDelegate.onRowSelectListener = registerCallback((LuaFunction) value);
				}
				return true;
				
			case 16:
				if (v instanceof UiCustomView) {
					setCustomViewDelegate();
					customViewDelegate.onRowClickListener = registerCallback((LuaFunction) value);
				}
				return true;
			
			case 37:
				if (v instanceof UiCustomView) {
					setCustomViewDelegate();
					customViewDelegate.onRowLongPressListener = registerCallback((LuaFunction) value);
				}
				return true;

			case 17:
				if (v instanceof UiCustomView) {
					setCustomViewDelegate();
					customViewDelegate.onRowChangeListener = registerCallback((LuaFunction) value);
				}
				return true;
				
			case 18:
				// Only a non-null hint is applied.
				if (v instanceof EditText) {
					if (value!=null) {
						((EditText)v).setHint((String)value);
					}
					return true;
				}
				break;	
				
				
			case 19:
				// Only prepares the animation in the animation field; nothing is started here.
				if (value!=null) {
					setTransition((Integer)value);
				}
				return true;
				
			case 22:
				// Labels are applied to children by position.
				if (v instanceof RadioGroup) {
					setLabels((String[]) value,(RadioGroup)v);
					return true;
				}
				break;

			case 23:
				// Each URL goes to the child at the same position.
				if (v instanceof RadioGroup) {
					setUrls((String[]) value,(RadioGroup)v);
					return true;
				}
				break;

			case 30:
				boolean state = value == Boolean.TRUE;
				if(v instanceof AndroidMobiVideoView){
					((AndroidMobiVideoView) v).setFullScreen(state);
					return true;
				}
				break;
			case 31:
				// An ImageView shows the bitmap as its image, and any other view uses it as its
				// background. A non-Bitmap value returns false without the log line.
				if (value instanceof Bitmap) {
					if (v instanceof ImageView) {
                        ((ImageView)v).setImageBitmap((Bitmap) value);
                    } else {
                        v.setBackgroundDrawable(new BitmapDrawable((Bitmap) value));
                    }
					return true;
				} else {
					return false;
				}
			case 33:
				// The script's 1-based page becomes the pager's 0-based item.
				if (v instanceof ViewPager) {
					((ViewPager)v).setCurrentItem(((Number)value).intValue() - 1);
					return true;
				}
				return false;
			case 24:
				// Index 0 clears the group, and n checks idMap[n - 1]. The flag keeps
				// onCheckedChanged from reporting this as a user choice.
				int index = (Integer)value;
				if (v instanceof RadioGroup) {
					changedFromApp = true;
					if (idMap != null && idMap.length > 0) {
						if (index == 0) {
							((RadioGroup)v).clearCheck();
						} else {
							((RadioGroup)v).check(idMap[index - 1]);
						}
					}
					changedFromApp = false;
					return true;
				}
				break;
			case 25 :
				if (v instanceof UiCustomView) {
					setCustomViewDelegate();
					customViewDelegate.onSwipeListener = registerCallback((LuaFunction) value);
				} else {
                    setOnSwipeListener();
                    onSwipeListener = registerCallback((LuaFunction) value);
                }
				return true;
			case 36 :
				if (v instanceof UiCustomView) {
					setCustomViewDelegate();
					customViewDelegate.onLongPressListener = registerCallback((LuaFunction) value);
				} else {
					setOnLongPressListener();
					onLongPressListener = registerCallback((LuaFunction) value);
				}
				return true;
			case 26 :
				// Outside custom views this callback is only stored; onloadedCallback queues it
				// when a page reports its content.
				if (v instanceof UiCustomView) {
					setCustomViewDelegate();
					customViewDelegate.onLoadedListener = registerCallback((LuaFunction) value);
				} else {
                    onLoadedListener = registerCallback((LuaFunction) value);
                }
				return true;
				
			case 35:
				// Returns false when the view is already in the requested state.
				if (v.isEnabled() == ((Boolean)value)) {
					return false;
				}
				
				v.setEnabled((Boolean)value);
				
				return true;
			}

        // Fallback for unmatched ids or views of the wrong type: logs the attribute's name from
        // ATTR_NAMES and the view's class.
        String vClass = (v != null) ? v.getClass().getSimpleName() : "<undefined>";
		sys.log.log("Invalid attribute \"" + AbstractUiLib.ATTR_NAMES[attributeid] + "\" for class + \"" + vClass + "\"");
		return false;
	}

	/**
	 * Nulls are not stored, so clearing a value leaves the earlier one to be replayed by
	 * updateView.
	 */
	void storeValue(int attributeid, Object value) {
		if (value != null) {
			values.put(attributeid, value);
		}
	}

	void setLabels(String[] labels, ViewGroup vg) {
		// Positions beyond the child count get a null child, which fails the TextView check and is
		// skipped.
		for(int i = 0; i < labels.length; i++) {
			View v = vg.getChildAt(i);
			if (v instanceof TextView)
				((TextView)v).setText(labels[i]);
		}
	}

	void setUrls(String[] urls, ViewGroup vg) {

		for(int i = 0; i < urls.length; i++) {
			setUrl(urls[i], vg.getChildAt(i));
		}
	}

    /**
     * A WebView gets JavaScript enabled, a client that reports the loaded HTML, and the
     * HTML_CONTENT bridge. For a data URL, the charset parameter sets the default encoding:
     * ";charset=utf-8," yields "utf-8". Any other non-null view is reset to its original drawable,
     * and the image is then fetched asynchronously by ImageManager.
     */
    void setUrl(String url, View v) {
        if (v instanceof WebView) {
            WebView browser = (WebView) v;
            browser.setWebViewClient(new mobiWebViewClient());
            browser.getSettings().setJavaScriptEnabled(true);
            // Below API 17 a page reaches every public method through reflection, so the
            // interface is only offered where just the annotated callback is exposed.
            if (Build.VERSION.SDK_INT >= 17)
                browser.addJavascriptInterface(this, "HTML_CONTENT");
            if (url.startsWith("data:")) {
                Pattern p = Pattern.compile(";charset=([^;,]+)[;,]");
                Matcher m = p.matcher(url);
                if (m.find()) {
                    browser.getSettings().setDefaultTextEncodingName(m.group(1));
                }
            }
            browser.loadUrl(url);

            // At exit the web view is paused and destroyed through post, so the work runs on the
            // view's thread. The weak reference keeps the exit hook from holding the view.
            final WeakReference<WebView> ex = new WeakReference<WebView>(browser);
            sys.schedule.atExit(new Callback() {

                @Override
                public void call(Object[] args) {
                    final WebView w = ex.get();
                    // The web view may already have been collected.
                    if (w != null) {
                        w.post(new Runnable() {
                            @Override
                            public void run() {
                                w.pauseTimers();
                                w.onPause();
                                w.destroy();
                                CookieSyncManager.getInstance().stopSync();
                            }
                        });
                    }
                }
            }, null, null);

        } else if (v != null) {
            if (v instanceof ImageView) {
                ((ImageView)v).setImageDrawable(sourceDrawable);
            }
            ImageManager.getImageManager(context, sys.schedule).fetchDrawableOnThread(url, v);
        }
    }

	/**
	 * Offsets are relative to the parent, or to the view itself when the view is its own root.
	 * Types 0 to 2 fade, and types 3 to 6 slide in or out depending on current visibility; each
	 * runs for one second. Any other type leaves animation null.
	 */
	void setTransition(int type) {
		Animation animation = null;
		View v = getView();

		this.animation = null;

		int transitionType = TranslateAnimation.RELATIVE_TO_PARENT;
		if (v == v.getRootView()) {
			transitionType = TranslateAnimation.RELATIVE_TO_SELF;
		}

		switch (type) {
		case 0:
			animation = new AlphaAnimation(0.0f, 1.0f);
			break;

		case 1:
		case 2:
			animation = new AlphaAnimation(1.0f, 0f);
			break;

		case 3:
			// Horizontal: a visible view moves from 0 to -1, leaving to the left, while a hidden
			// one moves from 1 to 0, entering from the right. Type 4 mirrors this.
			boolean vIsVisible = (v.getVisibility() == View.VISIBLE);
			animation = new TranslateAnimation(transitionType, vIsVisible ? (0.0f) : (1.0f),
                    transitionType, vIsVisible ? -1.0f : 0.0f,
					transitionType, 0.0f,
                    transitionType, 0.0f);
			break;

		case 4:
			vIsVisible = (v.getVisibility() == View.VISIBLE);
			animation = new TranslateAnimation(transitionType, vIsVisible ? (0.0f) : (-1.0f),
                    transitionType, vIsVisible ? 1.0f : 0.0f,
					transitionType, 0.0f,
                    transitionType, 0.0f);
			break;

		case 5:
			// Vertical: a visible view moves from 0 to -1, leaving upward, while a hidden one
			// enters from 1 to 0. Type 6 mirrors this.
			vIsVisible = (v.getVisibility() == View.VISIBLE);
			animation = new TranslateAnimation(transitionType, 0.0f,
                    transitionType, 0.0f,
					transitionType, vIsVisible ? 0.0f : 1.0f,
                    transitionType, vIsVisible ? -1.0f : 0.0f);
			break;

		case 6:
			vIsVisible = (v.getVisibility() == View.VISIBLE);
			animation = new TranslateAnimation(transitionType, 0.0f,
                    transitionType, 0.0f,
					transitionType, vIsVisible ? 0.0f : -1.0f,
                    transitionType, vIsVisible ? 1.0f : 0.00f);
			break;
		}
		
		
		if(animation != null) {
			this.animation = animation;
			this.animation.setDuration(1000);
		}
	}

	/** Register a Callback for the specified LuaFunction.
	 *
	 * @param function LuaFunction to use as a callback for this listener.
	 * 
	 * @return Callback to pass to the Schedule manager.
	 */
	protected Callback registerCallback(final LuaFunction function) {
		// A null function yields a null callback, which unregisters it because every dispatcher
		// checks for null. An empty or null argument list calls the function with no arguments.
		// Otherwise args must be a LuaValue[]. Throwables are logged so that they never reach the
		// scheduler.
		Callback listener = null;
		if (function != null) {
			listener = new Callback () {
				public void call(Object[] args) {
					try {
						if ((args == null) || (args.length == 0)) {
							function.call();
						} else {
							function.invoke((LuaValue[]) args);	
						}
					} catch(Throwable t) {
						sys.log.log("UI callback", t);
					}
				}
			};
		}
		return listener;
	}

	protected void setCustomViewDelegate() {
		// The one delegate is created once and reattached on each call; the view must be a
		// UiCustomView.
		View view = getView();

		if (customViewDelegate == null) {
			customViewDelegate = new CustomViewDelegate();
		}
		((UiCustomView)view).setDelegate(customViewDelegate);
	}

	protected void setOnClickListener() {
		// RadioGroups report through the checked-change listener, whose click callback receives
		// the index. CompoundButtons are left to the change listener. A TwoLineListItem gets a
		// click listener even when it is not clickable.
		View view = getView();

		if (view != null) {
			if (view instanceof RadioGroup) {
				RadioGroup rg = ((RadioGroup) view);
				rg.setOnCheckedChangeListener(this);
			} else if ((view.isClickable()) && !(view instanceof CompoundButton)) {
				view.setOnClickListener(this);
			}else if(view instanceof TwoLineListItem){
                view.setOnClickListener(this);
            }
		}
	}

	protected void setOnLongPressListener() {
		// Only views that already accept long clicks get the listener.
		View view = getView();

		if (view != null) {
			if (view.isLongClickable()) {
				view.setOnLongClickListener(this);
			}
		}
	}

	protected void setOnChangeListener() {
		// Editable TextViews report on editor actions, and other clickable TextViews report on
		// click.
		View view = getView();

		if (view instanceof CompoundButton) {
			CompoundButton cb = (CompoundButton) view;
			cb.setOnCheckedChangeListener(this);
		} else if (view instanceof TextView) {
			TextView t = (TextView)view;
			if(t.onCheckIsTextEditor()) {
				t.setOnEditorActionListener(this);
			} else if (t.isClickable()) {
				t.setOnClickListener(this);
			}


		}

		if (view instanceof SeekBar) {
			SeekBar sb = (SeekBar) view;
			sb.setOnSeekBarChangeListener(this);
		} else if (view instanceof RatingBar) {
			RatingBar rb = (RatingBar) view;
			rb.setOnRatingBarChangeListener(this);
		}	
		
		// A DatePicker can only take its listener through init, which also sets the displayed date
		// to today.
		if (view instanceof DatePicker) {
			Calendar c = Calendar.getInstance();
			Date d = c.getTime();
			try{
				((DatePicker)view).init(d.getYear() + 1900, d.getMonth(), d.getDate(), this);
			}catch(Exception e){
				e.printStackTrace();
			}
		}	
		
		if (view instanceof TimePicker) {
			((TimePicker)view).setOnTimeChangedListener(this);
		}
		if(view instanceof TabHost){
			((TabHost)view).setOnTabChangedListener(this);
		}
	}

	/**
	 * Called by the page's script through the HTML_CONTENT bridge with the HTML and the page URL.
	 */
	@JavascriptInterface
	public void onloadedCallback(String result, String url_string) {
		sys.schedule.queue(onLoadedListener, new LuaValue[] {LuaValue.valueOf(result), LuaValue.valueOf(url_string)}, 3L);
	}

    public void setOnSwipeListener() {
		// Replaces any touch listener the view already had.
		View view = getView();
		SwipeGestureDetector swipeGestureDetector = new SwipeGestureDetector();
		view.setOnTouchListener(swipeGestureDetector);
	}

	/**
	 * Turns flings on the element's view into swipe callbacks and single taps into clicks.
	 */
	class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
		final GestureDetector gestureDetector;

		public SwipeGestureDetector() {
            super();
            gestureDetector = new GestureDetector(context, this);
        }

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Touches from any other view, such as one replaced by updateView, are ignored.
			if(view == getView()) {
				return gestureDetector.onTouchEvent(event);
			}
			return false;
		}

		/**
		 * Claiming the down event keeps the detector receiving the rest of the gesture, which a
		 * fling needs.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			String direction ;

			// The faster axis decides the direction: velocityX -800 and velocityY 200, with e2
			// left of e1, give "left".
			if (Math.abs(velocityX) > Math.abs(velocityY)) {
				if (e2.getX() > e1.getX()) {
					direction = "right";
				} else {
					direction = "left";
				}
			} else {
				if (e2.getY() > e1.getY()) {
					direction = "down";
				} else {
					direction = "up";
				}
			}
			sys.schedule.queue(onSwipeListener, new LuaValue[] { LuaValue.valueOf(direction) }, 3L);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// The touch listener consumes the events, so a confirmed tap is passed on as
			// performClick to keep click listeners working.
			return getView().performClick();
		}
	}

    class mobiWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Escape the URL for use inside a JavaScript string literal.
            String escapedUrl = (url != null) ? url.replace("\\", "\\\\").replace("'", "\\'") : null;
            // Sends the html element's inner HTML, wrapped in head tags, together with the page
            // URL back through the bridge.
            view.loadUrl("javascript:HTML_CONTENT.onloadedCallback('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>','" + escapedUrl + "' );");
        }
    }

    @Override
	public void onClick(View v) {
		// No arguments are passed; the delegate is used only when no Lua callback is set.
		if (onClickListener != null) {
			sys.schedule.queue(onClickListener, null, 3L);
		} else if (delegate != null) {
			delegate.onButtonClick(this);
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// Reports the long click as consumed only when a Lua callback handles it.
		boolean longPressed = false;
		if (onLongPressListener != null) {
			sys.schedule.queue(onLongPressListener, null, 3L);
			longPressed = true;
		} else if (delegate != null) {
			delegate.onLongPress(this);
		}
		return longPressed;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The first callback after a programmatic change is swallowed and resets the flag.
		if (changedFromApp) {
			changedFromApp = false;
		} else {
			onCheckedChanged((Checkable)buttonView, isChecked);
		}
	}

	public void onCheckedChanged(Checkable view, boolean isChecked) {
		// Recording the state lets updateView replay the user's choice.
		storeValue(5, isChecked);

		if (onChangeListener != null) {
			sys.schedule.queue(onChangeListener, new LuaValue[] { LuaValue.valueOf(isChecked) }, 3L);
		} else if (delegate != null) {
			delegate.onCheckChange(this, isChecked);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (!changedFromApp) {
			// The stored and reported index is 1-based, and 0 when the id is unknown.
			int index = findChild(checkedId) + 1;
			storeValue(24, index);

			if (onClickListener != null) {
				sys.schedule.queue(onClickListener, new LuaValue[] {LuaValue.valueOf(index)}, 3L);
			} else if (delegate != null) {
				delegate.onRadioButtonClick(this, index);
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Values are shifted into script range: with offset 10, bar max 90 and progress 40, the
		// callback gets val 50, min 10, max 100.
		int min = offset;
		int max = seekBar.getMax() + offset;
		int val = progress + offset;

		if (fromUser && notifyProgress) {
			if (onChangeListener != null) {
				sys.schedule.queue(onChangeListener,
						new LuaValue[] { LuaValue.valueOf(val), LuaValue.valueOf(min), LuaValue.valueOf(max) },
						3L);
			} else if (delegate != null) {
				delegate.onSliderChange(this, min, max, val);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		notifyProgress = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		notifyProgress = false;
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// Every rating change is reported, since fromUser is not checked.
		if (onChangeListener != null) {
			sys.schedule.queue(onChangeListener, new LuaValue[] { LuaValue.valueOf(rating) }, 3L);
		} else if (delegate != null) {
			delegate.onRatingChange(this, rating);
		}
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// The same seconds-since-epoch conversion used for reading attribute 20.
		long date = new Date(year - 1900, monthOfYear, dayOfMonth).getTime() / 1000L;
		if (onChangeListener != null) {
			sys.schedule.queue(onChangeListener, new LuaValue[] { LuaValue.valueOf(date) }, 3L);
		} else if (delegate != null) {
			delegate.onDateChange(this, date);
		}
	}
	
	/**
	 * Time changes are not reported.
	 */
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The text is reported on every editor action. An unspecified action also hides the soft
		// keyboard and consumes the event, while other actions return false and keep their default
		// handling.
		String currentText = v.getText().toString();
		
		if (onChangeListener!= null) {
			sys.schedule.queue(onChangeListener, new LuaValue[] { LuaValue.valueOf(currentText)}, 3L);
		} else if (delegate != null) {
			delegate.onTextChange(this, currentText);
		}
			
		boolean returnValue = false;

		if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			returnValue = true;
		}
		return returnValue;
	}
	
	@Override
	public String toString() {
		View v = getView();
		String viewName = (v != null) ? (v.getClass().getSimpleName()) : (getClass().getSimpleName());
		// Format is class name, "<+", name, ">", then the hash in hex, e.g.
		// "EditText<+login>[1a2b3c]".
		return (viewName + "<+" + name + ">[" + Integer.toHexString(hashCode()) + "]");
	}

	@Override
	public void onTabChanged(String tabId) {
		// Sends the 1-based tab index and the bundle keyed by the tab id; there is no delegate
		// fallback.
		View view = getView();
		if (onChangeListener != null) {
			sys.schedule.queue(onChangeListener, 
				new LuaValue[] { LuaValue.valueOf(((TabHost)view).getCurrentTab()+1), 
						LuaValue.userdataOf(AndroidUiLib.instance.bundles.get(tabId))},  
						3L);
		} 
	}

	/**
	 * Callbacks for a custom view; each event method queues its callback only when one is set.
	 */
	private class CustomViewDelegate implements UiCustomView.UiCustomViewDelegate {
		private Callback onClickListener, onChangeListener,
				onRowClickListener, onRowChangeListener,
				onRowSelectListener, onSwipeListener, onLoadedListener, onRowLongPressListener,onLongPressListener;

		
		public void onSwipe(String direction) {
			if (onSwipeListener != null) {
				sys.schedule.queue(onSwipeListener, new LuaValue[] {LuaValue.valueOf(direction)}, 3L);
			}
		}

		public void onLoaded(String html, String moduleName) {
			if (onLoadedListener != null) {
				sys.schedule.queue(onLoadedListener, new LuaValue[] {LuaValue.valueOf(html), LuaValue.valueOf(moduleName)}, 3L);
			}
		}
		
		public void onClick() {
			if (onClickListener != null) {
				sys.schedule.queue(onClickListener, null, 3L);
			}
		}

		@Override
		public void onClick(int index) {
			if (onClickListener != null) {
				sys.schedule.queue(onClickListener, new LuaValue[] {LuaValue.valueOf(index)}, 3L);
			}
		}

		public void onLongPress() {
			if (onLongPressListener != null) {
				sys.schedule.queue(onLongPressListener, null, 3L);
			}
		}

		public void onChange() {
			if (onChangeListener != null) {
				sys.schedule.queue(onChangeListener, null, 3L);
			}
		}

		public void onChange(boolean isChecked) {
			if (onChangeListener != null) {
				sys.schedule.queue(onChangeListener, new LuaValue[] { LuaValue.valueOf(isChecked) }, 3L);
			}
		}

		public void onChange(float rating) {
			if (onChangeListener != null) {
				sys.schedule.queue(onChangeListener, new LuaValue[] { LuaValue.valueOf(rating) }, 3L);
			}
		}

		public void onChange(long date) {
			if (onChangeListener != null) {
				sys.schedule.queue(onChangeListener, new LuaValue[] { LuaValue.valueOf(date) }, 3L);
			}
		}

		public void onChange(String text) {
			if (onChangeListener != null) {
				sys.schedule.queue(onChangeListener, new LuaValue[] { LuaValue.valueOf(text) }, 3L);
			}
		}

		public void onChange(int progress, int min, int max) {
			if (onChangeListener != null) {
				sys.schedule.queue(onChangeListener, new LuaValue[] { LuaValue.valueOf(progress), LuaValue.valueOf(min), LuaValue.valueOf(max) }, 3L);
			}
		}
		
		/**
		 * The row's table comes first, followed by each extra value converted to Lua: two extra
		 * values give a three-element array.
		 */
		private void queueRowCallback(Callback c, AbstractUiLib.MobiTableRow r, Object[] vals) {
			// Row selection passes no extra values.
			int count = (vals != null) ? vals.length : 0;
			LuaValue[] lvc = new LuaValue[count + 1];
			int i = 0;
			lvc[i++] = r.toTable();
			if (vals != null) {
				for (Object o : vals) {
					lvc[i++] = AbstractUiLib.fromNativeValue(o);
				}
			}
			sys.schedule.queue(c, lvc, 3L);
		}
		
		public void onRowClick(AbstractUiLib.MobiTableRow r, Object[] vals) {
			if (onRowClickListener != null) {
				queueRowCallback(onRowClickListener, r, vals);
			}
		}

		public void onRowChange(AbstractUiLib.MobiTableRow r, Object[] vals) {
			if (onRowChangeListener != null) {
				queueRowCallback(onRowChangeListener, r, vals);
			}
		}

		public void onRowSelect(AbstractUiLib.MobiTableRow r) {
			if (onRowSelectListener != null) {
				queueRowCallback(onRowSelectListener, r, null);
			}
		}

		@Override
		public void onRowLongPress(AbstractUiLib.MobiTableRow r, Object[] vals) {
			if (onRowLongPressListener != null) {
				queueRowCallback(onRowLongPressListener, r, vals);
			}
		}
	}

	/**
	 * Fallback receiver used only when the matching Lua callback is absent.
	 */
	public interface UiDelegate {
		public void setRow(AbstractUiLib.MobiTableRow r);
		public void onRowSelect();
		public void onButtonClick(AndroidUiElement e);
		public void onLongPress(AndroidUiElement e);
		public void onCheckChange(AndroidUiElement e, boolean isChecked);
		public void onRadioButtonClick(AndroidUiElement e,int index);
		public void onSliderChange(AndroidUiElement e, int min, int max, int val);
		public void onRatingChange(AndroidUiElement e, float rating);
		public void onDateChange(AndroidUiElement e, long date);
		public void onTextChange(AndroidUiElement e, String text);
		public void onChange(AndroidUiElement e);
	}
}
