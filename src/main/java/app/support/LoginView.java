/*
 * Builds the whole login screen in code for a LoginActivity and exposes its widgets through public
 * fields. The tree is a scroll view holding a vertical content layout. That layout holds a padded
 * form and, below it, a centered footer. The form has a logo, email and password fields, a status
 * area and a table row with the login and help buttons. The constructor also wires keyboard focus
 * between these views. After that, updateFocusRouting can switch where focus goes from the status
 * area and the help button. Callers should attach rootView, which is the same scroll view as the
 * private scrollView field.
 */
package app.support;

import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.paypal.android.sdk.payments.LoginActivity;

import java.util.Locale;

public final class LoginView {

    /**
     * Footer whose view is added to contentLayout below the form, not inside the padded form.
     */
    public LoginFooterView footer;
    public Button loginButton;
    public Button helpButton;
    public EditText emailField;
    private ImageView logoImageView;
    public EditText passwordField;
    public LinearLayout statusLayout;
    /**
     * Outermost container, also published as rootView at the end of the constructor.
     */
    private ViewGroup scrollView;
    public TextView statusLabel;
    /**
     * Set only as the constructor's last step, so it is the scroll view once construction
     * finishes.
     */
    public ViewGroup rootView;
    /**
     * Single child of the scroll view, since a ScrollView holds one direct child; both the form
     * and the footer hang from it.
     */
    private LinearLayout contentLayout;

