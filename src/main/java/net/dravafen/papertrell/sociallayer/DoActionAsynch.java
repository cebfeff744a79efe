/*
 * Runs a like, love or comment action through SocialLayer off the main thread, refreshes the
 * comment count, and then reports to a DoActionListener on the main thread. actionType (0 like, 1
 * love, 2 comment) picks both the work in doInBackground and the callback in onPostExecute. Like
 * and love toggle: an active user flag leads to a delete, otherwise the click is tracked and a
 * create is sent. Every action first has to pass MBlurbUtils.canDoAction.
 */
package net.dravafen.papertrell.sociallayer;

import android.content.Context;
import android.os.AsyncTask;

import net.dravafen.papertrell.baselibrary.PapyrusConst;

public class DoActionAsynch extends AsyncTask<String, Void, Boolean>
{
	private int actionType;
	/**
	 * Shared by all tasks and created by the first constructor call.
	 */
	private static SocialLayer socialLayer;
	private DoActionListener listener;
	private Context mContext;
	private String contextName;
	private String instanceId;
	private String commentId;
	private String instanceParentID;
	private boolean isEveryOne;

	public DoActionAsynch(Context context, String instanceId, int actionType,
			DoActionListener listener, String contextName, boolean isEveryone, String instanceParentId,
			String commentId)
	{
		this.instanceId = instanceId;
		mContext = context;
		this.actionType = actionType;
		this.contextName = contextName;
		this.listener = listener;
		this.isEveryOne = isEveryone;
		this.commentId = commentId;
		instanceParentID = instanceParentId;
		if (socialLayer == null)
		{
			socialLayer = new SocialLayer();
		}
	}

	@Override
	protected Boolean doInBackground(String... params)
	{
		boolean posted = true;
		switch (actionType)
		{
			case 0: // perform like
				onLikeComment();
				break;
			case 1: // perform love
				onLoveComment();
				break;
			case 2: // perform comment
				posted = onPostComment(params[0], params[1]);
				break;
			default:
				break;
		}
		MBlurbUtils.getAllCommentsCount(MBlurbUtils.getInstaceId(instanceId), MBConst.ACCESS_TOKEN,
				isEveryOne);

		return posted;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		switch (actionType)
		{
			case 0: // perform like
				listener.onLikePostExecute();
				break;
			case 1: // perform love
				listener.onLovePostExecute();
				break;
			case 2: // perform comment
				// result is false when onPostComment did not actually post.
				listener.onCommentPosted(result);
				break;
			default:
				break;
		}
	}

	/**
	 * Returns false without posting if the text is null or canDoAction refuses; a null context
	 * name is sent as an empty string.
	 */
	private boolean onPostComment(String commentText, String updatedContextName)
	{
		if (commentText != null
				&& MBlurbUtils.canDoAction(mContext, 2))
		{
			socialLayer.postComment(MBlurbUtils.getInstaceId(instanceId), commentText,
					MBConst.ACCESS_TOKEN, updatedContextName == null ? "" : updatedContextName,
					PapyrusConst.CURRENT_BOOK_ID, instanceParentID, commentId);
			return true;

		}
		return false;

	}

	private void onLikeComment()
	{
		if (MBlurbUtils.canDoAction(mContext, 0))
		{
			MBlurbUtils.getAllCommentsCount(MBlurbUtils.getInstaceId(instanceId), MBConst.ACCESS_TOKEN,
					isEveryOne);
			// The active flag chooses removal over creation; only creation records a tracking
			// event.
			if (MBConst.IS_LIKE_USER_ACTIVE)
			{
				socialLayer.deleteLike(MBlurbUtils.getInstaceId(instanceId), MBConst.ACCESS_TOKEN,
						instanceId, PapyrusConst.CURRENT_BOOK_ID);
			}
			else
			{
				MBlurbUtils.TrackEvent(MBFlurryParams.DD_LIKE_CLICKED, instanceId, mContext);
				socialLayer.createLike(MBlurbUtils.getInstaceId(instanceId), MBConst.ACCESS_TOKEN,
						contextName, PapyrusConst.CURRENT_BOOK_ID);
			}

		}
	}

	private void onLoveComment()
	{
		if (MBlurbUtils.canDoAction(mContext, 1))
		{
			MBlurbUtils.getAllCommentsCount(MBlurbUtils.getInstaceId(instanceId), MBConst.ACCESS_TOKEN,
					isEveryOne);

			// Same toggle as onLikeComment, driven by the love flag and tracking a love event
			// instead.
			if (MBConst.IS_LOVE_USER_ACTIVE)
			{
				socialLayer.deleteLove(MBlurbUtils.getInstaceId(instanceId), MBConst.ACCESS_TOKEN,
						instanceId, PapyrusConst.CURRENT_BOOK_ID);
			}
			else
			{
				MBlurbUtils.TrackEvent(MBFlurryParams.DD_LOVE_CLICKED, instanceId, mContext);
				socialLayer.createLove(MBlurbUtils.getInstaceId(instanceId), MBConst.ACCESS_TOKEN,
						contextName, PapyrusConst.CURRENT_BOOK_ID);
			}
		}
	}
}
