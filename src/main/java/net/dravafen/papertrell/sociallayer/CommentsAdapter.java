/*
 * Binds a list of CommentListData to rows of a comments list: getView inflates or reuses a row,
 * chooses reply controls and background by whether the comment is top-level, by the author or a
 * reply, and fills in the header, text, time and avatar. Styled headers, relative times and avatar
 * URLs are computed once per position into three lists that stay index-aligned with the backing
 * list. notifyDataSetChanged empties those lists so they are rebuilt. getDisplayName builds the
 * styled header, and the static getDisplayTime turns a creation timestamp and the server's current
 * time into a coarse "ago" phrase. Tapping Reply starts PostComment for a result in the hosting
 * Activity.
 */
package net.dravafen.papertrell.sociallayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.customviews.RoundedImageView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.utils.Utils;

public class CommentsAdapter extends ArrayAdapter<CommentListData>
{
	private static final String commentedOn = " commented on ";
	/**
	 * Kept so getDisplayName can place its span ranges just past the name; " commented on " is 14
	 * characters.
	 */
	private static final int commentedOnLength = commentedOn.length();
	private static final String replied = " replied";
	/**
	 * " replied" is 8 characters, used the same way for replies.
	 */
	private static final int repliedLength = replied.length();
	private static final int commentedOnColor = Color.parseColor("#dd666666");

	private int resourceId;
	/**
	 * Static, so every adapter shares it and each constructor call replaces it; getView passes it
	 * to getDisplayTime as the "now" for every row.
	 */
	private static String serverGMT;
	private LayoutInflater inflator;
	private ArrayList<CommentListData> arrCommentData;
	private boolean isAllComments;
	private String instanceId;
	private TextPaint clickableTextStyle = new TextPaint();

	/**
	 * Per-position caches: entry i belongs to arrCommentData item i, so they are valid only while
	 * the backing list is unchanged.
	 */
	private ArrayList<SpannableString> spDisplayNameList = new ArrayList<SpannableString>();
	private ArrayList<String> commentTimeList = new ArrayList<String>();
	private ArrayList<AdapterImageURl> imageUrlList = new ArrayList<AdapterImageURl>();

