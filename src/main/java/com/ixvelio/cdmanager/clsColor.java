/*
 * Translates a theme choice between three forms: the id of a color radio button, one of the six
 * name strings below, and a clsColorData holding twelve resource ids for that theme.
 * getPrefferenceName turns a button id into a name, setButtonChecked turns a name back into a
 * checked button in MainActivity, and getColorData expands a name into the resources to paint
 * with. The name strings are the only link between the three, so each switch must list the same
 * set. It also converts dp to pixels from the device density.
 */
package com.ixvelio.cdmanager;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.widget.RadioButton;

public class clsColor {

    /**
     * These strings are the shared keys of all three switches; a theme added here but left out of
     * one switch silently falls to that switch's default instead of failing.
     */
    public static final String COLOR_CREAM = "cream";
    public static final String COLOR_GRAY = "gray";
    public static final String COLOR_YURUFUWA = "yurufuwa";
    public static final String COLOR_BLACK = "black";
    public static final String COLOR_KAWAII = "kawaii";
    public static final String COLOR_SAWAYAKA = "sawayaka";

    /**
     * Maps the id of a clicked color button to its name string; any other id, for example a view
     * outside the color group, keeps the initial "cream" value, so the result is never null.
     */
    public String getPrefferenceName(int viewId){
        String sPName = COLOR_CREAM;        //デフォルト値はcream

        switch(viewId){
        case(R.id.rb_color_cream):
            sPName = COLOR_CREAM;
            break;
        case(R.id.rb_color_gray):
            sPName = COLOR_GRAY;
            break;
        case(R.id.rb_color_yurufuwa):
            sPName = COLOR_YURUFUWA;
            break;
        case(R.id.rb_color_black):
            sPName = COLOR_BLACK;
            break;
        case(R.id.rb_color_kawaii):
            sPName = COLOR_KAWAII;
            break;
        case(R.id.rb_color_sawayaka):
            sPName = COLOR_SAWAYAKA;
            break;
        }

        return sPName;
    }

    /**
     * Reverse of getPrefferenceName: an unknown name leaves the cream button id in place, so the
     * cream button gets checked. Java's switch on a String throws NullPointerException when sPName
     * is null, so callers must pass a non-null name.
     */
    public void setButtonChecked(String sPName, MainActivity mainActivity){
        int sPID = R.id.rb_color_cream;

        switch(sPName){
        case(COLOR_CREAM):
            sPID = R.id.rb_color_cream;
            break;
        case(COLOR_GRAY):
            sPID = R.id.rb_color_gray;
            break;
        case(COLOR_YURUFUWA):
            sPID = R.id.rb_color_yurufuwa;
            break;
        case(COLOR_BLACK):
            sPID = R.id.rb_color_black;
            break;
        case(COLOR_KAWAII):
            sPID = R.id.rb_color_kawaii;
            break;
        case(COLOR_SAWAYAKA):
            sPID = R.id.rb_color_sawayaka;
            break;
        }

        // The button must be in the activity's current layout; otherwise findViewById returns null
        // and the setChecked call throws.
        RadioButton rdoButton = (RadioButton)mainActivity.findViewById(sPID);
        rdoButton.setChecked(true);
    }

