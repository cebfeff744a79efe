/*
 * A list-style menu screen. On creation it binds its views, sizes the title bar to the top-bar
 * height and attaches a fade-and-slide layout animation to the list. It overrides setComponentUI
 * to draw the header and background, and setAdapter to bind the inner adapter to menuList. Tapping
 * a row does one of two things: a generated item opens the FF01 screen with a StructureContentData
 * bundle, and any other item records a tracking event and starts the item's own action with its
 * parameters. The inner adapter builds and styles each row view once, then sets caption, stripe
 * and icon on every bind.
 */
package net.dravafen.papertrell.components.menu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.StructureContentData;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class MN01 extends MNBaseActivity implements GlideListener {

    private ListView lvContent;
    private ImageView ivHeaderBG;
    private ImageView ivBG;
    private ImageView ivheaderShadow;
    private FrameLayout flTitleContainer;
    private PTextView tvTitle;

    /**
     * Set only in setMenuTVWidth, as screen width minus item height minus 100; for example a 1080
     * px screen with 120 px items gives 1080 - 220 = 860.
     */
    private int menuTextWidth;

    /**
     * One bundle is reused for every generated-item tap, so each tap overwrites the
     * "structureContentExtra" entry left by the previous one.
     */
    private Bundle bundleStructured = new Bundle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mn01);
        // A restored instance is closed rather than rebuilt, so the menu only runs init and the
        // animation when started fresh; the layout is still set before finishing.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        Utils.Logd("mn01 starting ", "logmn01");
        init();
        setListViewAnimation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The text width is recomputed on a configuration change only when rotation is allowed.
        if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
            setMenuTVWidth();
        }
    }

    private void setMenuTVWidth() {
        DisplayUtils.setCurrentScreenDimension(mContext);
        menuTextWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH - (PapyrusConst.layoutHeights.getMenuComponenentItemHeight() + 100);
    }

    private void init() {
        lvContent = (ListView) findViewById(R.id.lvContent);
        ivHeaderBG = (ImageView) findViewById(R.id.ivHeaderBG);
        ivBG = (ImageView) findViewById(R.id.ivBG);
        ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
        tvTitle = (PTextView) findViewById(R.id.tvTitle);
        flTitleContainer = (FrameLayout) findViewById(R.id.flTitleContainer);
        new GlideUtils().setheadershadowImg(mContext, ivheaderShadow);
        lvContent.setOnItemClickListener(onItemClick);
        // The cast assumes the title container sits in a RelativeLayout; its height is forced to
        // the shared top-bar height.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) flTitleContainer
                .getLayoutParams();
        params.height = PapyrusConst.layoutHeights.getTopBarHeight();
        flTitleContainer.setLayoutParams(params);
    }

    private void setListViewAnimation() {
        // Passing true makes the set's own interpolator apply to both child animations, which is
        // why the linear interpolator is set on the set and not on each child.
        AnimationSet set = new AnimationSet(true);

        Animation animation = GetAnimation.getAlphaAnimation(0.0f, 1.0f, 250);
        set.addAnimation(animation);

        // With RELATIVE_TO_SELF the -1f is measured in multiples of the row's own size.
        animation = GetAnimation.getTranslateAnim(0.0f, 0.0f, -1f, 0.0f, 250,
                Animation.RELATIVE_TO_SELF);
        set.addAnimation(animation);

        // The 0.4 delay is a fraction of the set's duration, so each row starts its animation 0.4
        // of that duration after the row before it, giving a cascade down the list.
        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.4f);

        // This is set after the controller is built, but the controller holds this same set
        // object, so the interpolator still takes effect.
        set.setInterpolator(new LinearInterpolator());
        lvContent.setLayoutAnimation(controller);
    }

    private void renderHeader() {
        Bundle imageExtra = new Bundle();
        new GlideUtils().setHeaderImage(mContext, headerBackground, ivHeaderBG, imageExtra);
        DisplayUtils.setCurrentScreenDimension(mContext);
        int width = DisplayUtils.CURRENT_DISPLAY_WIDTH;
        // When header text is off the title is made INVISIBLE rather than GONE, so it keeps its
        // space in the title container.
        if (showHeaderText) {
            tvTitle.setText(menuTitle);
            // "#ffffff" is passed as the second argument to the color parser alongside the
            // configured header color.
            tvTitle.setTextColor(TextUtils.parseStringToColor(headerTextColor,"#ffffff"));
        }else tvTitle.setVisibility(View.INVISIBLE);
    }

    private void renderBackgroud() {
        Bundle imageExtra = new Bundle();
        // renderHeader runs first in setComponentUI and refreshes CURRENT_DISPLAY_WIDTH, so this
        // cap uses the current width.
        imageExtra.putInt("maxWidth", DisplayUtils.CURRENT_DISPLAY_WIDTH);
        new GlideUtils().setBackgroundImage(mContext,bgImagePath,ivBG,imageExtra);
        lvContent.setSelector(getSelectedItemDrawable());
    }

    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
           // The item comes from the adapter, which was built over menuList, so it is the same
           // object that menuList.get(position) returns below.
           MenuList menuItem = (MenuList) parent.getAdapter().getItem(position);
            if (menuItem.isGenerated){
                // The content id is the item's guID with "_sc_" appended, and the template path is
                // the shared scTemplatePath.
                bundleStructured.putSerializable("structureContentExtra", new StructureContentData(menuItem.dataId, menuItem.guID + "_sc_", menuItem.caption,
                        scTemplatePath, menuItem.dataSrc));
                PapyrusBaseLibraryActivity.startActivityWithClassName(mContext, "net.dravafen.papertrell.components.freeflowcontent.FF01", bundleStructured);

            }else {
                // The tracking event is sent only for non-generated items.
                trackEvent(menuList.get(position).caption);
                String actionParam = menuItem.actionParams;
                String action = menuItem.action;
                Bundle bundle = new Bundle();
                // The action's parameters, caption, internal link and XML file are passed as
                // string extras under fixed keys.
                bundle.putString("ActionParameters", actionParam);
                bundle.putString("Caption",
                        menuList.get(position).caption);
                bundle.putString("InternalLink",
                        menuList.get(position).internalLink);
                bundle.putString("XmlFile",
                        menuList.get(position).xmlFile);
                PapyrusBaseLibraryActivity.startComponent(mContext, action,
                        bundle, false);
            }

        }

    };

    private void trackEvent(String title) {
        // Each tap sends a one-entry map keyed by this component's instanceId, with the tapped
        // caption as the value.
        Map<String, String> eventVal = new HashMap<String, String>();
        eventVal.put(instanceId, title);
        TrackEvent(eventVal, this.mContext);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The view and context references are cleared after super.onDestroy, and collection is
        // then requested twice.
        lvContent = null;
        ivHeaderBG = null;
        ivBG = null;
        tvTitle = null;
        flTitleContainer = null;
        mContext = null;
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    protected String getIconImageKey() {
        return "IconImage";
    }

    @Override
    protected void setComponentUI() {
        renderHeader();
        renderBackgroud();

    }

    @Override
    protected void setAdapter() {
        lvContent.setAdapter(new ListItemAdapter(mContext,
                R.layout.mn01listviewitems, menuList));
        // The shared component data is cleared once the adapter has been handed menuList.
        PapyrusConst.CURRENT_COMPONENT_DATA = null;
    }

    @Override
    public void onLoadingComplete(Bitmap bitmap, int width, int height) {

    }

    @Override
    public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource, ImageView target2) {

    }

    @Override
    public void onLoadingStarted() {

    }

    /**
     * Follows the view-holder pattern: inflation and styling happen only when no recycled view is
     * given, and per-position content is applied on every call.
     */
    class ListItemAdapter extends ArrayAdapter<MenuList> implements GlideListener {

        private int resourceid;
        private List<MenuList> mMenuList;
        private LayoutInflater inflater;
        private int captionTextColor;
        private int fontSize;
        private RelativeLayout.LayoutParams iconParam;
        private RelativeLayout.LayoutParams captionParam;
        private RelativeLayout.LayoutParams ivBGParam;
        private int itemHeight;
        private int tabArrowImageHeight;
        private int mobArrowImageHeight;
        private Drawable itemBgDrawable;
        private Bundle iconImageExtra = new Bundle();
        private GlideLib glideLib;
        private String arrowImage;

        ListItemAdapter(Context context, int resourceid,
                        List<MenuList> objects) {
            super(context, resourceid, objects);
            iconImageExtra.putInt("maxWidth", 150);
            Bundle arrowImageExtra = new Bundle();
            // The arrow path is resolved once per adapter and reused for every row that gets
            // built.
            arrowImage = FileUtils.getSDCardPathOf(MN01.this.arrowImage);
            btnBackground.startsWith("#");
            // Recomputes the menu text width each time an adapter is created.
            setMenuTVWidth();
            this.resourceid = resourceid;
            mMenuList = objects;
            inflater = (LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            fontSize = PapyrusConst.layoutHeights.getMenuFontSize();
            try {
                // Any parse failure of the configured caption color, including a null value, falls
                // back to black.
                captionTextColor = Color.parseColor(textcolor);
            } catch (Exception e) {
                captionTextColor = Color.BLACK;
            }
            initParams();
        }

        private void initParams() {
            itemHeight = PapyrusConst.layoutHeights.getMenuComponenentItemHeight();
            // Arrow sizes are pixels from density-independent units: 20 for tablets and 15 for
            // phones, so at density 2.0 that is 40 px and 30 px.
            tabArrowImageHeight = (int) (20 * PapyrusConst.DISPLAY_DENSITY);
            mobArrowImageHeight = (int) (15 * PapyrusConst.DISPLAY_DENSITY);
            // The icon is square with a side equal to the item height; for a 120 px item it is 120
            // by 120.
            int imageWidth = (int) (1.0f * itemHeight);
            iconParam = new RelativeLayout.LayoutParams(imageWidth, imageWidth);
            captionParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            MenuList menuItem = mMenuList.get(position);
            // Everything inside this branch runs only when a row view is first built, so recycled
            // rows keep their background, arrow and caption styling.
            if (convertView == null) {
                convertView = (RelativeLayout) inflater.inflate(resourceid, null);
                MenuItemViewHolder viewHolder = new MenuItemViewHolder();

                ImageView ivBackground = (ImageView) convertView.findViewById(R.id.ivBackground);
                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
                viewHolder.tvCaption = (PTextView) convertView.findViewById(R.id.tvCaption);
                viewHolder.falternateColors = (FrameLayout) convertView.findViewById(R.id.falternateColors);
                // One LayoutParams object, taken from the background view, is given to both the
                // background and the stripe frame, so the stripe always has the same height as the
                // row.
                ivBGParam = (RelativeLayout.LayoutParams) ivBackground.getLayoutParams();
                ivBGParam.height = itemHeight;
                ivBackground.setLayoutParams(ivBGParam);
                viewHolder.falternateColors.setLayoutParams(ivBGParam);
                viewHolder.tvCaption.setTypeFace(5);
                viewHolder.tvCaption.setTextSize(fontSize);
                viewHolder.tvCaption.setTextColor(captionTextColor);

                // The base item color is applied first and stays visible behind the loaded image
                // when btnBackground is a file rather than a color.
                ivBackground.setBackgroundColor(menuItembgColor);
                // A value starting with "#" is parsed as a color; anything else is treated as a
                // file path resolved by FileUtils.
                if (btnBackground.startsWith("#")) {
                    ivBackground.setBackgroundColor(Color.parseColor(btnBackground));
                } else {
                    File file = new File(FileUtils.getSDCardPathOf(btnBackground));
                    GlideLib glideLib = new GlideLib(mContext, file, PapyrusConst.SCREEN_WIDTH, null);
                    glideLib.loadImageInto(ivBackground,this);
                }
                ImageView ivArrow = (ImageView) convertView.findViewById(R.id.ivArrow);

                File file = new File(arrowImage);
                GlideLib glideLib = new GlideLib(mContext, file, PapyrusConst.SCREEN_WIDTH, null);
                glideLib.loadImageInto(ivArrow,this);

                // The arrow's layout params are changed in place before the row is first laid out,
                // so no setLayoutParams call is needed.
                if (PapyrusConst.IS_TABLET) {
                    ((ImageView) convertView.findViewById(R.id.ivArrow))
                            .getLayoutParams().height =
                            tabArrowImageHeight;
                    ((ImageView) convertView.findViewById(R.id.ivArrow))
                            .getLayoutParams().width =
                            tabArrowImageHeight;
                } else {
                    ((ImageView) convertView.findViewById(R.id.ivArrow))
                            .getLayoutParams().height =
                            mobArrowImageHeight;
                    ((ImageView) convertView.findViewById(R.id.ivArrow))
                            .getLayoutParams().width =
                            mobArrowImageHeight;
                }
                convertView.setTag(viewHolder);
            }

            MenuItemViewHolder holder = (MenuItemViewHolder) convertView.getTag();
            DisplayUtils.setCurrentScreenDimension(mContext);

            holder.tvCaption.setText(menuItem.caption.toString());

            // Odd positions show the stripe and even ones hide it, so row 0 is plain, row 1 is
            // striped and row 2 is plain again.
            holder.falternateColors.setVisibility(position % 2 == 0 ? View.GONE : View.VISIBLE);

            // The same iconParam object is shared by every row's icon.
            holder.ivIcon.setLayoutParams(iconParam);
            // A new loader is created on each bind, so a recycled row's icon is reloaded for its
            // new position.
            GlideLib glideLib = new GlideLib(mContext);
            glideLib.setTitleImgUrl(FileUtils.getContentPath(mContext,menuItem.iconImage));
            glideLib.loadImageInto(holder.ivIcon,this);

            return convertView;
        }
        /**
         * The adapter's load callbacks are empty, so image loads need no follow-up handling.
         */
        @Override
        public void onLoadingStarted() {

        }

        @Override
        public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource, ImageView target2) {

        }

        @Override
        public void onLoadingComplete(Bitmap bitmap, int width, int height) {

        }
    }
}