	private Context mContext;
	/**
	 * Parses timestamps that carry no zone suffix, so the device's default zone is used; both
	 * timestamps in getDisplayTime go through it, so the same zone applies to both.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * objects is kept by reference, so later changes to the caller's list show up in getView; call
	 * notifyDataSetChanged after such changes so the caches are rebuilt.
	 */
	public CommentsAdapter(Context context, int resource, ArrayList<CommentListData> objects, String serverGMT,
			boolean isAllComments, String instanceId)
	{
		super(context, resource, objects);

		Utils.Logd("Length", "Length:" + objects.size());
		mContext = context;
		CommentsAdapter.serverGMT = serverGMT;
		resourceId = resource;
		arrCommentData = objects;
		this.isAllComments = isAllComments;
		this.instanceId = instanceId;
		clickableTextStyle.setUnderlineText(false);

		inflator = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Clears the caches before the list redraws; without this, rows would show the names, times or
	 * avatars of items that used to sit at those positions.
	 */
	@Override
	public void notifyDataSetChanged()
	{
		spDisplayNameList.clear();
		commentTimeList.clear();
		imageUrlList.clear();
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CommentListData currItemData = arrCommentData.get(position);
		String instanceParentId = currItemData.getInstanceParentId();
		boolean isAuthorComment = currItemData.isAuthorValue();
		View currView = convertView;
		CommentsItemHolder holder;

		// A new row is inflated and its child views are looked up once into a holder stored as the
		// tag; recycled rows reuse that holder.
		if (currView == null)
		{
			currView = inflator.inflate(resourceId, null);
			holder = new CommentsItemHolder((RoundedImageView) currView.findViewById(R.id.ivAvatar), null,
					(PTextView) currView.findViewById(R.id.tvComment), (PTextView) currView.findViewById(R.id.tvTimePosted),
					(PTextView) currView.findViewById(R.id.tvCommentedOn),
					(PTextView) currView.findViewById(R.id.tvReplyButton), (PTextView) currView.findViewById(R.id.tvAuthor),
					(ImageView) currView.findViewById(R.id.ivArrowReply));
			holder.tvAuthor.setTypeFace(5);
			holder.tvReply.setTypeFace(5);
			holder.tvCommentedOn.setTypeFace(7);
			currView.setTag(holder);
		}
		else
		{
			holder = (CommentsItemHolder) convertView.getTag();
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// top-level comments have an empty parent id and can be replied to
		if (instanceParentId.equalsIgnoreCase("00000000-0000-0000-0000-000000000000"))
		{
			holder.tvReply.setVisibility(View.VISIBLE);
			holder.ivArrowReply.setVisibility(View.GONE);
		}
		else
		{
			holder.tvReply.setVisibility(View.INVISIBLE);
			holder.ivArrowReply.setVisibility(View.VISIBLE);
		}

		currView.findViewById(R.id.llContainer).setLayoutParams(params);

		LinearLayout.LayoutParams parentlparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Author comments get a tinted highlight, replies by others a light grey, and top-level
		// comments by others a transparent background. Each branch sets the author tag and
		// background explicitly because a recycled row keeps its previous state.
		if (isAuthorComment)
		{
			holder.tvAuthor.setVisibility(View.VISIBLE);
			currView.findViewById(R.id.llContainer).setLayoutParams(parentlparams);
			currView.findViewById(R.id.llContainer).setBackgroundColor(Color.parseColor("#f9f3da"));
		}
		else if (!isAuthorComment && !instanceParentId.equalsIgnoreCase("00000000-0000-0000-0000-000000000000"))
		{
			holder.tvAuthor.setVisibility(View.INVISIBLE);
			currView.findViewById(R.id.llContainer).setLayoutParams(parentlparams);
			currView.findViewById(R.id.llContainer).setBackgroundColor(Color.parseColor("#f4f4f4"));
		}
		else
		{
			currView.findViewById(R.id.llContainer).setLayoutParams(parentlparams);
			holder.tvAuthor.setVisibility(View.INVISIBLE);
			currView.findViewById(R.id.llContainer).setBackgroundColor(Color.TRANSPARENT);

		}

		// The position is stored on the view and read back at click time, because the row may
		// later be recycled for another position and the listener is reattached on each bind.
		holder.tvReply.setTag(Integer.valueOf(position));
		holder.tvReply.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				int position = (Integer) v.getTag();
				CommentListData currItemData = arrCommentData.get(position);
				String instanceParentId = currItemData.getInstanceParentId();

				// the result of the reply screen comes back in onActivityResult
				Intent intent = new Intent(mContext, PostComment.class);
				// The extra key "instnaceId" is used as spelled; whatever reads the extra must use
				// that same key.
				intent.putExtra("commentId", currItemData.getCommentid());
				intent.putExtra("instanceParentId", instanceParentId);
				intent.putExtra("instnaceId", instanceId);
				((Activity) mContext).startActivityForResult(intent, CommentsHome.COMMENT_ACTIVITY_RESULT);
			}
		});

