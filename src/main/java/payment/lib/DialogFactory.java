/*
 * Builds the library's dialogs and styled controls entirely in code: buttons, text fields,
 * spinners, check boxes and radio buttons get gradient or state-list backgrounds, and the dialog
 * builders assemble them into RelativeLayout or LinearLayout trees. Every dialog starts from
 * createBaseDialog, which sets the window background and the no-title feature before any content
 * is attached. Most builders then call setContentView or go through setDialogContent, which wraps
 * content in a width-capped scroll view. Each dialog shares one click listener among its buttons,
 * which are told apart by view id, with 4 always the positive button. setFeature stores footer
 * text, alternate button text and a button-order flag that later builder calls read, so it must
 * run before the dialog that uses them is built. Most sizes pass through toPixels, and text sizes
 * pass through scaleForNook, which enlarges text on extra-large screens or matching-brand devices.
 */
package payment.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Builds the styled dialogs and controls used by the library.
 */
public class DialogFactory implements UiFactory {
    /**
     * Context used to create every view and dialog, and the one handed to ResourceManager for
     * drawables, strings and dp conversion.
     */
    protected Context context;

    /**
     * Footer HTML shown under the divider in createPaymentDialog; null or empty hides that text
     * view. Only setFeature sets it.
     */
    private String footerText = null;
    /**
     * Read only when createThreeButtonDialog runs, so changing it affects dialogs built
     * afterwards, not ones already shown.
     */
    private boolean reverseButtonOrder; // swaps the button order in createThreeButtonDialog

    /**
     * True on extra-large screens, or when the build brand or the "ro.nook.manufacturer" property
     * equals "nook" ignoring case. Computed once in the constructor and used by scaleForNook to
     * add 2 to text sizes.
     */
    private boolean nookDevice;
    /**
     * Text for the extra link button in createPaymentDialog; that button is added to the layout
     * only when this is non-empty.
     */
    private String altButtonText = null;

    /**
     * The device flag is computed once here, so a later configuration change does not alter it for
     * this factory.
     */
    public DialogFactory(Context context) {
    	String nookManufacturer = System.getProperty("ro.nook.manufacturer");
    	String brand = Build.BRAND;
        this.context = context;
        // Any one of three tests is enough: screenLayout masked to its size bits equals XLARGE, or
        // either string matches. Each string is null-checked first, so equalsIgnoreCase is never
        // called on null.
        nookDevice =  (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ||
        			 ((brand != null) && (brand.equalsIgnoreCase("nook"))) ||
        			 ((nookManufacturer != null) && (nookManufacturer.equalsIgnoreCase("nook")));
    }
    
    
	@Override
	public boolean isNookDevice() {
		return nookDevice;
	}


    /**
     * Returns a bare Dialog whose window has no title bar and no dimming, with a dark fill, a
     * 1-pixel light stroke and square corners, drawn 12 dp inside the window edges by the
     * InsetDrawable. Callers attach their content only after this returns.
     */
    @Override
    public Dialog createBaseDialog() {
        Dialog dlg = new Dialog(context);
        
        // Both gradient stops are the same color, so the fill is flat; the EE alpha leaves it
        // slightly translucent.
        GradientDrawable background = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { 0xEE424242, 0xEE424242 });
        background.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        background.setDither(false);
        background.setCornerRadius(0.f);
        background.setStroke(1, 0xFFAAAAAA);
        
        Window root = dlg.getWindow();
        InsetDrawable bg = new InsetDrawable( background, toPixels(12));        
        root.setBackgroundDrawable(bg);
        
        // Android throws if requestFeature is called after content has been added, so this step
        // must stay here, ahead of any setContentView or addContentView by the builders.
        root.requestFeature(Window.FEATURE_NO_TITLE);
		// Removes the default darkening of the window behind the dialog.
		root.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
        return dlg;
    }

    @Override
    public Button createDropdownButton() {
        return buildDropdownButton();
    }

    /**
     * Builds a titled single-line input dialog and passes it through setDialogContent (scrollable,
     * 560 dp max width, no hidden title). Views are chained in a RelativeLayout by id: title 1 at
     * the top, message 9 below it, field 12 below the message, confirm 4 below the field at the
     * right, optional cancel 5 to its left, and optional lock 546 and link 6 on the same row at
     * the left. buttonTouch receives clicks from 4, 5 and 6, so it must tell them apart with
     * getId(); the field can be looked up by id 12.
     */
    @Override
    public Dialog createInputDialog(String title, String message, String value, String hint, int inputType,
            String okText, String linkText, String cancelText, View.OnClickListener buttonTouch) {
        Dialog dlg = createBaseDialog();

        RelativeLayout content = new RelativeLayout(context);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.f);
        contentParams.setMargins(toPixels(12), toPixels(12), toPixels(12), toPixels(10));
        content.setLayoutParams(contentParams);

        // title
        TextView titleView = createTitleView(false);
        RelativeLayout.LayoutParams tp = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.setMargins(0, toPixels(4), 0, 0);
        tp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        tp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        titleView.setLayoutParams(tp);
        // The same small ids are reused across this class's dialogs; each only needs to be unique
        // within one layout tree.
        titleView.setId(1);
        titleView.setText(title);
        content.addView(titleView);

        // message
        TextView messageView = createDetailTextView();
        RelativeLayout.LayoutParams msgParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgParams.setMargins(0, toPixels(4), 0, 0);
        msgParams.addRule(RelativeLayout.BELOW, 1);
        msgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        msgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        messageView.setLayoutParams(msgParams);
        messageView.setId(9);
        // A null message hides the view with GONE instead of leaving it out, so id 9 still exists
        // as the anchor for the field's BELOW rule.
        if (message != null) {
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }
        content.addView(messageView);

        // input field
        EditText field = createEditText();
        RelativeLayout.LayoutParams fp = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fp.setMargins(0, toPixels(10), 0, 0);
        fp.addRule(RelativeLayout.BELOW, 9);
        fp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        fp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        field.setHint(hint);
        field.setId(12);
        field.setLayoutParams(fp);
        field.setSingleLine(true);
        // inputType also decides further down whether the lock icon is shown.
        field.setInputType(inputType);
        // With a null value the field starts empty, so only the hint is visible.
        if (value != null) {
            field.setText(value);
        }
        content.addView(field);

        // confirm button
        Button okBtn = createPositiveButton();
        RelativeLayout.LayoutParams op = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        op.setMargins(0, toPixels(20), 0, 0);
        op.addRule(RelativeLayout.BELOW, 12);
        op.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        okBtn.setLayoutParams(op);
        okBtn.setOnClickListener(buttonTouch);
        okBtn.setId(4);
        okBtn.setText(okText);
        content.addView(okBtn);

        // Cancel is optional; with a null cancelText only the confirm button sits at the right of
        // the button row.
        if (cancelText != null) {
            Button cancelBtn = createDefaultButton();
            RelativeLayout.LayoutParams cp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.setMargins(0, toPixels(20), toPixels(10), 0);
            cp.addRule(RelativeLayout.LEFT_OF, 4);
            cp.addRule(RelativeLayout.BELOW, 12);
            cancelBtn.setLayoutParams(cp);
            cancelBtn.setOnClickListener(buttonTouch);
            cancelBtn.setId(5);
            cancelBtn.setText(cancelText);
            content.addView(cancelBtn);
        }