    /**
     * Starts every field at the unsuffixed resource set and lets one case overwrite them.
     * COLOR_CREAM has no case of its own, so "cream" and any unrecognised name both get the
     * unsuffixed set. For example "black" yields main_back_02, list_item_02 and so on through
     * button_folder_02. A case that forgot one of its twelve assignments would mix that field from
     * the unsuffixed set into the theme. A null name throws NullPointerException in the switch.
     */
    public clsColorData getColorData(String sColorType){
        clsColorData rtnColorData = new clsColorData();
        int sColor_main = R.color.main_back;
        int sColor_list_item = R.color.list_item;
        int sColor_list_back = R.color.list_back;
        int sColor_list_click = R.color.list_click;
        int sColor_list_selbck = R.color.list_selbck;
        int sColor_list_div = R.color.list_div;
        int sColor_list_text = R.color.list_text;
        int sColor_list_seltext = R.color.list_seltext;
        int sColor_btn_text = R.color.btn_text;
        // Two of the twelve values are drawable ids, not color ids, so they must be resolved as
        // drawables.
        int sColor_btn_drawable = R.drawable.button_toggle;
        int sColor_btn_folder_text = R.color.btn_folder_text;
        int sColor_btn_folder_drawable = R.drawable.button_folder;

        switch(sColorType){
            case(COLOR_GRAY):
                sColor_main = R.color.main_back_03;
                sColor_list_item = R.color.list_item_03;
                sColor_list_back = R.color.list_back_03;
                sColor_list_click = R.color.list_click_03;
                sColor_list_selbck = R.color.list_selbck_03;
                sColor_list_div = R.color.list_div_03;
                sColor_list_text = R.color.list_text_03;
                sColor_list_seltext = R.color.list_seltext_03;
                sColor_btn_text = R.color.btn_text_03;
                sColor_btn_drawable = R.drawable.button_toggle_03;
                sColor_btn_folder_text = R.color.btn_folder_text_03;
                sColor_btn_folder_drawable = R.drawable.button_folder_03;
            break;

            case(COLOR_BLACK):
                sColor_main = R.color.main_back_02;
                sColor_list_item = R.color.list_item_02;
                sColor_list_back = R.color.list_back_02;
                sColor_list_click = R.color.list_click_02;
                sColor_list_selbck = R.color.list_selbck_02;
                sColor_list_div = R.color.list_div_02;
                sColor_list_text = R.color.list_text_02;
                sColor_list_seltext = R.color.list_seltext_02;
                sColor_btn_text = R.color.btn_text_02;
                sColor_btn_drawable = R.drawable.button_toggle_02;
                sColor_btn_folder_text = R.color.btn_folder_text_02;
                sColor_btn_folder_drawable = R.drawable.button_folder_02;
                break;

            case(COLOR_YURUFUWA):
                sColor_main = R.color.main_back_06;
                sColor_list_item = R.color.list_item_06;
                sColor_list_back = R.color.list_back_06;
                sColor_list_click = R.color.list_click_06;
                sColor_list_selbck = R.color.list_selbck_06;
                sColor_list_div = R.color.list_div_06;
                sColor_list_text = R.color.list_text_06;
                sColor_list_seltext = R.color.list_seltext_06;
                sColor_btn_text = R.color.btn_text_06;
                sColor_btn_drawable = R.drawable.button_toggle_06;
                sColor_btn_folder_text = R.color.btn_folder_text_06;
                sColor_btn_folder_drawable = R.drawable.button_folder_06;
                break;

            case(COLOR_KAWAII):
                sColor_main = R.color.main_back_05;
                sColor_list_item = R.color.list_item_05;
                sColor_list_back = R.color.list_back_05;
                sColor_list_click = R.color.list_click_05;
                sColor_list_selbck = R.color.list_selbck_05;
                sColor_list_div = R.color.list_div_05;
                sColor_list_text = R.color.list_text_05;
                sColor_list_seltext = R.color.list_seltext_05;
                sColor_btn_text = R.color.btn_text_05;
                sColor_btn_drawable = R.drawable.button_toggle_05;
                sColor_btn_folder_text = R.color.btn_folder_text_05;
                sColor_btn_folder_drawable = R.drawable.button_folder_05;
                break;

            case(COLOR_SAWAYAKA):
                sColor_main = R.color.main_back_04;
                sColor_list_item = R.color.list_item_04;
                sColor_list_back = R.color.list_back_04;
                sColor_list_click = R.color.list_click_04;
                sColor_list_selbck = R.color.list_selbck_04;
                sColor_list_div = R.color.list_div_04;
                sColor_list_text = R.color.list_text_04;
                sColor_list_seltext = R.color.list_seltext_04;
                sColor_btn_text = R.color.btn_text_04;
                sColor_btn_drawable = R.drawable.button_toggle_04;
                sColor_btn_folder_text = R.color.btn_folder_text_04;
                sColor_btn_folder_drawable = R.drawable.button_folder_04;
                break;

            default:
                break;
        }
        // The holder's constructor sets every field to 0, so each field has to be copied here or
        // it stays unset.
        rtnColorData.main_back = sColor_main;
        rtnColorData.list_item = sColor_list_item;
        rtnColorData.list_back = sColor_list_back;
        rtnColorData.list_click = sColor_list_click;
        rtnColorData.list_selbck = sColor_list_selbck;
        rtnColorData.list_div = sColor_list_div;
        rtnColorData.list_text = sColor_list_text;
        rtnColorData.list_seltext = sColor_list_seltext;
        rtnColorData.btn_text = sColor_btn_text;
        rtnColorData.btn_drawable = sColor_btn_drawable;
        rtnColorData.btn_folder_text = sColor_btn_folder_text;
        rtnColorData.btn_folder_drawable = sColor_btn_folder_drawable;

        return rtnColorData;
    }

    public float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Android's baseline density is 160 dpi, so px = dp × densityDpi / 160. For 10 dp at 480
        // dpi this gives 10 × 3 = 30 px. The 160f keeps the division in floating point: at 240 dpi
        // an integer 240 / 160 would truncate to 1 instead of 1.5.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

}
