/*
 * Groups fixed integer ids so code can refer to them by name, with one nested class per kind:
 * views, strings, layouts, colors, drawables, dimensions, styles and styleable attributes.
 */
package app.support;

public final class AppResources
{

  /**
   * Resource ids for the various views.
   */
  public static final class Id
  {

    /**
     * Each int here is a compile-time constant, so Java copies its value into any class that reads
     * it, and changing one means recompiling those classes too.
     */
    public static final int divider = 2131099670;
    public static final int image = 2131099723;
    public static final int next_button = 2131099672;
    public static final int pager = 2131099669;
    public static final int prev_button = 2131099671;
    public static final int strip = 2131099668;
    public static final int text = 2131099724;
    public static final int your_email = 2131099726;
    public static final int your_name = 2131099725;

  }

  /**
   * String resource ids.
   * 
   */
  public static final class Strings
  {

    public static final int app_name = 2131165189;
    public static final int hint_your_email = 2131165193;
    public static final int hint_your_name = 2131165192;
    public static final int label_your_email = 2131165191;
    public static final int label_your_name = 2131165190;
    public static final int submit_confirm_button = 2131165196;
    public static final int submit_confirm_message = 2131165195;
    public static final int submit_confirm_title = 2131165194;
    public static final int wizard_finish = 2131165187;
    public static final int wizard_next = 2131165185;
    public static final int wizard_previous = 2131165186;
    public static final int wizard_review = 2131165188;

  }

  /**
   * Layout resource ids.
   */
  public static final class Layout
  {

    public static final int activity_main = 2130903048;
    public static final int fragment_page = 2130903061;
    public static final int fragment_page_customer_info = 2130903062;
    public static final int fragment_page_list = 2130903063;
    public static final int list_item_review = 2130903072;

  }

  /**
   * Colors used within the program.
   * 
   */
  public static final class Color
  {

    public static final int review_green = 2131296260;
    public static final int step_pager_next_tab_color = 2131296259;
    public static final int step_pager_previous_tab_color = 2131296256;
    public static final int step_pager_selected_review_tab_color = 2131296258;
    public static final int step_pager_selected_tab_color = 2131296257;
    public static final int text_light = 2131296261;

  }

  /**
   * Drawables used to customise the UI.
   * 
   */
  public static final class Drawable
  {

    public static final int finish_background = 2130837526;
    public static final int ic_launcher = 2130837542;
    public static final int item_focused = 2130837553;
    public static final int item_pressed = 2130837554;
    public static final int selectable_item_background = 2130837565;

  }

  /**
   * Dimension resource ids.
   * 
   */
  public static final class Dimen
  {

    public static final int page_width_max = 2131361795;
    public static final int step_pager_tab_height = 2131361793;
    public static final int step_pager_tab_spacing = 2131361794;
    public static final int step_pager_tab_width = 2131361792;

  }

  /**
   * Style resource ids.
   * 
   */
  public static final class Style
  {

    public static final int AppTheme = 2131230727;
    public static final int TextAppearanceFinish = 2131230728;
    public static final int WizardFormLabel = 2131230731;
    public static final int WizardPageContainer = 2131230729;
    public static final int WizardPageTitle = 2131230730;

  }

  /**
   * Styleable attribute arrays and the indices of their attributes within those arrays.
   * 
   */
  public static final class Styleable
  {
    /**
     * Unlike the int constants, these arrays are not inlined into callers, and they are shared
     * mutable objects, so a write to an element changes it for every reader.
     */
    public static final int[] AppTheme =
      { 2130771978 };
    /**
     * Gives the position of the matching attribute inside AppTheme; 0 selects its only element.
     */
    public static final int AppTheme_textAppearanceFinish = 0;
    /**
     * The two index constants below must stay in step with the order of the ids in this array.
     */
    public static final int[] BoundedView =
      { 2130771979, 2130771980 };
    /**
     * Height is at index 1 and width at index 0, so the array lists the width attribute first and
     * the height attribute second.
     */
    public static final int BoundedView_bounded_height = 1;
    public static final int BoundedView_bounded_width = 0;
  }


}