        // lock icon for numeric and password input
        int lockId = -1;
        Drawable lockIcon;
        // Shows the lock only when inputType is exactly TYPE_CLASS_NUMBER or has the
        // password-variation bit 0x80 set, and only when the "secure" drawable resolves to
        // non-null. For example TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD is 0x81, and 0x81 &
        // 0x80 = 0x80, so it matches. The assignment inside the condition keeps the drawable for
        // use in the block.
        if ((inputType == InputType.TYPE_CLASS_NUMBER || (inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD)
                && (lockIcon = ResourceManager.getDrawable(context, "secure")) != null) {
            lockId = 546;
            RelativeLayout lockFrame = new RelativeLayout(context);
            // Height 1 is nominal: with both ALIGN_TOP and ALIGN_BOTTOM tied to the confirm
            // button, RelativeLayout stretches the frame to that button's height, and the image
            // inside centers vertically on that row.
            RelativeLayout.LayoutParams lfp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lfp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lfp.addRule(RelativeLayout.ALIGN_TOP, 4);
            lfp.addRule(RelativeLayout.ALIGN_BOTTOM, 4);
            lfp.setMargins(toPixels(5), 0, toPixels(6), 0);
            lockFrame.setLayoutParams(lfp);
            lockFrame.setId(546);
            ImageView lockView = new ImageView(context);
            // The icon box is 15 by 20 dp, and FIT_CENTER scales the drawable to fit inside it
            // with its aspect ratio kept.
            RelativeLayout.LayoutParams lvp = new RelativeLayout.LayoutParams(toPixels(15), toPixels(20));
            lvp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lvp.addRule(RelativeLayout.CENTER_VERTICAL);
            lockView.setId(547);
            lockView.setLayoutParams(lvp);
            lockView.setImageDrawable(lockIcon);
            lockView.setAdjustViewBounds(true);
            lockView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            lockFrame.addView(lockView);
            content.addView(lockFrame);
        }

        // Optional link-styled button on the confirm row. It aligns its text baseline with the
        // confirm button and sits right of the lock frame when there is one, otherwise at the left
        // edge.
        if (linkText != null) {
            Button linkBtn = createPlainButton();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, toPixels(12), 0, 0);
            lp.addRule(RelativeLayout.ALIGN_BASELINE, 4);
            if (lockId != -1) {
                lp.addRule(RelativeLayout.RIGHT_OF, 546);
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            linkBtn.setLayoutParams(lp);
            linkBtn.setBackgroundColor(Color.TRANSPARENT);
            linkBtn.setText(linkText);
            linkBtn.setTextColor(0xFF7BDE39);
            linkBtn.setOnClickListener(buttonTouch);
            linkBtn.setId(6);
            linkBtn.setTextSize(scaleForNook(14));
            linkBtn.setSingleLine(false);
            linkBtn.setShadowLayer(1, 0, 1, Color.TRANSPARENT);
            content.addView(linkBtn);
        }

        // false means no hidden title view is added; the title is already part of content.
        setDialogContent(dlg, false, content);
        return dlg;
    }