		// With isAllComments the header is the styled "name commented on / replied" span;
		// otherwise only the plain display name is shown.
		if (isAllComments)
		{
			// The cache is filled by appending every position up to the requested one; it is
			// cleared whenever the adapter is notified that the backing list changed.
			while (spDisplayNameList.size() <= position)
			{
				CommentListData item = arrCommentData.get(spDisplayNameList.size());
				SpannableString span = getDisplayName(item, item.getInstanceParentId());
				spDisplayNameList.add(span);
			}
			holder.tvCommentedOn.setText(spDisplayNameList.get(position), TextView.BufferType.SPANNABLE);
		}
		else
		{
			holder.tvCommentedOn.setText(currItemData.getDisplayName());
		}
		// Times and avatar URLs are cached the same way in both modes. For example, if the first
		// bind asks for position 3, entries 0 to 3 are computed in order, so the list index always
		// equals the position.
		while (commentTimeList.size() <= position)
		{
			String displayTime = getDisplayTime(mContext, arrCommentData.get(commentTimeList.size()).getCreatedDate(), serverGMT);
			commentTimeList.add(displayTime);
		}
		while (imageUrlList.size() <= position)
		{
			AdapterImageURl adapterImg = MBlurbUtils.getAdapterUrl(mContext,
					arrCommentData.get(imageUrlList.size()).getProfileImageUrl());
			imageUrlList.add(adapterImg);
		}

		holder.tvComment.setText(currItemData.getCommentText());
		holder.tvTimePosted.setText(commentTimeList.get(position));
		holder.tvComment.setTypeFace(5);
		holder.tvTimePosted.setTypeFace(5);

