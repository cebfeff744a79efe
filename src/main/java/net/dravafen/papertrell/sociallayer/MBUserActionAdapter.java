/*
 * Binds each UserActionData row to an avatar, a display name and a relative time. getView reuses
 * recycled rows through a UserActionHolder kept in the view tag. It builds the name spans, the
 * time text and the image URL only the first time a position is bound, and stores them in three
 * lists indexed by position. Nothing here clears those lists, so an item whose data changes at an
 * already bound position keeps its earlier text until a new adapter is made.
 */
package net.dravafen.papertrell.sociallayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.customviews.RoundedImageView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;

public class MBUserActionAdapter extends ArrayAdapter<UserActionData> {

	/**
	 * Set in the constructor to the item layout, which getView inflates whatever resource the
	 * caller passed.
	 */
	private int resourceId = -1;
	private static final int greyColor=Color.parseColor("#dd666666");
	/**
	 * Count of characters after the display name that getDisplayname treats as the love/like word:
	 * the grey span covers the first six of them and the second bold span starts after all seven.
	 */
	private static final int loveLikeLength=7;
	private static ForegroundColorSpan forgroundSpannable=new ForegroundColorSpan (greyColor);

	private Context mContext;

	private LayoutInflater inflater;
	private ArrayList<UserActionData> arrListData;
	private boolean isLove=true;
	private boolean isEveryOne=false;
	private String serverGMT;
	private ArrayList<SpannableString> spDisplayNameList=new ArrayList<SpannableString>();
	private ArrayList<String> commentTimeList=new ArrayList<String>();
	private ArrayList<AdapterImageURl> imageUrlList=new ArrayList<AdapterImageURl>();

	/**
	 * arrData is kept by reference, so getView reads the same list ArrayAdapter holds. The
	 * everyone flag that getDisplayname reads is taken from the last argument.
	 */
	public MBUserActionAdapter(Context context, int resource, final ArrayList<UserActionData> arrData, boolean isLove,String serverTime ,boolean isEveryOne, boolean isAllComments) {


		super(context, resource, arrData);
		mContext = context;
		this.isEveryOne = isAllComments;
		resourceId = R.layout.mb_user_action_item;
		arrListData=arrData;
		this.isLove=isLove;
		serverGMT=serverTime;
		inflater =
				(LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		UserActionHolder holder;
		if (v == null) {
			// A new row is inflated with no parent and tagged with its holder, so later binds of a
			// recycled row skip the findViewById lookups.
			v = inflater.inflate(resourceId, null);
			holder=new UserActionHolder((RoundedImageView)v.findViewById(R.id.ivAvatar),(PTextView)v.findViewById(R.id.tvUser),
					(PTextView)v.findViewById(R.id.tvUserActionTime));
			v.setTag(holder);
		} else {
			holder = (UserActionHolder) v.getTag();
		}

		final UserActionData data = arrListData.get(position);
		// If position jumps past size(), the caches are padded with empty slots up to position,
		// so each entry is stored at its own index and filled when that position is first bound.
		while(spDisplayNameList.size()<=position){
			spDisplayNameList.add(null);
		}
		if(spDisplayNameList.get(position)==null){
			spDisplayNameList.set(position, getDisplayname(data));
		}
		while(commentTimeList.size()<=position){
			commentTimeList.add(null);
		}
		if(commentTimeList.get(position)==null){
			commentTimeList.set(position, CommentsAdapter.getDisplayTime(mContext, data.dateModified,serverGMT));
		}
		while(imageUrlList.size()<=position){
			imageUrlList.add(null);
		}
		if(imageUrlList.get(position)==null){
			imageUrlList.set(position, MBlurbUtils.getAdapterUrl(mContext, data.profileUrl));
		}

		// A GlideLib is made per bind and loads the URL cached for this position into the avatar;
		// the listener callbacks do nothing, so a failed load leaves the view as Glide leaves it.
		GlideLib glide = new GlideLib(mContext);
		glide.setTitleImgUrl(imageUrlList.get(position).url);
		glide.loadImageInto (holder.userProfile, new GlideListener () {
			@Override
			public void onLoadingStarted () {

			}
			@Override
			public void onLoadingFailed (GlideException exception, Object model, Target target, boolean isFirstResource, ImageView view) 
			{

			}
			@Override
			public void onLoadingComplete (Bitmap image, int width, int height) 
			{

			}
		});
		// SPANNABLE keeps the colour and typeface spans from getDisplayname on the text.
		holder.tvuser.setText(spDisplayNameList.get(position),TextView.BufferType.SPANNABLE);

		holder.tvUserActionTime.setText(commentTimeList.get(position));

		// The typeface is set on every bind, so a recycled row gets the same face as a new one.
		holder.tvuser.setTypeFace(5);
		holder.tvUserActionTime.setTypeFace(5);
		return v;
	}



	/**
	 * In everyone mode, builds displayName + love/like string + contextName. Worked example: with
	 * displayName "Ana" (length 3), the grey span covers 3..9, bold covers 0..3, and bold resumes
	 * at 10 to the end. Otherwise the plain name is returned with no spans.
	 */
	private SpannableString getDisplayname(final UserActionData userActionData) {

		if(isEveryOne){
			String str=userActionData.displayName+(isLove?mContext.getResources().getString(R.string.str_mblurb_loves):mContext.getResources().getString(R.string.str_mblurb_likes))+userActionData.contextName;
			SpannableString spannableString=new SpannableString(str);
			int length=userActionData.displayName.length();

			ForegroundColorSpan forgroundSpannable=new ForegroundColorSpan (greyColor);
			spannableString.setSpan(forgroundSpannable, length, length+loveLikeLength-1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			spannableString.setSpan(new TypefaceSpan("fonts/Raleway-SemiBold.otf"), 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			spannableString.setSpan(new TypefaceSpan("fonts/Raleway-SemiBold.otf"), length+loveLikeLength, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			return spannableString;
		}
		return new SpannableString(userActionData.displayName);

	}


	/**
	 * Holds a row's three child views so getView sets them without searching the layout again.
	 */
	private class UserActionHolder {

		public RoundedImageView userProfile;
		public PTextView tvuser;
		public PTextView tvUserActionTime;

		public UserActionHolder( RoundedImageView userProfile, PTextView tvusername,PTextView tvUserActonTime) {
			this.userProfile = userProfile;
			this.tvuser=tvusername;
			this.tvUserActionTime=tvUserActonTime;
		}

	}

}