    /**
     * Builds the green call-to-action button. The background and text color both follow focused,
     * pressed and default states, and the text is bold with a dark shadow.
     */
    @Override
    public Button createPositiveButton() {
        Button btn = new Button(context);

        // Shadow color for setShadowLayer below: black at alpha 0xAA.
        int c = 0xAA000000;
        int radius = toPixels(3);

        // normal
        GradientDrawable upState = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { 0xFF5DD60F, 0xFF4C9226 });
        upState.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        upState.setDither(true);
        upState.setCornerRadius(radius);
        upState.setStroke(1, 0xFF519725);
        GradientDrawable downState = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { 0xFF7BDE39, 0xFF79B753 });
        downState.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        downState.setDither(true);
        downState.setCornerRadius(radius);
        downState.setStroke(1, 0xFF519725);
        GradientDrawable hoverState = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] { 0xFF5DD60F, 0xFF4C9226 });
        hoverState.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        hoverState.setDither(true);
        hoverState.setCornerRadius(radius);
        hoverState.setStroke(1, 0xFF519725);

        // StateListDrawable uses the first entry whose states all match. A focused button
        // therefore shows the lighter downState even while pressed, a pressed unfocused button
        // shows the bottom-to-top hoverState, and the empty entry catches every other state.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_focused }, downState);
        states.addState(new int[] { android.R.attr.state_pressed }, hoverState);
        states.addState(new int[] { }, upState);

        btn.setBackgroundDrawable(states);

        int[][] statesf = new int[][] {new int[]{ android.R.attr.state_focused, },new int[] { android.R.attr.state_pressed, }, new int[] { },};
        // All three states map to opaque white, so focus and press never change the text color.
        ColorStateList colors = new ColorStateList(statesf, new int[] {0xFFFFFFFF,0xFFFFFFFF,0xFFFFFFFF});
        btn.setTextColor(colors);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setTextSize(scaleForNook(14));
        btn.setSingleLine(false);
        btn.setShadowLayer(1, 0, 1, c);
        
        // Vertical padding is one pixel less than toPixels(11), while the secondary button uses
        // the full value; createPaymentDialog replaces this padding on its accept button.
        final int top = toPixels(11)-1;
        final int bottom = top;
        final int left = toPixels(10);
        final int right = left;

        btn.setPadding(left, top, right, bottom);

        return btn;
    }
    
    /**
     * The public default style is the dark secondary button.
     */
    @Override
    public Button createDefaultButton() {
        return createSecondaryButton();
    }
    
	/**
	 * Dark counterpart of createPositiveButton with the same state order (focused, pressed,
	 * default), a 2-pixel stroke instead of 1, regular-weight text and no shadow layer. The
	 * multi-button dialogs use it directly for every button other than the positive one.
	 */
	protected Button createSecondaryButton() {
		Button btn = new Button(context);

        int radius = toPixels(3);
                
        // normal
        GradientDrawable upState = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { 0xFF373834, 0xFF121212 });
        upState.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        upState.setDither(true);
        upState.setCornerRadius(radius);
        upState.setStroke(2, 0xFF31322D);
        
        GradientDrawable downState = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { 0xFF5F615A, 0xFF343434 });
		downState.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        downState.setDither(true);
        downState.setCornerRadius(radius);
        downState.setStroke(2, 0xFF31322D);
        
		GradientDrawable hoverState = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] { 0xFF373834, 0xFF121212 });
		hoverState.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        hoverState.setDither(true);
        hoverState.setCornerRadius(radius);
        hoverState.setStroke(2, 0xFF31322D);
        
		StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_focused }, downState);
        states.addState(new int[] { android.R.attr.state_pressed }, hoverState);
        states.addState(new int[] { }, upState);
        
        btn.setBackgroundDrawable(states);
      	
        int[][] statesf = new int[][] {new int[]{ android.R.attr.state_focused, },new int[] { android.R.attr.state_pressed, }, new int[] { },};
        ColorStateList colors = new ColorStateList(statesf, new int[] {0xFFFFFFFF,0xFFFFFFFF,0xFFFFFFFF});
        btn.setTextColor(colors);
        btn.setTextSize(scaleForNook(14));
        btn.setSingleLine(false);
        
        // Unlike the positive button, top and bottom padding use the full toPixels(11).
        final int top = toPixels(11);
        final int bottom = top;
        final int left = toPixels(10);
        final int right = left;
      	
        btn.setPadding(left, top, right, bottom);
              	
        return btn;
	}

    /**
     * Shows an indeterminate spinner next to a label, with no buttons and no listener. Content
     * goes in through addContentView rather than setDialogContent, so there is no scroll view and
     * no 560 dp width cap; setMinimumWidth keeps the row at least 250 dp wide.
     */
    @Override
    public Dialog createProgressDialog(String title) {
        Dialog dlg = createBaseDialog();
                
        int pad = toPixels(12);
        
        TextView label = new TextView(context);
        label.setId(1);
        label.setText(title);
        label.setTextSize(scaleForNook(14));
        label.setTextColor(0xFFFFFFFF);
        // The left padding separates the label from the spinner.
        label.setPadding(pad, 0, 0, 0);
        
        ProgressBar pb = new ProgressBar(context);
        pb.setIndeterminate(true);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        int sz = toPixels(48);
        // The spinner is fixed at 48 by 48 dp, and the label, added with FILL_PARENT, takes the
        // rest of the row.
        content.addView(pb, sz, sz);
        content.addView(label, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        content.setMinimumWidth(toPixels(250));
        
        dlg.addContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return dlg;
    }

    /**
     * Delegates to createThreeButtonDialog with no title and only the first button title set. The
     * result therefore has just the positive button, id 4, labelled with the "ok" string resource,
     * and buttonTouch receives its click.
     */
    @Override
    public Dialog createMessageDialog(String message, View.OnClickListener buttonTouch) {

        TextView label = new TextView(context);
        label.setId(1);
        label.setText(message);
        label.setTextSize(scaleForNook(14));
        label.setTextColor(0xFFAAAAAA);
        
        return createThreeButtonDialog(null, new String[] {ResourceManager.getString(context, "ok", new String[0]), null, null}, label, buttonTouch );

    }
          
	/**
	 * Builds a dialog from an optional HTML title, the caller's view and a row of up to three
	 * buttons. btnTitles must have exactly three entries; otherwise a warning is logged and null
	 * is returned, so callers must check the result. A non-null entry adds its button: index 0 the
	 * green positive button (id 4), index 1 a secondary button (id 6), index 2 a secondary button
	 * (id 5). view must be non-null, and its layout params are replaced.
	 */
	@Override
	public Dialog createThreeButtonDialog(String title, String[] btnTitles, View view, View.OnClickListener buttonTouch) {
		if(btnTitles.length != 3){
    		Logger.instance.warn("To IDialogInterface should be passes 3 button names");
			return null;
		}
    	        
		Dialog dlg = createBaseDialog();
		
		LinearLayout root = new LinearLayout(context);
   	    root.setLayoutParams(new ViewGroup.LayoutParams(
        		  ViewGroup.LayoutParams.FILL_PARENT, 
        		  ViewGroup.LayoutParams.FILL_PARENT));
   	    root.setOrientation(LinearLayout.VERTICAL);
   	    
   	    if(title != null){
   	    	TextView titleView = new TextView(context);
   	    	// The title is parsed with Html.fromHtml, so tags in it are rendered and a literal '<'
   	    	// must be escaped.
   	    	titleView.setText(Html.fromHtml(title));
   	    	titleView.setTextColor(Color.WHITE);
   	    	titleView.setTextSize(scaleForNook(14));
   	    	titleView.setBackgroundColor(0xFF252525);
   	    	titleView.setLayoutParams(new LinearLayout.LayoutParams(
   	    		  ViewGroup.LayoutParams.FILL_PARENT, 
      		  	  ViewGroup.LayoutParams.WRAP_CONTENT));

   	    	titleView.setPadding(toPixels(12), toPixels(10), toPixels(12), toPixels(8));
   	    	root.addView(titleView);
   	    }
   	        
   	    // Button row: horizontal and centered. Its weight sum of 1 lets the 0.3333 weights divide
   	    // the leftover width among the buttons shown.
   	    LinearLayout content = new LinearLayout(context);
   	    content.setOrientation(LinearLayout.HORIZONTAL);
   	    
   	    content.setPadding(toPixels(12), toPixels(9), toPixels(12), toPixels(14) );
   	    content.setLayoutParams(new LinearLayout.LayoutParams(
   	    		  ViewGroup.LayoutParams.FILL_PARENT, 
   	    		  ViewGroup.LayoutParams.WRAP_CONTENT,
   	    		  0));
   	    content.setWeightSum(1);
   	    content.setGravity(Gravity.CENTER_HORIZONTAL);
   	    // btnParams has a 9 dp left margin and is shared by the second and third buttons.
   	    // positiveParams has no margin and is for the positive button. Each takes 0.3333 of the row's
   	    // weight sum of 1.
   	    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
  	    		  ViewGroup.LayoutParams.WRAP_CONTENT, 
  	    		  ViewGroup.LayoutParams.WRAP_CONTENT,
  	    		  (float) 0.3333);
   	    btnParams.setMargins(toPixels(9), 0, 0, 0);
   	    LinearLayout.LayoutParams positiveParams = new LinearLayout.LayoutParams(
  	    		  ViewGroup.LayoutParams.WRAP_CONTENT, 
  	    		  ViewGroup.LayoutParams.WRAP_CONTENT,
  	    		  (float) 0.3333);
   	    
		// All three buttons are built, wired and given ids even when their title is null; only the
		// addView step depends on the title.
		Button btt = createPositiveButton();
		btt.setLayoutParams(positiveParams);
		btt.setId(4);
   	    btt.setOnClickListener(buttonTouch);
   	    if(btnTitles[0] != null){
   	    	btt.setText(btnTitles[0]);
   	    	content.addView(btt);
   	    }
   	    
   	    Button secondButton = createSecondaryButton();
   	    secondButton.setLayoutParams(btnParams);
   	    secondButton.setId(6);
   	    secondButton.setOnClickListener(buttonTouch);
   	    if(btnTitles[1] != null){
   	    	secondButton.setText(btnTitles[1]);
   	    	content.addView(secondButton);
   	    }
   	    
   	    Button thirdButton = createSecondaryButton();
   	    thirdButton.setLayoutParams(btnParams);
   	    thirdButton.setId(5);
   	    thirdButton.setOnClickListener(buttonTouch);
   	    if(btnTitles[2] != null){
   	    	thirdButton.setText(btnTitles[2]);
   	    	content.addView(thirdButton);
   	    }   	    
   	    
   	    // handle swapping the order of the buttons if we need to
   	    if (reverseButtonOrder)
   	    {
   	    	// Clears the row and re-adds the shown buttons in reverse: third, second, then
   	    	// positive. With all three titles set, the row reads id 5, id 6, id 4 from left to
   	    	// right.
   	    	content.removeAllViews();
   	   	    LinearLayout.LayoutParams reversedParams = new LinearLayout.LayoutParams(
   	  	    		  ViewGroup.LayoutParams.WRAP_CONTENT, 
   	  	    		  ViewGroup.LayoutParams.WRAP_CONTENT,
   	  	    		  (float) 0.3333);
   	   	    btnParams.setMargins(toPixels(9), 0, toPixels(9), 0);
   	   	  
   	   	    // add the third button first
   	   	    if (btnTitles[2] != null)
   	   	    {
   	   	    	content.setLayoutParams(reversedParams);
   	   	    	content.addView(thirdButton);
   	   	    }
   	   	    
   	   	    if (btnTitles[1] != null)
   	   	    {
   	   	    	content.setLayoutParams(reversedParams);
   	   	    	content.addView(secondButton);
   	   	    }
   	   	    
   	   	    // add the positive button last
   	   	    if (btnTitles[0] != null)
   	   	    {
   	   	    	content.setLayoutParams(reversedParams);
   	   	    	content.addView(btt);
   	   	    }

   	   	    // Row properties are set again after the re-add, and they end with the same values set
   	   	    // before the branch.
   	   	    content.setOrientation(LinearLayout.HORIZONTAL);
   	   	    content.setPadding(toPixels(12), toPixels(9), toPixels(12), toPixels(14) );
   	   	    content.setLayoutParams(new LinearLayout.LayoutParams(
   	   	    		  ViewGroup.LayoutParams.FILL_PARENT, 
   	   	    		  ViewGroup.LayoutParams.WRAP_CONTENT,
   	   	    		  0));
   	   	    content.setWeightSum(1);
   	   	    content.setGravity(Gravity.CENTER_HORIZONTAL);
   	    }
   	    
   	    // The caller's view gets weight 1, so it takes the vertical space left by the title and
   	    // the button row, with 12 dp margins on every side.
   	    LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
	    		  ViewGroup.LayoutParams.FILL_PARENT, 
	    		  ViewGroup.LayoutParams.WRAP_CONTENT,
	    		  (float) 1);
	   	    viewParams.setMargins(toPixels(12), toPixels(12), toPixels(12), toPixels(12));
	   	    view.setLayoutParams(viewParams);
   	   root.addView(view);
   	   root.addView(content);
   	   root.setId(9);
   	   // A 1-pixel inset on all four sides, in raw pixels, not converted through toPixels.
   	   root.setPadding(1, 1, 1, 1);

   	   // Uses setContentView directly, so unlike setDialogContent there is no scroll view or width
   	   // cap.
   	   dlg.setContentView(root);
   	   return dlg;
	}

	/**
	 * Stores one of three named options. Names match ignoring case, and unrecognized names are
	 * logged and then ignored. Values are read when later dialogs are built, not applied to
	 * dialogs already created.
	 */
	@Override
	public void setFeature(String feature, String value) {
		Logger.instance.info("set feature: " + feature + " : " + value);
		if ("DialogFactory.FEATURE_FOOTER_TEXT".equalsIgnoreCase(feature)) {
			footerText = value;
		} else if ("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER".equalsIgnoreCase(feature)) {
			// Boolean.parseBoolean returns true only for "true" in any case, so null, "yes" or "1"
			// turn the reverse order off.
			reverseButtonOrder = Boolean.parseBoolean(value);
		} else if ("DialogFactory.FEATURE_ALT_BUTTON_TEXT".equalsIgnoreCase(feature)) {
			altButtonText = value;
		}
	}

    /**
     * Passes the value to ResourceManager.dpToPx with this factory's context; most margins,
     * paddings and sizes in the class go through it.
     */
    protected int toPixels(int pixels) {
    	return ResourceManager.dpToPx(context, pixels);
    }
    
    /**
     * Adds 2 to a text size when the device flag is set, so 14 becomes 16 and 18 becomes 20;
     * otherwise returns it unchanged. Results go to the one-argument TextView.setTextSize, which
     * takes scaled pixels.
     */
    private float scaleForNook(float pixels) {
    	if(nookDevice) {
    		return pixels+2;
    	}
    	else return pixels;
    }
    
    /**
     * Builds the purchase dialog: item icon, bold "pay" label, item-name string, green accept
     * button, divider, optional footer HTML, info link, optional alternate link and powered logo,
     * under an optional title. Views are chained by RelativeLayout ids (7 dropdown, 10 icon, 8
     * label, 1 item name, 103 button frame, 101 divider, 102 footer, 6 info, 11 alternate), and
     * buttonTouch receives clicks from 7, 4, 6 and 11. footerText and altButtonText are read here,
     * so setFeature must be called first for them to appear.
     */
    @Override
    public Dialog createPaymentDialog(String title, Drawable itemIcon, View.OnClickListener buttonTouch) {
        
        RelativeLayout content = new RelativeLayout(context);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.f);
		contentParams.setMargins(toPixels(12), toPixels(12), toPixels(12), toPixels(10));
		content.setLayoutParams(contentParams);

		// options
        Button dd = buildDropdownButton();
        RelativeLayout.LayoutParams ddp = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ddp.bottomMargin = toPixels(10);
        ddp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ddp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ddp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        dd.setLayoutParams(ddp);
        // The dropdown starts GONE but is still added to the layout, so it keeps id 7 as the
        // anchor the icon sits below and can be found by id and shown later.
        dd.setId(7);
        dd.setVisibility(View.GONE);
        dd.setOnClickListener(buttonTouch);
        
        // icon
        ImageView iconView = new ImageView(context);
        RelativeLayout.LayoutParams ivp = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ivp.addRule(RelativeLayout.BELOW, 7);
        ivp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconView.setId(10);
        ivp.setMargins(0, toPixels(2), toPixels(12), 0);
        iconView.setLayoutParams(ivp);
        iconView.setImageDrawable(itemIcon);
        
        // "Pay"
        TextView payLabel = new TextView(context);
        RelativeLayout.LayoutParams pdp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
                                                                ViewGroup.LayoutParams.WRAP_CONTENT);
        pdp.addRule(RelativeLayout.ALIGN_TOP, 10);
        pdp.addRule(RelativeLayout.RIGHT_OF, 10);
        // The negative top margin moves the label 4 dp above the icon's top edge.
        pdp.setMargins(0, toPixels(-4), 0, 0);
        payLabel.setLayoutParams(pdp);
        payLabel.setId(8);
        payLabel.setTextSize(scaleForNook(18));
        payLabel.setTypeface(Typeface.DEFAULT_BOLD);
        payLabel.setTextColor(0xFFFFFFFF);
        payLabel.setText(ResourceManager.getString(context, "pay", new String[0]));
        
        // item name
        TextView itemName = new TextView(context);
        RelativeLayout.LayoutParams idp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                ViewGroup.LayoutParams.WRAP_CONTENT);
        idp.addRule(RelativeLayout.BELOW, 8);
        idp.addRule(RelativeLayout.ALIGN_LEFT, 8);
        itemName.setLayoutParams(idp);
        itemName.setId(1);
        itemName.setText(ResourceManager.getString(context, "phone_bill", new String[0]));
        itemName.setTextSize(scaleForNook(12));
        itemName.setTextColor(0xFFAAAAAA);
        
        // accept and buy button
        FrameLayout btnFrame = new FrameLayout(context);
        final RelativeLayout.LayoutParams bp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
                                                                         RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The frame spans from the item name's left edge to its right edge. The accept button
        // inside uses WRAP_CONTENT with LEFT gravity, so it keeps its natural width at the frame's
        // left.
        bp.addRule(RelativeLayout.BELOW, 1);
        bp.addRule(RelativeLayout.ALIGN_LEFT, 1);
        bp.addRule(RelativeLayout.ALIGN_RIGHT, 1);
        bp.setMargins(0, toPixels(12), 0, toPixels(12));
        btnFrame.setId(103);
        btnFrame.setLayoutParams(bp);
        Button accept = createPositiveButton();
		// Replaces the padding set by createPositiveButton with 16 dp on the sides (instead of 10)
		// and 10 dp on top and bottom.
		int top = toPixels(10);
		int bottom = top;
		int left = toPixels(16);
		int right = left;
        accept.setPadding(left, top, right, bottom);
        accept.setId(4);
        accept.setOnClickListener(buttonTouch);
            accept.setText(ResourceManager.getString(context, "accept_and_buy", new String[0]));
        btnFrame.addView(accept, new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                              RelativeLayout.LayoutParams.WRAP_CONTENT, 
                                                              Gravity.LEFT));

        
        // divider line
        ImageView dividerLine = new ImageView(context);
        // With both parent-edge rules, the WRAP_CONTENT width spans the full content width; the
        // height is 1 raw pixel.
        final RelativeLayout.LayoutParams dlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 1);
        dlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        dlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        dlp.addRule(RelativeLayout.BELOW, 103);
        dividerLine.setId(101);
        dividerLine.setImageDrawable(new ColorDrawable(0xFF4D4D4D));
        dividerLine.setLayoutParams(dlp);
        
        // info text
        TextView infoText = new TextView(context);
        RelativeLayout.LayoutParams itp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        itp.addRule(RelativeLayout.BELOW, 101);
        itp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        itp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        infoText.setId(102);
        infoText.setLayoutParams(itp);
        infoText.setTextSize(scaleForNook(14)); 
        infoText.setTextColor(0xFFAAAAAA);
        // TextUtils.isEmpty is true for both null and "", so an unset footer hides the view;
        // otherwise footerText is parsed as HTML.
        if (TextUtils.isEmpty(footerText)) {
            infoText.setVisibility(View.GONE);
        } else {
            CharSequence html = Html.fromHtml(footerText);
            infoText.setText(html);
        }
        
        // info button
        Button infoBtn = createLinkButton();
        RelativeLayout.LayoutParams ibp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ibp.addRule(RelativeLayout.BELOW, 102);
        ibp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ibp.topMargin = toPixels(10);
        infoBtn.setId(6);
        infoBtn.setText(ResourceManager.getString(context, "info", new String[0]));
        infoBtn.setOnClickListener(buttonTouch);
        
        infoBtn.setLayoutParams(ibp);
        
        // Created and wired on every call but added only when altButtonText is non-empty. Its top
        // aligns with the info button (id 6), 20 dp to its right.
        Button altPayBtn = createLinkButton();
        RelativeLayout.LayoutParams apbp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        apbp.addRule(RelativeLayout.ALIGN_TOP, 6);
        apbp.addRule(RelativeLayout.RIGHT_OF, 6);
        apbp.leftMargin = toPixels(20);
        altPayBtn.setId(11);
        altPayBtn.setOnClickListener(buttonTouch);
        altPayBtn.setLayoutParams(apbp);        
        
        
        // powered by icon
        ImageView poweredLogo = new ImageView(context);
        RelativeLayout.LayoutParams wp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        wp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        wp.addRule(RelativeLayout.BELOW, 102);
        wp.topMargin = toPixels(12);
        
        poweredLogo.setLayoutParams(wp);
        poweredLogo.setImageDrawable(ResourceManager.getDrawable(context, "powered"));
        
        // add components to container
        content.addView(dd);
        content.addView(iconView);
        content.addView(payLabel);
        content.addView(itemName);
        content.addView(btnFrame);
        content.addView(dividerLine);
        content.addView(infoText);
        content.addView(infoBtn);
        
        if(!TextUtils.isEmpty(altButtonText)) {
        	Logger.instance.info("Alttext: " + altButtonText);
        	altPayBtn.setText(altButtonText);
        	content.addView(altPayBtn);
        }
        
        content.addView(poweredLogo);

		// The outer container is a ConstrainedLinearLayout capped at 560 dp, the same wrapper
		// setDialogContent uses but without a scroll view. The title header, added only for a
		// non-null title, is plain text here, not HTML.
		ConstrainedLinearLayout root = new ConstrainedLinearLayout(context);
        
        root.setMaxWidth(toPixels(560));
        
        root.setLayoutParams(new FrameLayout.LayoutParams(
  		  ViewGroup.LayoutParams.FILL_PARENT, 
  		  ViewGroup.LayoutParams.FILL_PARENT));
        root.setOrientation(LinearLayout.VERTICAL);

        // create header
        if(title != null){
	        TextView titleView = new TextView(context);
	        titleView.setText(title);
	        titleView.setTextColor(0xFFFFFFFF);
	        titleView.setTextSize(scaleForNook(14));
	        titleView.setBackgroundColor(0xFF252525);
	        titleView.setLayoutParams(new ViewGroup.LayoutParams(
	      		  ViewGroup.LayoutParams.FILL_PARENT, 
	      		  ViewGroup.LayoutParams.WRAP_CONTENT));

	        titleView.setPadding(toPixels(12), toPixels(14), toPixels(12), toPixels(12));
        
	        root.addView(titleView);
        }
        root.addView(content);

        root.setPadding(1, 1, 1, 1);
        // The base dialog is created only now but still before setContentView, which keeps the
        // requestFeature call in createBaseDialog valid.
        Dialog dlg = createBaseDialog();
        dlg.setContentView(root);
        
        return dlg;
    }

    

    /**
     * Shared by createDropdownButton and createPaymentDialog. The result is a left-aligned button
     * with white text whose background switches among three named drawables with a .9 suffix,
     * checked in the order focused, pressed, default. The right padding of 24 dp is wider than the
     * 16 dp left padding.
     */
    private Button buildDropdownButton() {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[] { android.R.attr.state_focused }, ResourceManager.getDrawable(context, "dropdown_focused.9"));
        d.addState(new int[] { android.R.attr.state_pressed }, ResourceManager.getDrawable(context, "dropdown_pressed.9"));
        d.addState(new int[] { }, ResourceManager.getDrawable(context, "dropdown.9"));
        
        Button btn = new Button(context);
        btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        btn.setBackgroundDrawable(d);
        btn.setPadding(toPixels(16), toPixels(8), toPixels(24), toPixels(8));
        btn.setTextColor(Color.WHITE);

        return btn;
    }
    
    /**
     * Text-only button: transparent by default and flat gray when focused or pressed. The text is
     * white except when pressed without focus, where it turns green, because the focused entry is
     * listed first and wins. The size is a fixed 15 and does not go through scaleForNook.
     */
    @Override
    public Button createLinkButton() {
    	Button btn = new Button(context);
    	StateListDrawable states = new StateListDrawable();
    	states.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(0xFF424242));
        states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xFF424242));
        states.addState(new int[] { }, new ColorDrawable(0x00000000));
        btn.setBackgroundDrawable(states);
        
        int[][] statesf = new int[][] {new int[]{ android.R.attr.state_focused, },new int[] { android.R.attr.state_pressed, }, new int[] { },};
        ColorStateList colors = new ColorStateList(statesf, new int[] {0xFFFFFFFF,0xFF5DD60F,0xFFFFFFFF});
        btn.setTextColor(colors);
        btn.setTextSize(15);
        btn.setSingleLine(false);
        
        final int top = toPixels(2);
        final int bottom = top;
        final int left = toPixels(4);
        final int right = left;

        btn.setPadding(left, top, right, bottom);
    	
    	return btn;
    }

    /**
     * Both arguments are null, so the button has no text, only the transparent background and
     * green text styling.
     */
    @Override
    public Button createPlainButton() {
        return createLabelButton(null, null);
    }
    
    /**
     * Three cases: with labelText set, the base color becomes gray and the text is HTML with the
     * label followed by buttonText in green (empty when null). With only buttonText set, that text
     * appears plain in green. With both null, no text is set.
     */
    @Override
    public Button createLabelButton(String labelText, String buttonText) {
        Button link = new Button(context);
        link.setBackgroundColor(Color.TRANSPARENT);
        link.setTextColor(0xFF7BDE39);
        link.setTextSize(scaleForNook(14));
        link.setSingleLine(false);
        link.setShadowLayer(1, 0, 1, Color.TRANSPARENT);
        link.setPadding(0, toPixels(5), 0, toPixels(5));
        // label text in grey, button text in green
        if (labelText != null) {
            link.setGravity(Gravity.LEFT);
            link.setTextColor(0xFFAAAAAA);
            // Both strings are concatenated into the markup as they are, so any tags or entities
            // in them are interpreted by Html.fromHtml.
            CharSequence hint = Html.fromHtml("<span><font>"+labelText+"</font> <font color='#7bde39'>"+(buttonText!=null?buttonText:"")+"</font></span>");
            link.setText(hint);
        }
        else if (buttonText != null)
            link.setText(buttonText);
        return link;        
    }

    /**
     * Uses the same three dropdown drawables and state order as buildDropdownButton, with 12 dp
     * left padding instead of 16.
     */
    @Override
    public Spinner createSpinner() {
        //build our dropdown background
        StateListDrawable d = new StateListDrawable();
        
        d.addState(new int[] { android.R.attr.state_focused }, ResourceManager.getDrawable(context, "dropdown_focused.9"));
        d.addState(new int[] { android.R.attr.state_pressed }, ResourceManager.getDrawable(context, "dropdown_pressed.9"));
        d.addState(new int[] { }, ResourceManager.getDrawable(context, "dropdown.9"));
        
        Spinner spin = new Spinner(context);
        spin.setBackgroundDrawable(d);
        spin.setPadding(toPixels(12), toPixels(8), toPixels(24), toPixels(8));

        return spin;
    }

    /**
     * Gray text at size 12, or 14 on flagged devices. LinkMovementMethod makes links in Spanned
     * text, such as Html.fromHtml output, respond to clicks.
     */
    @Override
    public TextView createDetailTextView() {
        TextView v = new TextView(context);
        v.setTextColor(0xFFAAAAAA);
        v.setTextSize(scaleForNook(12));
        v.setMovementMethod(LinkMovementMethod.getInstance());
        return v;
    }

    /**
     * isDefault picks 24 over 18, and scaleForNook raises these to 26 or 20 on flagged devices.
     */
    @Override
    public TextView createTitleView(boolean isDefault) {
        TextView v = new TextView(context);
        v.setTextSize(scaleForNook(isDefault?24:18));
        v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setTextColor(0xFFFFFFFF);
        return v;
    }

    /**
     * Two equal gradient stops give a flat near-black fill with a 1-pixel gray stroke, the same
     * look as createEditText.
     */
    @Override
    public AutoCompleteTextView createAutoCompleteField() {
        GradientDrawable down = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { 0xFF121212, 0xFF121212 });
        down.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        down.setStroke(1, 0xFF474747);

        AutoCompleteTextView field = new AutoCompleteTextView(context);
        field.setBackgroundDrawable(down);
        field.setTextSize(scaleForNook(14));
        field.setTextColor(0xFFFFFFFF);

        return field;
    }

    /**
     * Styled like createAutoCompleteField; createInputDialog uses it for its single-line field.
     */
    @Override
    public EditText createEditText() {
        GradientDrawable down = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { 0xFF121212, 0xFF121212 });
        down.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        down.setStroke(1, 0xFF474747);

        EditText field = new EditText(context);
        field.setBackgroundDrawable(down);
        field.setTextSize(scaleForNook(14));
        field.setTextColor(0xFFFFFFFF);

        return field;
    }

    /**
     * Shows HTML content in a transparent WebView above a button area holding a green button and
     * two link buttons. buttonTitles must have exactly three entries, or a warning is logged and
     * null returned. All three buttons are always added but stay GONE unless their title is
     * non-null; ids are 4 for index 0, 6 for index 1 and 5 for index 2, and buttonsClickHandler
     * receives all of them.
     */
    @Override
    public Dialog createWebDialog(String data, String[] buttonTitles, View.OnClickListener buttonsClickHandler) {
		if(buttonTitles.length != 3){
    		Logger.instance.warn("To IDialogInterface.createWebViewDialog should be passed 3 button names");
			return null;
		}
		WebView buffer = new WebView(context);
		// The page's default font size is 14. setMinimumHeight below uses 200 raw pixels, not dp.
		buffer.getSettings().setDefaultFontSize(14);
		buffer.setLayoutParams(new ViewGroup.LayoutParams(
      		  ViewGroup.LayoutParams.WRAP_CONTENT, 
      		  ViewGroup.LayoutParams.WRAP_CONTENT));
		buffer.setBackgroundColor(0x00000000);
		buffer.setMinimumHeight(200);
		// With null data the WebView loads nothing.
		if (data != null) {
			// replaceAll treats its first argument as a regular expression. "#EF4136" contains no
			// special characters, so each exact occurrence of that color code in the markup
			// becomes "#91F44B".
			String formattedFont = data.replaceAll("#EF4136", "#91F44B");
			// Wraps the markup in a div whose text color is built from the channels of 0xFFAAAAAA,
			// giving rgb(170,170,170). The content loads with an empty base URL as text/html in
			// UTF-8.
			buffer.loadDataWithBaseURL("", "<div style=\"color: rgb(" + Color.red(0xFFAAAAAA) + ","+Color.green(0xFFAAAAAA)+","+Color.blue(0xFFAAAAAA)+")\">"+formattedFont+"</div>", "text/html", "UTF-8", "");
		}
		FrameLayout content = new FrameLayout(context);
		content.addView(buffer);
		
		Dialog dlg = createBaseDialog();
	
		LinearLayout root = new LinearLayout(context);
   	    root.setLayoutParams(new FrameLayout.LayoutParams(
      		ViewGroup.LayoutParams.FILL_PARENT, 
      		ViewGroup.LayoutParams.FILL_PARENT));
   	    root.setOrientation(LinearLayout.VERTICAL);
   	    
   	    RelativeLayout buttonContent = new RelativeLayout(context);
   	    
   	    buttonContent.setLayoutParams(new LinearLayout.LayoutParams(
    		  ViewGroup.LayoutParams.FILL_PARENT, 
    		  ViewGroup.LayoutParams.WRAP_CONTENT,
    		  0));
        buttonContent.setPadding(toPixels(12), toPixels(9), toPixels(12), toPixels(14) );
        
        Button centerLink = createPositiveButton();
        RelativeLayout.LayoutParams clParams = new RelativeLayout.LayoutParams(
        		  ViewGroup.LayoutParams.WRAP_CONTENT, 
        		  ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centered only when index 0 is set and index 2 is null; otherwise right-aligned. For
        // titles {"OK", "Help", null} the button is centered, and for {"OK", null, "Back"} it sits
        // at the right.
        if(buttonTitles[0] != null && buttonTitles[2] == null){
        	clParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        else {
        	clParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        centerLink.setText("NULL");
        clParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        centerLink.setId(4);
        centerLink.setOnClickListener(buttonsClickHandler);
        centerLink.setVisibility(View.GONE);
        centerLink.setLayoutParams(clParams);
        centerLink.setMinimumWidth(toPixels(60));
        if (buttonTitles[0] != null) {
            // The 12 dp bottom margin is applied only when the button is shown.
            clParams.setMargins(0, 0, 0, toPixels(12));
            centerLink.setText(buttonTitles[0]);
            centerLink.setVisibility(View.VISIBLE);
        }

        
        // divider line
        ImageView dividerLine = new ImageView(context);
        final RelativeLayout.LayoutParams dlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 1);
        dlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        dlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        dlp.addRule(RelativeLayout.BELOW, 4);
        dividerLine.setId(101);
        dividerLine.setImageDrawable(new ColorDrawable(0xFF4D4D4D));
        dividerLine.setLayoutParams(dlp);
        
        Button leftLink = createLinkButton();
        RelativeLayout.LayoutParams llParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        
        llParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        llParams.addRule(RelativeLayout.BELOW, 101);
        llParams.topMargin = toPixels(10);
        
        leftLink.setLayoutParams(llParams);
        leftLink.setText("NULL");
        leftLink.setId(6);
        leftLink.setVisibility(View.GONE);
        leftLink.setOnClickListener(buttonsClickHandler);
 
        if(buttonTitles[1] != null){
            leftLink.setText(buttonTitles[1]);
            leftLink.setVisibility(View.VISIBLE);
        }
        
        Button rightLink = createLinkButton();
        RelativeLayout.LayoutParams rTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        
        // The right link sits directly right of the left link (id 6), on the row below the
        // divider.
        rTextParams.addRule(RelativeLayout.RIGHT_OF, 6);
        rTextParams.addRule(RelativeLayout.BELOW, 101);
        rTextParams.topMargin = toPixels(10);
	   	    
        rightLink.setLayoutParams(rTextParams);
        rightLink.setText("NULL");
        rightLink.setId(5);
        rightLink.setVisibility(View.GONE);
        rightLink.setOnClickListener(buttonsClickHandler);
        if(buttonTitles[2] != null){
            rightLink.setText(buttonTitles[2]);
            rightLink.setVisibility(View.VISIBLE);
        }

        
        // powered by icon
        ImageView poweredLogo = new ImageView(context);
        RelativeLayout.LayoutParams wp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        wp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        wp.addRule(RelativeLayout.BELOW, 101);
        wp.topMargin = toPixels(10);
        
        poweredLogo.setLayoutParams(wp);
        poweredLogo.setImageDrawable(ResourceManager.getDrawable(context, "powered"));
   	    //Set Layouts elements
   	    buttonContent.addView(centerLink);
   	    buttonContent.addView(dividerLine);
   	    buttonContent.addView(leftLink);
   	    buttonContent.addView(rightLink);
   	    buttonContent.addView(poweredLogo);

		// The WebView container gets weight 1 and 12 dp margins on every side except the bottom,
		// where the button area with its own padding follows.
		LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
	    		  ViewGroup.LayoutParams.FILL_PARENT, 
	    		  ViewGroup.LayoutParams.WRAP_CONTENT,
	    		  1);
	   	    viewParams.setMargins(toPixels(12), toPixels(12), toPixels(12), 0);
	   	    content.setLayoutParams(viewParams);
   	   root.addView(content);
   	   root.addView(buttonContent);
   	   root.setId(9);        
        
        dlg.setContentView(root);
        return dlg;
    }

	/**
	 * Like createThreeButtonDialog, but the button row shares a FrameLayout with the powered logo,
	 * and there is no reverse-order option. titles must have three entries, or null is returned
	 * after a warning. Non-null entries add the positive button (id 4, weight 0.25) and secondary
	 * buttons (ids 6 and 5, weight 0.2 each, 9 dp left margin). content must be non-null, and its
	 * layout params are replaced with weight 1 and 9 dp margins.
	 */
	@Override
	public Dialog createPoweredDialog(String title, String titles[], View content, View.OnClickListener buttonTouch) {
		if(titles.length != 3){
    		Logger.instance.warn("To IDialogInterface should be passes 3 button names");
			return null;
		}
    	        
		Dialog dlg = createBaseDialog();
		
		LinearLayout root = new LinearLayout(context);
   	    root.setLayoutParams(new ViewGroup.LayoutParams(
     		  ViewGroup.LayoutParams.FILL_PARENT, 
     		  ViewGroup.LayoutParams.FILL_PARENT));
   	    root.setOrientation(LinearLayout.VERTICAL);
   	    
   	    if(title != null){
   	    	TextView titleView = new TextView(context);
   	    	titleView.setText(Html.fromHtml(title));
   	    	titleView.setTextColor(Color.WHITE);
   	    	titleView.setTextSize(scaleForNook(14));
   	    	titleView.setBackgroundColor(0xFF252525);
   	    	titleView.setLayoutParams(new LinearLayout.LayoutParams(
   	    		  ViewGroup.LayoutParams.FILL_PARENT, 
      		  	  ViewGroup.LayoutParams.WRAP_CONTENT));

   	    	titleView.setPadding(toPixels(12), toPixels(10), toPixels(12), toPixels(8));
   	    	root.addView(titleView);
   	    }
   	        
   	    LinearLayout linear = new LinearLayout(context);
   	    linear.setOrientation(LinearLayout.HORIZONTAL);
   	    
   	    // The 93 dp left padding starts the buttons clear of the left side of the shared
   	    // FrameLayout, where the logo is placed. The weight sum of 1 lets the 0.25 and 0.2 weights
   	    // divide the leftover width.
   	    linear.setPadding(toPixels(93), toPixels(0), toPixels(24), toPixels(9) );
   	    linear.setLayoutParams(new LinearLayout.LayoutParams(
   	    		  ViewGroup.LayoutParams.FILL_PARENT, 
   	    		  ViewGroup.LayoutParams.WRAP_CONTENT,
   	    		  0));
   	    linear.setWeightSum(1);
   	    linear.setGravity(Gravity.CENTER);
   	    
   	    //Add powered logo
	    ImageView poweredLogo = new ImageView(context);
	    
	    LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
	    		  ViewGroup.LayoutParams.WRAP_CONTENT, 
	  	    	  ViewGroup.LayoutParams.WRAP_CONTENT,
	  	    	  (float)0.5);
	    Drawable powered = ResourceManager.getDrawable(context, "powered");
        poweredLogo.setPadding(toPixels(13), toPixels(9), toPixels(9), toPixels(9) );
        poweredLogo.setImageDrawable(powered);
	    poweredLogo.setLayoutParams(wp);

   	    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
  	    		  ViewGroup.LayoutParams.WRAP_CONTENT, 
  	    		  ViewGroup.LayoutParams.WRAP_CONTENT,
  	    		  (float) 0.2);
   	    btnParams.setMargins(toPixels(9), 0, 0, 0);
   	    LinearLayout.LayoutParams positiveParams = new LinearLayout.LayoutParams(
  	    		  ViewGroup.LayoutParams.WRAP_CONTENT, 
  	    		  ViewGroup.LayoutParams.WRAP_CONTENT,
  	    		  (float) 0.25);
   	    
		Button btt = createPositiveButton();
		btt.setLayoutParams(positiveParams);
		btt.setId(4);
   	    btt.setOnClickListener(buttonTouch);
   	    if(titles[0] != null){
   	    	btt.setText(titles[0]);
   	    	linear.addView(btt);
   	    }
   	    
   	    Button secondButton = createSecondaryButton();
   	    secondButton.setLayoutParams(btnParams);
   	    secondButton.setId(6);
   	    secondButton.setOnClickListener(buttonTouch);
   	    if(titles[1] != null){
   	    	secondButton.setText(titles[1]);
   	    	linear.addView(secondButton);
   	    }
   	    
   	    Button thirdButton = createSecondaryButton();
   	    thirdButton.setLayoutParams(btnParams);
   	    thirdButton.setId(5);
   	    thirdButton.setOnClickListener(buttonTouch);
   	    if(titles[2] != null){
   	    	thirdButton.setText(titles[2]);
   	    	linear.addView(thirdButton);
   	    }
   	    
   	    LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
	    		  ViewGroup.LayoutParams.FILL_PARENT, 
	    		  ViewGroup.LayoutParams.WRAP_CONTENT,
	    		  (float) 1);
	     	viewParams.setMargins(toPixels(9), toPixels(9), toPixels(9), toPixels(9));
	     	content.setLayoutParams(viewParams);
	    
	    FrameLayout linearLayout = new FrameLayout(context);
	    linearLayout.addView(linear);
	    // Both children fill the same FrameLayout area. The logo is added after the row, so it is
	    // drawn on top, at the left and vertically centered.
	    linearLayout.addView(poweredLogo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT|Gravity.CENTER_VERTICAL));
   	   root.addView(content);
   	   root.addView(linearLayout);
   	   root.setId(9);
   	   root.setPadding(1, 1, 1, 1);
   	   dlg.setContentView(root);
   	   return dlg;
	}

	/**
	 * Wraps content in a ScrollView inside a vertical ConstrainedLinearLayout capped at 560 dp,
	 * and sets that as the dialog's content, replacing anything set before. With addTitleArea
	 * true, a bold title view with id 2 is added first but left GONE, so a caller must find it by
	 * id, set its text and make it visible. content must not already have a parent, since a view
	 * can belong to only one parent and ScrollView accepts a single child.
	 */
	@Override
	public void setDialogContent(Dialog dlg, boolean addTitleArea, View content) 
   	{
   		ConstrainedLinearLayout root = new ConstrainedLinearLayout(context);
        
        root.setMaxWidth(toPixels(560));
        
        root.setLayoutParams(new FrameLayout.LayoutParams(
  		  ViewGroup.LayoutParams.FILL_PARENT, 
  		  ViewGroup.LayoutParams.FILL_PARENT));
        root.setOrientation(LinearLayout.VERTICAL);

        // create header; it starts hidden
        if (addTitleArea){
	       TextView titleView = new TextView(context);
	       titleView.setLayoutParams(new LinearLayout.LayoutParams(
															   	ViewGroup.LayoutParams.FILL_PARENT, 
															   	ViewGroup.LayoutParams.WRAP_CONTENT,
															   	(float)1));
	       titleView.setTextSize(scaleForNook(18));
	       titleView.setTypeface(Typeface.DEFAULT_BOLD);
	       titleView.setTextColor(0xFFFFFFFF);
	       titleView.setSingleLine(false);
	       titleView.setBackgroundColor(0xFF252424);
	       titleView.setPadding(toPixels(12), toPixels(10), toPixels(12), toPixels(8));
	       titleView.setId(2);
	       titleView.setGravity(Gravity.CENTER_VERTICAL);
	       titleView.setVisibility(View.GONE);
	       root.addView(titleView);
        }
        ScrollView scrollView = new ScrollView(context);
        // FILL_PARENT with weight 1 lets the scroll view take the height left after the optional
        // title. The margins match those createInputDialog gives its content.
        LinearLayout.LayoutParams scrollparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT,(float)1);
        scrollparams.setMargins(toPixels(12), toPixels(12), toPixels(12), toPixels(10));
        scrollView.setLayoutParams(scrollparams);
        
        scrollView.addView(content);
        
        root.addView(scrollView);

        root.setPadding(1, 1, 1, 1);
       dlg.setContentView(root);
   	}
    
    /**
     * Builds a check box from three named drawables: checked, pressed and unchecked. The pressed
     * entry needs pressed, focused and selected all at once, so in other states an unchecked box
     * shows the unchecked image. The text is gray except in the active, pressed and selected
     * state, where it is white, and LinkMovementMethod makes links in its label clickable.
     */
    @Override
    public CheckBox createCheckBox(){
    	StateListDrawable btt = new StateListDrawable();
        Drawable chequed = ResourceManager.getDrawable(context, "checkbox_checked");
        Drawable unchequed = ResourceManager.getDrawable(context, "checkbox_unchecked");
        Drawable clicked = ResourceManager.getDrawable(context, "checkbox_pressed");

        btt.setState(new int[] { android.R.attr.state_checked });
        btt.addState(new int[] { android.R.attr.state_checked }, chequed);
        btt.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_focused, android.R.attr.state_selected}, clicked);
        btt.addState(new int[] { }, unchequed);
        
		int[][] statesf = new int[][] {new int[]{ android.R.attr.state_checked, },new int[] { android.R.attr.state_active, android.R.attr.state_pressed, android.R.attr.state_selected}, new int[] { },};
        ColorStateList colors = new ColorStateList(statesf, new int[] {0xFFAAAAAA,0xFFFFFFFF,0xFFAAAAAA});
        
        CheckBox chb = new CheckBox(context);
        chb.setButtonDrawable(btt);
        chb.setTextColor(colors);
        chb.setTextSize(scaleForNook(14));
        
        // Replaces only the left padding, setting it to the drawable's intrinsic width plus 4 dp
        // so the text starts after the box; top, right and bottom keep their current values.
        chb.setPadding(btt.getIntrinsicWidth() + toPixels(4), chb.getPaddingTop(), chb.getPaddingRight(), chb.getPaddingBottom());
        chb.setMovementMethod(LinkMovementMethod.getInstance());
        return chb;
    }
    
    /**
     * Same construction as createCheckBox using the radio drawables, except that no
     * LinkMovementMethod is set, so links in the label are not clickable.
     */
    @Override
    public RadioButton createRadioButton(){
    	StateListDrawable btt = new StateListDrawable();
        Drawable chequed = ResourceManager.getDrawable(context, "radio_checked");
        Drawable unchequed = ResourceManager.getDrawable(context, "radio_unchecked");
        Drawable clicked = ResourceManager.getDrawable(context, "radio_pressed");

        btt.setState(new int[] { android.R.attr.state_checked });
        btt.addState(new int[] { android.R.attr.state_checked }, chequed);
        btt.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_focused, android.R.attr.state_selected}, clicked);
        btt.addState(new int[] { }, unchequed);
        
		int[][] statesf = new int[][] {new int[]{ android.R.attr.state_checked, },new int[] { android.R.attr.state_active, android.R.attr.state_pressed, android.R.attr.state_selected}, new int[] { },};
        ColorStateList colors = new ColorStateList(statesf, new int[] {0xFFAAAAAA,0xFFFFFFFF,0xFFAAAAAA});
        
        RadioButton rdio = new RadioButton(context);
        rdio.setButtonDrawable(btt);
        rdio.setTextColor(colors);
        rdio.setTextSize(scaleForNook(14));
       
        rdio.setPadding(btt.getIntrinsicWidth() + toPixels(4), rdio.getPaddingTop(), rdio.getPaddingRight(), rdio.getPaddingBottom());
        return rdio;
    }

}
