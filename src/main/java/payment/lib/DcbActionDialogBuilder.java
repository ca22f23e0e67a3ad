/*
 * Assembles a payment dialog from an ordered list of panes, builds its views, collects and
 * remembers the user's entries, and can save and restore itself through a Bundle. The nested
 * Builder or the Bundle constructor fills the pane list. createDialog then builds the content
 * view, gives it a fresh id from the shared counter, and stores the dialog. getParams,
 * getArguments and the validation behind the positive button all find the panes' views through
 * that dialog and id, so they fall back to defaults or empty results until createDialog or
 * initDialog has run. Values of panes marked remember go to shared preferences, and getUserInput
 * reads them back when views are built again.
 */
package payment.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class DcbActionDialogBuilder extends BillingDialogBase {
	
	/**
	 * Fills one instance that is created up front, and build hands back that same instance, so
	 * calls made on the Builder afterwards still change the built object. Panes appear in the
	 * dialog in the order they are added.
	 */
	public static class Builder {
		private DcbActionDialogBuilder product = new DcbActionDialogBuilder();
		
		public Builder addMessagePane(String message) {
			product.panes.add(new TextPane(message));
			
			return this;
		}
		public Builder addTextInputPane(String label, String param, String value, 
				String pattern, String errorLabel, int type, boolean remember,
				boolean twoRows) {
			TextInputPane pane = new TextInputPane(label, param, value, pattern, 
						errorLabel, type, remember);
			// The flag is inverted here: twoRows true gives the layout with the label above the
			// field, and false gives the one-row layout with the label shown as a hint.
			pane.setOneRow(!twoRows);
			product.panes.add(pane);
			
			return this;
		}
		public Builder addCheckPane(String label, String param, boolean checked, 
				int expected, String errorLabel, boolean remember) {
			product.panes.add(new CheckPane(label, param, checked, expected, 
					errorLabel, remember));
			
			return this;
		}
		public Builder addRadioPane(String param, Option[] options, int selected,
				int expected, String errorLabel, boolean remember) {
			product.panes.add(new RadioGroupPane(param, options, selected, 
					expected, errorLabel, remember));
			
			return this;
		}
		public Builder addListPane(String param, Option[] options, int selected,
				int expected, String errorLabel, boolean remember) {
			product.panes.add(new SelectPane(param, options, selected, 
					expected, errorLabel, remember));
			
			return this;
		}
		public Builder addActionPane(String url) {
			WebPane pane = new WebPane(url);
			// The web pane reports back to this builder, as it also does when a pane is restored
			// from a Bundle.
			pane.setListener(product);

			product.panes.add(pane);
			
			return this;
		}
		public Builder setSubmitText(String text) {
			product.submitText = text;
			
			return this;
		}
		public Builder setCancelText(String text) {
			product.cancelText = text;
			
			return this;
		}
		public Builder setShowIcon(boolean show) {
			product.showIcon = show;
			
			return this;
		}
		public DcbActionDialogBuilder build() {
			return product;
		}
	}
	
	public static class Option {
		public final String value;
		public final String label;
		
		public Option(String label, String value) {
			this.label = label;
			this.value = value;
		}
	}
	
	/**
	 * Shared by every builder and pane through nextId, so the view ids handed out start at 100 and
	 * each call gets the next number.
	 */
	private static int idCounter = 100;
	
	private Dialog dialog = null;
	/**
	 * Id of the content layout, set again by buildContentView on each build and used to find the
	 * pane views inside the dialog.
	 */
	private int contentPaneId;
	
	protected String headerText;
	protected String submitText;
	protected String cancelText;
	protected boolean showIcon;
	/**
	 * -1 means no icon resource was given, so the default cart drawable is shown instead.
	 */
	protected int iconId = -1; 
	
	protected final ArrayList panes = new ArrayList();
	/** Kept across getParams calls, so values put into it, such as "__success__", stay. */
	private final Map params = new HashMap();
	
	protected DcbActionDialogBuilder() {}
	
	public DcbActionDialogBuilder(Bundle args) {
		submitText = args.getString("com.fortumo.android.key.SUBMIT_TEXT_KEY");
		cancelText = args.getString("com.fortumo.android.key.CANCLE_TEXT_KEY");
		headerText = args.getString("com.fortumo.android.key.HEADER_TEXT_KEY");
		iconId     = args.getInt("com.fortumo.android.key.ICON_ID_KEY", -1);
		showIcon   = args.getBoolean("com.fortumo.android.key.SHOW_ICON_KEY", false);
		
		// Pane i is read from the index-suffixed type and bundle keys that getArguments writes; a
		// missing count reads as 0, which gives no panes.
		int panesCount = args.getInt("com.fortumo.android.key.PANE_COUNT");
		for (int i = 0; i < panesCount; ++ i) {
			int type = args.getInt("com.fortumo.android.key.PANE_TYPE" + i, 0);
			Bundle paneBundle = args.getBundle("com.fortumo.android.bundle.PANE" + i);
			
			Pane p = null;
			switch (type) {
			case 1: p = new TextInputPane(paneBundle); break;
			case 2: p = new TextPane(paneBundle); break;
			case 3: p = new CheckPane(paneBundle); break;
			case 4: p = new RadioGroupPane(paneBundle); break;
			case 5: 
				p = new WebPane(paneBundle); 
				((WebPane)p).setListener(this);
				break;
			case 6: p = new SelectPane(paneBundle); break;
			// Type 0 or any unknown code is logged and the pane is dropped, so the list can end up
			// shorter than the stored count.
			default: 
				p = null;
				Logger.instance.error(
						"DcbActionDialogBuilder(Bundle) : can't extract pane from bundle.");
			}
			if (p != null) {
				panes.add(p);
			}
		}
	}
	
	@Override
	public void setIconId(final int iconId) {
		this.iconId = iconId;
	}
	
	/**
	 * Returns the value last saved for key by getParams, or null. For the key msisdn, in any case,
	 * an empty or missing saved value falls back to the device's phone number.
	 */
	protected static String getUserInput(Context context, String key) {
		SharedPreferences pref = context.
				getSharedPreferences("com.fortumo.android.PREFS_USER_INPUTS", Context.MODE_PRIVATE);
		String s = pref.getString(key, null);
		
		if (TextUtils.isEmpty(s) && "msisdn".equalsIgnoreCase(key)) {
			return DeviceInfo.getPhoneNumber(context);
		}
		
		return s;
	}
	
	@Override
	public Bundle getArguments() {
		// With a live dialog, the panes serialize what the user has entered; otherwise they
		// serialize their stored state.
		View view = null;
		if (dialog != null) {
			view = dialog.findViewById(contentPaneId);
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("com.fortumo.android.key.ATYPE", "DCB");
		bundle.putInt("com.fortumo.android.key.PANE_COUNT", panes.size());
		bundle.putString("com.fortumo.android.key.SUBMIT_TEXT_KEY", submitText);
		bundle.putString("com.fortumo.android.key.CANCLE_TEXT_KEY", cancelText);
		bundle.putString("com.fortumo.android.key.HEADER_TEXT_KEY", headerText);
		bundle.putBoolean("com.fortumo.android.key.SHOW_ICON_KEY", showIcon);
		bundle.putInt("com.fortumo.android.key.ICON_ID_KEY", iconId);
	
		// Type codes must match the switch in the Bundle constructor: a TextInputPane is stored as
		// 1 and rebuilt by case 1. A pane matching none of these is written as 0 and is dropped on
		// restore.
		for (int i = 0; i < panes.size(); ++i) {
			int type = 0;
			Pane p = (Pane)panes.get(i);
			
			if (p instanceof TextPane) {
				type = 2;
			} else if (p instanceof TextInputPane) {
				type = 1;
			} else if (p instanceof CheckPane) {
				type  = 3;
			} else if (p instanceof RadioGroupPane) {
				type = 4;
			} else if (p instanceof WebPane) {
				type = 5;
			}  else if (p instanceof SelectPane) {
				type = 6;
			} else {
				Logger.instance.error("DcbActionDialogBuilder.toBundle() : unknown pane class");
			}
			bundle.putInt("com.fortumo.android.key.PANE_TYPE" + i, type);
			
			// view is null both before a dialog exists and when its content pane is not found.
			Bundle paneBundle = view != null? p.readFrom(view) : p.toBundle();	
			
			bundle.putBundle("com.fortumo.android.bundle.PANE" + i, paneBundle);
		}
		
		return bundle;
	}
	
	@Override
	public Dialog createDialog(Context context, UiFactory factory) { 
		// The middle slot is left null, and missing texts fall back to the localized ok and cancel
		// strings.
		String[] buttons = new String[] {
				submitText != null? submitText : ResourceManager.getString(context, "ok"), 
				null, 
				cancelText != null? cancelText : ResourceManager.getString(context, "cancel")
		};
		// Once a __success__ entry is in params, its text replaces the header on the next build.
		if (params.get("__success__") != null) {
			headerText = (String) params.get("__success__");
		}
		// The views are built before the dialog, so contentPaneId is already set when the dialog
		// is stored.
		View view = buildContentView(context, factory);
		
		dialog = factory.createPoweredDialog(headerText, buttons, view, null);
		return dialog;
	}
	
	@Override
	public Map getParams() {
		// Maps each param to its value. Panes marked remember also have their value saved for the
		// next getUserInput(). When the dialog or its content pane is missing, the map is
		// returned as it stands, not null. If two panes share a param, the later pane's value wins.
		Map map = params;
		if (dialog == null) {
			Logger.instance.error("DcbActionDialogBuilder.getParams() : dialog isn't created");
			return map;
		}
		
		View paneView = dialog.findViewById(contentPaneId);
		if (paneView == null) {
			Logger.instance.error(
					"DcbActionDialogBuilder.getParams() : dialog's content pane" +
					" isn't found");
			return map;
		}
		
		if (dialog != null) {
			Context context = dialog.getContext();
			SharedPreferences.Editor editor = context
				.getSharedPreferences("com.fortumo.android.PREFS_USER_INPUTS", Context.MODE_PRIVATE)
				.edit();
			for (Pane p : (ArrayList<Pane>) panes) {
				String param = p.getParam();
				String value = p.getValue(paneView);
				
				// Empty params or values are skipped. Because params persists across calls, a
				// field left empty keeps whatever value an earlier call stored.
				if (TextUtils.isEmpty(param) || TextUtils.isEmpty(value)) {
					continue;
				}
				if (p.isRemember()) {
					editor.putString(param, value);
				}
				map.put(param, value);
			}
			// All remembered values are written in a single commit after the loop.
			PreferencesHelper.commit(editor);
		}
		
		return map;
	}
	/**
	 * Post-increment: the first call returns 100, the next one 101.
	 */
	protected static int nextId() { return idCounter ++; }

	/**
	 * Returns true when there is no dialog or no content view, so a positive click is then passed
	 * on without any checks.
	 */
	private boolean allPanesValid() {
		if (dialog == null) {
			return true;
		}
		
		View view = dialog.findViewById(contentPaneId);
		if (view == null) {
			return true;
		}
		
		// every pane is validated so each one can show its own error
		boolean res = true;
		for (Object paneObj : panes) {
			boolean paneRes = ((Pane)paneObj).validate(view);
			
			res = paneRes && res;
		}
		
		return res;
	}
	
	/**
	 * Forwards BUTTON_POSITIVE to the inherited click listener only when every pane passes
	 * validation; otherwise nothing is forwarded and the panes show their errors.
	 */
	final void onPositiveClick() {
		if (allPanesValid() && onClickListener != null) {
			onClickListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
		}
	}
	
	@Override
	public void initDialog(Context context, Dialog dialog, UiFactory factory) {
		if (dialog != this.dialog) {
			// move the content of a freshly built dialog into the given one
			Dialog staticDialog = createDialog(context, factory);
			// The view with id 9 in the freshly built dialog is detached from its parent, because
			// a view can have only one parent, and then becomes the given dialog's content.
			View view = staticDialog.findViewById(9);

			ViewGroup parent = (ViewGroup)view.getParent();
			parent.removeAllViews();
			dialog.setContentView(view);
			// params and validation look the content up in the dialog that now holds it
			this.dialog = dialog;
		}
		
		// If no view with id 4 is found, the dialog is shown and a button is then looked up by the
		// localized ok text.
		Button posButton = (Button)dialog.findViewById(4);
		if (posButton == null) {
			dialog.show();
			
			if (posButton == null) {
				posButton = findButtonByText(dialog, ResourceManager.getString(context, "ok"));
			}
		}
		// Replaces the button's own click handling, so a click goes through validation in
		// onPositiveClick.
		posButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { onPositiveClick(); }
		});
		
		Button negButton = (Button)dialog.findViewById(5);
		if (negButton != null) {
			negButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { 
					if (onClickListener != null) {
						onClickListener.onClick(dialog, Dialog.BUTTON_NEGATIVE);
					}
				}
			});
		}
		// Cancelling only does the default handling; the click listener is not notified.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) { }
		});
	}
	
	/**
	 * Builds a vertical layout of the panes' views, at least 280 dp wide, inside a ScrollView so
	 * that long forms can scroll. Each call assigns a new contentPaneId, and the panes assign new
	 * ids to their own views.
	 */
	private View buildContentView(Context context, UiFactory factory) {
		LinearLayout rootView = new LinearLayout(context);
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setMinimumWidth(ResourceManager.dpToPx(context, 280));
		rootView.setId(contentPaneId = nextId());
		
		for (int i = 0; i < panes.size(); ++i) {
			Pane p = (Pane)panes.get(i);
			View view = p.createView(context, factory);
			
			// A pane that yields no view is logged and left out. If that pane is pane 0, no icon
			// row is made.
			if (view == null) {
				Logger.instance.error(
						"DcbActionDialogBuilder.create(Context) : created pane view is null.");
				continue;
			}

			// With showIcon set, the first pane sits in a horizontal row to the right of the icon,
			// with 24 dp side margins.
			if (showIcon && i == 0) {
				LinearLayout rowView = new LinearLayout(context);
				rowView.setLayoutParams(new ViewGroup.LayoutParams(
						   ViewGroup.LayoutParams.MATCH_PARENT, 
						   ViewGroup.LayoutParams.WRAP_CONTENT));
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						   ViewGroup.LayoutParams.MATCH_PARENT, 
						   ViewGroup.LayoutParams.WRAP_CONTENT);
				
				params.leftMargin  = ResourceManager.dpToPx(context, 24);
				params.rightMargin = ResourceManager.dpToPx(context, 24);
				view.setLayoutParams(params);
				
				rowView.setOrientation(LinearLayout.HORIZONTAL);
				ImageView imageView = new ImageView(context);
				params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, 
                        LinearLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = ResourceManager.dpToPx(context, 12);
				params.bottomMargin = ResourceManager.dpToPx(context, 12);
				imageView.setLayoutParams(params);
				if (iconId == -1) {
					imageView.setImageDrawable(ResourceManager.getDrawable(
						context, "cart"));
				} else {
					imageView.setImageDrawable(context.getResources().getDrawable(iconId));
				}
				rowView.addView(imageView);
				rowView.addView(view);
				rootView.addView(rowView);
			} else {
				rootView.addView(view);
			}
		}
		
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(rootView);
		
		return scrollView;
	}
	
	/**
	 * Walks the window's view tree depth-first with an explicit stack and returns the first Button
	 * whose text equals text, ignoring case, or null if none matches.
	 */
	private Button findButtonByText(Dialog dialog, String text) {
		Stack stack = new Stack();
		View root = dialog.getWindow().getDecorView();
		stack.push(root);
		
		while (!stack.isEmpty()) {
			View view = (View)stack.pop();
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup)view;
				for (int i = 0; i < group.getChildCount(); ++ i) {
					View childView = group.getChildAt(i);
					if (childView instanceof Button && 
						text.equalsIgnoreCase(((Button)childView).getText().toString())) {
						return (Button)childView;
					} else {
						stack.push(childView);
					}
				}
			}
		}
		
		return null;
	}
}