    public LoginView(LoginActivity activity) {
        // The scroll view is the outermost container, so the form can scroll when it is taller
        // than the screen.
        ScrollView scrollView = new ScrollView(activity);
        this.scrollView = scrollView;

        scrollView.setBackgroundColor(Theme.BACKGROUND_COLOR);

        LinearLayout linearLayout = new LinearLayout(activity);
        this.contentLayout = linearLayout;
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        this.scrollView.addView(linearLayout);

        // Each size call here follows its addView, after the child has received layout params of
        // its parent's type.
        LayoutUtil.setLayoutSize(this.contentLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Inner form container; its padding applies only to the form, not to the footer added to
        // contentLayout later.
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        LayoutUtil.setPadding(root, "16dip", "20dip", "16dip", "20dip");
        this.contentLayout.addView(root);
        LayoutUtil.setLayoutSize(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageView logoImageView = new ImageView(activity);
        this.logoImageView = logoImageView;
        // The logo bitmap is decoded from image data embedded in the code, so no drawable resource
        // is needed.
        logoImageView.setImageBitmap(LayoutUtil.decodeBase64Bitmap("iVBORw0KGgoAAAANSUhEUgAAAY8AAAB5CAYAAADBJq1XAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAFHlJREFUeNrsXU1S40gTrSF6P9xg1CfAcwLEwuuGE7Q5QeMlEY4wjiCil5gTYE7QZs0C+QQtTjDiBOM5wfepnNLYQwMuSZn1p/ciRHdEN/qpysyXWZmVpRQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAACwH79Zfdpwclj+HFh95uN1hmkGAAAIkTyGk7T8OS2v1INvzstrXV3P5VVsLpAM4CsuV6Py55dKfw4d6EoNrSsv1d+zzb99P84xQV7JShsbW5TzWPhHHsOJFvy7QIY+r5RiVZLJEpIIODYEmih+eOJ0fWx8SHdW5bVsY4iAzrJyWv68Ka+k5R3G5bzN/SEPijieAp2O9UYRlLpHVAI4MghPARDHe2SidecWRGJFTq4Urex0xUk5X8a27kD4s24CnhLt9Y025DecPFVECAC2DMIoUOJQlfd7UV5/bQiw3VIKYCYnKRNxqKbyJkcew4kWoEEkU5TukEgCiQUs4EtUukMkAt3hxzdXD5aMPAYRTpRWhJ9VHgcApGUtPt2hiArgw2mM5HEc6WTp5ay7kkDuILeACMhDP4xWdy5X0B0eOeF2MDJfyCONfOpGIBAAutNSd0AgHOBd3WmQLJcmj0EPJk8TyAVkGEDUDgIJXE4a79eRIY9+VSbdlN87gBwDcLxaEcgpptsLOcma/oJU5JH2bBJvIMcAC2hjYJ+ckbvqm4FmcpKo9hsC38KzL+Rx1LOpTFGBBcDxaoVDOF9eRKeIPBziG+QZ8NAohIARoo/G4Mx3rNt0AuAnD1r/P+yl0iP3AfhlFMIiEMCVk5G1+aVPAXpO+kNX7/zbUUVcrtaNdfIPXUYBn6P2orre0luXTt/X8ppj+p3IyXObX5IgDynPSTdaG6vHa/Pwiqq+vlRGPYHXCHgN2R5Qs/JaGC1P0HsMKnm2VQ012CxdfT9eQxCsy4k3kYeEAixK0jhv/FvUDTfbkA4ltG+EvasUkg14FrVrY3zWaAMY/d9sEwlQLkLvZfpmITIZtDVkkJNOaLVawtuSnU4K/Js9zH68/sz0fjr6+KFkl7Q+N4qO2n9HYkBcvy5RoL28zx7lDwFPv/E5De+8mw3dmZXvemVhnNssa/tz8BWvnOTld/3pQ+SRiggUF7RRH05OlG4VLedFJertNeU25KDH8/cdQe8+vsPJa2LRCvG8+fPxmk85yJFos1yYeUFw7d//Nebl95guxXAb5oKFOCgaKUqjpXXnSfleEXa5GlTzNtjRn+550MvVW7rzUhlgmzLLOf6tdZ6bPCTW/HnZXivycDJWvpxuSESRVmOXKHtLX8kvzxtO1tWywYPSOSZzo/f6mwaVkWlD0NPqPWbl8+cO5uNQ0fkII0YHY783zb/pSynKE/JB5yMuV2Mld8Bbc/tB6//6OtohDPu6Q8Sy1R2pQ7D45WTV9he5S3W5J27N6g1LKdWvgmVmYPX5IBQF3VXGyhZxvIfa29bv8/em8WO780t+dDS8tHHMduNJIr2fitb4bVceScz9iv2O23yI6+jiqrz+rohsWsmt64goVZRXrQ/Bkig28CLfIUEe3AogI6TkUUspwH5jO5ycVkYqVX5jtFEEIhEzY0oGOGF7vq3Gk9toidv7N/VAJboySK3RPzgkjcPy+lkRhs/7ydKNE6Xflbc6intzoAfkIdMMcSU4uVKKtd4zTonyZcmsOYmYzDG3Qsvv3Kc5eRJ493WDKJdbfwrB88NdJo6nKqxd+OSU0DnjvkUeneaRM/JIAxPSfxwplu8e00ek8LS3hxd/sjuxcPSv1JzcGuWNZJohZio20Hp/qEcgTJla0HPa2U7OOSd58IfdcZaVht6C+s6gDQs36cuRB0VTI6EI1DThL+FJP0eoO6H3j9M9vNo3gaQqMm8cDJ8jD2nisL8bPJ6+Xz/25EAK5uelgt8i1dF13KBaTeL7QnS89nnCMfSOu+iQSOeWEw+WrWSM4kp4EmWM+MfRUqriwL7lA26v9w8hMh8JGSS9V2Xh0JGR3tDmyojHoj9tHRbO1Z28ayuYA4+FSU74yWuWeOfCspFwia8W5y4RkgG5qCNgj9KyETOLlmT7ftl3vtpFH6lPMsJFHsdWBak7pPIOuWUj4VYB3q++4jZeEuMmlSRfNNqbxL+ObSNqd6E/MemOxpdG/5uKKhKfZOTAU+XOW+9uNoNU4u3hA083xnNO3p53id5enBVXdC+Jqp21B1GHrON1uRoJyfG+ZZTjXuhOQNHpJwZF5GZE2bBbbp17n9KmjGPzWslcEdPRnrHgFHgtY1ykJLXPZtbC6eE3irJ9lqYOdIdTf4odOUqUnaMa3pPnJuC0WSw5MY7eVhKek0zYTR6n1Dp3vsfjPmoo4NuGhdRZODf8xrQSzCMlf46J7YqrjEEGTpXUnqR2vbi8aTdhEHVcCcrT/QfPbTpfWSV/L9XfzYwlPeewIvRUSRcG6CVLcyN+7JuMcJBHGPkOipC69lz6CLcdPI1cbU9IzDot2f232mtckclU2V8zfmG+H1fFlS9JcqlmiDJRByV4paKOooMnvN7RnW7dbbe/u9yZn5HgdzexRZz6y+Kcc5CHRDNEXq9V/hwPkzYUD68EIKu8raVofqc+EIt6RN0oe8iYlS5hkAMpz3nRckNrGFE75TkkZWffsQvFO/r2UBp8uSan1N5FN2DUz5BoX2MeoXjoYPi4bMUbdpPRlG4Jsr8NhV7SGE6KnSWOwqoA0vO5jxVdW1w+STvKgSYNiUKJtWp/5oz/zRBpqWoqKJn7Ha/tWSLpxvDZPTtDbaKiy9WZ4m5Fb/4dXtrYTx0VUsJz4vEM7S3XaBIwW+t+vF4qt5gxk8fzB9+6rs7l4CNtTQDtSVeyf1Xbd5KQTZ5vpGhjquQTyjOjzWquW8Hr51+ucuVmg6RXmwO5Ig+JgUw20UKb5COVw35V8oniXYyFy4o5o4985yRBG8iVDxVXcv2rdCHDlWf6o6Or85aEkVS6882S/uRsJx3aQcY4Z03kOGXWSRZ0JQ+p2mt9EJBm23sD5aurI1yUqy49iCZcIjf4d07BT1t6n1Lr9eetf1Nux7RuvveyiYY/8jC3yXqtN38oG9VFnOPnBpyduAtDOeHeCsHWOugTgzIrMSWQ8RY5DWdYwm96oBMfebjvcSW3r2fZseuzpO5MFbUA91kax8L9tyTwu4MIgFtOMq4btScPSkDGtmPaFOsNcYSyXEVzlSjehHFhsNZfMH9J0vC7fepfZStqDwGLoJaryPs/ZXZmTZmd1/FhJOwukUfaU8HXhHEidLZ6U1JIX83FHzsGVnoZb//3a8+cN8fSVOakkuQzhmq5QU/1J2cgXi5CGLySq6MdeZHWH9MI4NjBM8XJo4+ek13i2Hb/rSOHWrh9IG5Tz6lQnGu2phVXcv2r9LO7ec1Ut9/HqD3f6A9TtY/BONd6s5sb9cHxLRqMwcCBzoqTR988J3nioEgirUhioNz13eH0Ygrm70iU2XKYVP8qjuq6PkbtWl7OxIiDiGKgtsUzPhN0ZvhN3N/AarvakYfceRg+e0xnQjvf9Vrql+AMijmJrpi/bbBX+eT6V2VM1XVHql/QOQ7+4hJqmVJvfE0CGg83+Q5Plq365DnpJYoZW3KciHekaD9KqATcRAi5IzWTiiv/SnP7qT/Uov778YKRMFK13csV6tKfi2aIBXfU15Y8+hB1FNUSBc8+DtrA+E35XX7M7TnV48iJwZ5xvhLyQmcskadMM0RfDeQ5S3XPttppGsHYNWmHzmlnM+4PaUsesSfLZ5uIgyPaINK4iczbNBdE/l3tgw/GOlFy/avm4u8fT7QxYyvFpd5a31Q8BQaZ4Xdzpwa491xh2eoVFmweJi1PaU/pIrpRar45jrMn0OFmbN8mdqnSXM4WNDE7XnNl2qtqv/HUNuYuwijN1Ih7ne9oRx4yzRBde0qaNG7ZEuI0RjEKfk0ETVEwK8OvSXO5/lU6Sb5gvF+8+kMtzLuSRr2xc6TiROZETgR2839qqbgxgM4D4DUMdTuMOxUv2ngw2tvi7Ob7VsWVVNtw7g1tsehPrugAtCVbIpaI40nFvLRn3obd282BXcgj1LC7PjdgpaQOYBpOtMd0oeJGm41GshVXRNgSHv2cdV+PXDNEm47DQ0UYBeudaU+DuwOX/HO8vN0c2IU8QlGAXG3PAc/Ed4WTAbtw9J3r6k/d9bOorvW/3zyc/I/5ea7JY7Az7lL9q7oc8hS67uwau1zVxyPLbfA7dEgc2Y6M/rOjT+vqEChOhzA3HA+vNwe2Iw9/miHWE6zU9qD72oAW1k/po01pd5YEffUvMZq16eD0YNqNrf4duYqrCyXXv4rbWPoYtde6VOsR6ZDdjrc2iKOo9Of5X/0xI0MXEYD3yfI2kYek57RQlLQOq00zeb5SxFEnIx86tP/2pVY8Y5Sfw2rc64o2foPa5jAy+0ZhV04oh/fx0cDb77PVX2q/l30jOC7altyrbstsqQP98XpzYFvyOBYS/LOOZyO4xI2A17RWlIzk2GvCOWfPnYSY31uVAn/XV7lmiNQ6hzsHYYc4BkpmqZc693Y965zez4UR93pzYFvykPAQzoMlDlrGGwkI/jljBJZ6IogvgXjxCyF5lHhfu11qZRwvbuh9JlfB6k4AmwNrHDQwlBLNELPAj3GdihgDLuLYHgLFEw11e68QHIS1kjtrQiJqPw+WOKhNSyowHleezllU+Y5m5CGT73hQYeOU+X5nzElazjnrSmhFAPN5K3g6JLf+5AEe47oL7jYyc9YGjO6idl45EZSRJuQhEXZnwYo+VVhxrmEvBKrEOFt/d6sVt10B14bcHq+vRO5MSxEJdEfU8ZoxzxlnjmrdICd1FIqMNCEP7rB7HVxllex43Hvu7Wa+C3NHnAveWyJqXwWrOfydhZcCy3euktZpKDLictkqdM+JNxLjTtJy56h43s9XZ2EpXLQhke8I2fHitiXPns+ZmREnUj0MRUbMyIN3o5nkhIesAD6/H5cQvng4TpJJchlHg8o+i4B1J2G+Xx6J/qQBjEvjyEPCUIYeefiObx7OlY/e8q2FfExQRsECuI/h5V2yoh5kfARnvt+Ec1zEHQxT8uAPu8PdFOh/W3pq0Mj5jlxrp74ZPa1cc9EnyDRDDDffQeDeLDlgnC99rx+OHC8fVws6k0cwtccBE9Ipwz2S8tKCz71rl0cQqQzWp30JY8HSXETt9sDj3F6uRoq/z1YTove+k24z8uDdaBZL2C2BmyrJ3ZY0dH+tvxR/CSR3o0lf5t7WBtUj9juGvb9DAqeV4W8fHV6ufirqUccdFeXG7xCYjTVpT4Kw2w40Qf8sSWBmfEAVLZ99VbKnrmUCQp16MN7nlp6Tej4fseCuqlaaG5Xt0t4b7WhNleyJn5kTOena14uJPI4cDqivKITum2yUgHIW2iuuW2SvXwnZUfWnjfb43FVxPlRczaxsWpRphgjH631MN9flaqm2rdd3dacuXz+25MA06V4czOZAl5FHYWGdWRb851O8xqHy5wxnicjDJdZKOkm+BboyvE+Aksb7VPEv30rLehqajn2c85BqhhgH+rB8INEFwDV5jC06L9gcaDdy95EkTSLURLlL0guRh4znFEvY/dAD4ecnSLcVV5lxPokH3N51HnD79V0sVT+QOZMTD8hDIrSMpVKkDwog1QXAlQyMrT1JphliHLpDBBi7/rhqhmit+8A+8kAzxPc9aD1BC+8E1vfIw50RnFuWPQnHK6Zk+a2XBt+N7qQh6pbtyCNTcWGs/Nn0psf2hJkgpebrxYFRmFl+5rHQHMcBKiX1xfmq+5txRkPRbg7cTx4yzRDjKjOk9ftzLwT/8VoTB2fSTdJQ2Y48Zg4q/z1YTove+k24z8uDdaBZL2C2BmyrJ3ZY0dH+tvxR/CSR3o0lf5t7WBtUj9juGvb9DAqeV4W8fHV6ufirqUccdFeXG7xCYjTVpT4Kw2w40Qf8sSWBmfEAVLZ99VbKnrmUCQp16MN7nlp6Tej4fseCuqlaaG5Xt0t4b7WhNleyJn5kTOena14uJPI4cDqivKITum2yUgHIW2iuuW2SvXwnZUfWnjfb43FVxPlRczaxsWpRphgjH631MN9flaqm2rdd3dacuXz+25MA06V4czOZAl5FHYWGdWRb851O8xqHy5wxnicjDJdZKOkm+BboyvE+Aksb7VPEv30rLehqajn2c85BqhhgH+rB8INEFwDV5jC06L9gcaDdy95EkTSLURLlL0guRh4znFEvY/dAD4ecnSLcVV5lxPokH3N51HnD79V0sVT+QOZMTD8hDIrSMpVKkDwog1QXAlQyMrT1JphliHLpDBBi7/rhqhmit+8A+8kAzxPc9aD1BC+8E1vfIw50RnFuWPQnHK6Zk+a2XBt+N7qQh6pbtyCNTcWGs/Nn0psf2hJkgpebrxYFRmFl+5rHQHMcBKiX1xfmq+5txRkPRbg7cTx4yzRDjKjOk9ftzLwT/8VoTB2fSTdJQ2Y48Zg4q/",
                activity));
        logoImageView.setContentDescription("PayPal");
        root.addView(logoImageView);
        // Full width but a fixed 40dip height, so the logo's height stays the same whatever the
        // image size.
        LayoutUtil.setLayoutSizeDip(this.logoImageView, ViewGroup.LayoutParams.MATCH_PARENT, "40dip");
        LayoutUtil.setMargins(this.logoImageView, null, null, null, "10dip");

        EditText emailField = new EditText(activity);
        this.emailField = emailField;
        // Views built in code have no id by default; this fixed id lets the focus links at the end
        // of the constructor target the field through getId().
        emailField.setId(43020);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT);
        emailField.setTextColor(Theme.TEXT_COLOR);
        emailField.setTypeface(Theme.TYPEFACE);
        // Keeps the email entry on one line.
        emailField.setSingleLine(true);
        root.addView(this.emailField);
        LayoutUtil.setLayoutSize(this.emailField, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LayoutUtil.setMargins(this.emailField, null, null, null, "10dip");

        EditText passwordField = new EditText(activity);
        this.passwordField = passwordField;
        passwordField.setId(43021);
        // The password variation only takes effect combined with TYPE_CLASS_TEXT; together they
        // mask the typed characters.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setTextColor(Theme.TEXT_COLOR);
        passwordField.setTypeface(Theme.TYPEFACE);
        passwordField.setSingleLine(true);
        root.addView(this.passwordField);
        LayoutUtil.setLayoutSize(this.passwordField, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LayoutUtil.setMargins(this.passwordField, null, null, null, "10dip");

        // The status area is built with its own fixed id so focus can stop on it between the
        // password field and the buttons.
        LinearLayout statusLayout = LayoutUtil.createStatusLayout(activity, true, 43022, root);
        this.statusLayout = statusLayout;

        TextView statusLabel = new TextView(activity);
        this.statusLabel = statusLabel;
        LayoutUtil.styleStatusText(statusLabel);
        statusLabel.setText("init");
        statusLayout.addView(this.statusLabel);

        // Column 1, holding the help button, may stretch into spare width. Column 0, holding the
        // login button, may shrink when the row is too wide.
        TableLayout buttonLayout = new TableLayout(activity);
        buttonLayout.setColumnStretchable(1, true);
        buttonLayout.setColumnShrinkable(0, true);
        root.addView(buttonLayout);

        LayoutUtil.setLayoutSize(buttonLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A single row holds both buttons side by side.
        TableRow rowLayout = new TableRow(activity);
        buttonLayout.addView(rowLayout);
        LayoutUtil.setLayoutSize(rowLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button button = new Button(activity);
        // Like the fields, the buttons get fixed ids that the focus links below refer to.
        this.loginButton = button;
        button.setId(43023);
        rowLayout.addView(this.loginButton);
        // The login button sits at the left edge and the help button at the right.
        LayoutUtil.setGravity(this.loginButton, Gravity.LEFT);
        // A zero width lets the equal 0.5 weights split the row width between the two buttons; for
        // example, a 300dip row gives each about 150dip.
        LayoutUtil.setLayoutWidth(this.loginButton, "0dp");
        LayoutUtil.setLayoutGravityAndWeight(this.loginButton, Gravity.LEFT, 0.5f);
        // Padding is larger on the login button's outer side, mirrored on the help button below.
        LayoutUtil.setPadding(this.loginButton, "4dip", "2dip", "2dip", "2dip");

        Button helpButton = new Button(activity);
        this.helpButton = helpButton;
        helpButton.setId(43024);
        rowLayout.addView(this.helpButton);
        LayoutUtil.setGravity(this.helpButton, Gravity.RIGHT);
        LayoutUtil.setLayoutWidth(this.helpButton, "0dp");
        LayoutUtil.setLayoutGravityAndWeight(this.helpButton, Gravity.RIGHT, 0.5f);
        LayoutUtil.setPadding(this.helpButton, "2dip", "2dip", "4dip", "2dip");

        // Lowercasing with Locale.US keeps the country code the same whatever the device locale,
        // because default-locale case rules can change letters such as "I".
        if (!CountryUtils.isSupportedCountry(Locale.getDefault().getCountry().toLowerCase(Locale.US))) {
            // INVISIBLE rather than GONE keeps the help button's space, so the login button's
            // position and width do not change.
            helpButton.setVisibility(View.INVISIBLE);
        }

        LoginFooterView footer = new LoginFooterView(activity);
        this.footer = footer;

        this.contentLayout.addView(footer.view);
        // The footer wraps its content rather than filling the width.
        LayoutUtil.setLayoutSize(this.footer.view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centers the footer horizontally below the form.
        LayoutUtil.setLayoutGravityAndWeight(this.footer.view, Gravity.CENTER, 1.0f);

        // Keyboard focus order between the fields, the status area and the buttons
        this.emailField.setNextFocusDownId(this.passwordField.getId());
        // Left and right focus on the email field point back to itself, so those keys keep focus
        // in the field instead of jumping elsewhere.
        this.emailField.setNextFocusLeftId(this.emailField.getId());
        this.emailField.setNextFocusRightId(this.emailField.getId());
        this.passwordField.setNextFocusUpId(this.emailField.getId());
        // Down from the password field stops at the status area before reaching either button.
        this.passwordField.setNextFocusDownId(this.statusLayout.getId());
        // As with the email field, left and right keep focus in the password field.
        this.passwordField.setNextFocusLeftId(this.passwordField.getId());
        this.passwordField.setNextFocusRightId(this.passwordField.getId());
        this.statusLayout.setNextFocusUpId(this.passwordField.getId());
        // Needs both buttons to exist, because it reads their ids. Passing true starts with down
        // from the status area leading to the login button.
        updateFocusRouting(true);
        // Up from either button returns to the status area. Right from the login button moves to
        // the help button.
        this.loginButton.setNextFocusUpId(this.statusLayout.getId());
        this.loginButton.setNextFocusRightId(this.helpButton.getId());
        this.helpButton.setNextFocusUpId(this.statusLayout.getId());
        this.rootView = scrollView;
    }

    /**
     * Switches two focus links that depend on the flag. With true, down from the status area goes
     * to the login button, and left from the help button goes to the login button. With false,
     * down from the status area goes straight to the help button, and left from the help button
     * goes back to the status area, so keyboard navigation bypasses the login button. For example,
     * after updateFocusRouting(false), pressing down on the status area lands on the help button.
     * The constructor calls this once with true. It must not be called before the constructor has
     * set all four views it uses.
     */
    public final void updateFocusRouting(boolean isPassword) {
        if (isPassword) {
            this.statusLayout.setNextFocusDownId(this.loginButton.getId());
            this.helpButton.setNextFocusLeftId(this.loginButton.getId());
        } else {
            this.statusLayout.setNextFocusDownId(this.helpButton.getId());
            this.helpButton.setNextFocusLeftId(this.statusLayout.getId());
        }
    }
}