		// A fresh loader is built on each bind; every callback of the listener is empty, so a
		// finished or failed load does nothing further to the row.
		GlideLib glideLib = new GlideLib(mContext);
		glideLib.setTitleImgUrl(imageUrlList.get(position).url);
		glideLib.loadImageInto(holder.ivAvatar, new GlideListener()
		{

			@Override
			public void onLoadingStarted()
			{

			}

			@Override
			public void onLoadingComplete(Bitmap loadedImage, int width, int height)
			{

			}

			@Override
			public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource, ImageView imageView)
			{
			}
		});
		return currView;
	}

	/**
	 * Builds the header for a comment. A top-level comment reads "name commented on context" and a
	 * reply reads "name replied"; the joining words are greyed and the other parts get a semi-bold
	 * TypefaceSpan. For the name "Ann" on a top-level comment, len is 3, the grey span covers
	 * characters 3 to 17 and the typeface spans cover 0 to 3 and 17 to the end. For a reply, the
	 * grey covers 3 to 11 and the last typeface span is empty. Returns null when the display name
	 * is null.
	 */
	private SpannableString getDisplayName(CommentListData currItemData, String instanceParentId)
	{
		SpannableString sp = null;
		int len = 0;
		String headText = "";
		if (currItemData.getDisplayName() != null)
		{
			len = currItemData.getDisplayName().length();

			if (instanceParentId.equalsIgnoreCase("00000000-0000-0000-0000-000000000000"))
			{
				headText = currItemData.getDisplayName() + commentedOn + currItemData.getContextName();
				sp = new SpannableString(headText);
				sp.setSpan(new ForegroundColorSpan(commentedOnColor), len, len
						+ commentedOnLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				sp.setSpan(new TypefaceSpan("fonts/Raleway-SemiBold.otf"), 0, len,
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				sp.setSpan(new TypefaceSpan("fonts/Raleway-SemiBold.otf"), len + commentedOnLength,
						sp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
			else
			{
				headText = currItemData.getDisplayName() + replied;
				sp = new SpannableString(headText);
				sp.setSpan(new ForegroundColorSpan(commentedOnColor), len, len
						+ repliedLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				sp.setSpan(new TypefaceSpan("fonts/Raleway-SemiBold.otf"), 0, len,
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				sp.setSpan(new TypefaceSpan("fonts/Raleway-SemiBold.otf"), len + repliedLength,
						sp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}
		return sp;
	}

	/**
	 * Returns a relative phrase for GMTTime measured from serverGMT, or an empty string if either
	 * value fails to parse. Only the largest nonzero unit is shown, with a month taken as 30 days
	 * and a year as 360. For example, a difference of 5,400,000 ms is 1 hour and 30 minutes and
	 * shows only the one-hour string, while 45 days shows the one-month string.
	 */
	public static String getDisplayTime(Context mContext, String GMTTime, String serverGMT)
	{
		String strTime = "";
		Date date, currDate;
		try
		{
			date = format.parse(GMTTime);
		}
		catch (ParseException e1)
		{
			Utils.Logd("errortime ", "errortimegmt :" + GMTTime);
			e1.printStackTrace();
			return "";
		}
		try
		{
			currDate = format.parse(serverGMT);
		}
		catch (ParseException e1)
		{
			Utils.Logd("errortime ", "errortimeserver :" + serverGMT);
			e1.printStackTrace();
			return "";
		}

		// Negative when the comment is dated after the server time; every unit then comes out at
		// or below zero, so the seconds branch is taken and str_about_a_sec is shown.
		long diff = currDate.getTime() - date.getTime();
		long diffSeconds = 0, diffMinutes = 0, diffHours = 0, diffDays = 0, diffMonth = 0, diffYears = 0;

		StringBuffer timeDisplay = new StringBuffer();

		// a month counts as 30 days and a year as 12 such months
		diffSeconds = diff / 1000 % 60;
		diffMinutes = diff / (60 * 1000) % 60;
		diffHours = (diff / (60 * 60 * 1000)) % 24;
		// 24*60*60*1000 is 86,400,000, which still fits in an int.
		diffDays = (diff / (24 * 60 * 60 * 1000)) % 30;
		// The 30L and 12L literals make these products long; 30*24*60*60*1000 is 2,592,000,000,
		// which would overflow an int.
		diffMonth = (diff / (30L * 24 * 60 * 60 * 1000)) % 12;
		diffYears = (diff / (12L * 30 * 24 * 60 * 60 * 1000));

		// Only the year branch adds the str_over prefix, with a separate string for exactly one
		// year.
		if (diffYears > 0)
		{
			if (diffYears == 1)
			{
				timeDisplay.append(mContext.getResources().getString(R.string.str_over)
						+ mContext.getResources().getString(R.string.str_1_year));
			}
			else
			{
				timeDisplay.append(mContext.getResources().getString(R.string.str_over) + diffYears
						+ mContext.getResources().getString(R.string.str_years));
			}
		}
		else if (diffMonth > 0)
		{
			if (diffMonth == 1)
			{
				timeDisplay.append(mContext.getResources().getString(R.string.str_1_month));
			}
			else
			{
				timeDisplay.append(diffMonth + mContext.getResources().getString(R.string.str_months));
			}
		}
		else if (diffDays > 0)
		{
			if (diffDays == 1)
			{
				timeDisplay.append(mContext.getResources().getString(R.string.str_1_day));
			}
			else
			{
				timeDisplay.append(diffDays + mContext.getResources().getString(R.string.str_days));
			}
		}
		else if (diffHours > 0)
		{
			if (diffHours == 1)
			{
				timeDisplay.append(mContext.getResources().getString(R.string.str_1_hour));
			}
			else
			{
				timeDisplay.append(diffHours + mContext.getResources().getString(R.string.str_hours));
			}
		}
		else if (diffMinutes > 0)
		{
			if (diffMinutes == 1)
			{
				timeDisplay.append(mContext.getResources().getString(R.string.str_1_minute));
			}
			else
			{
				timeDisplay.append(diffMinutes + mContext.getResources().getString(R.string.str_minutes));
			}
		}
		else
		{
			// Zero and one second both fall into the str_about_a_sec case.
			if (diffSeconds <= 1)
			{
				timeDisplay.append(mContext.getResources().getString(R.string.str_about_a_sec));
			}
			else
			{
				timeDisplay.append(diffSeconds + mContext.getResources().getString(R.string.str_seconds));
			}
		}

		// The suffix is appended to whichever unit was chosen above.
		timeDisplay.append(mContext.getResources().getString(R.string.str_ago));
		strTime = timeDisplay.toString();

		return strTime;
	}

}
