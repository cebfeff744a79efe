/*
 * Plain holder with public fields for one comment row's avatar, text views and reply arrow; the
 * constructor stores each view exactly as given, in field order.
 */
package net.dravafen.papertrell.sociallayer;

import android.widget.ImageView;

import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.customviews.RoundedImageView;

/**
 * Views of one comment row, kept as the row's tag so a recycled row is bound without lookups.
 */
public class CommentsItemHolder {

    public RoundedImageView ivAvatar;
    public PTextView tvDisplayName;
    public PTextView tvComment;
    public PTextView tvTimePosted;
    public PTextView tvCommentedOn;
    public PTextView tvReply;
    public PTextView tvAuthor;
    public ImageView ivArrowReply;

    /**
     * Arguments are positional and six of them share the PTextView type, so swapping two compiles
     * without error but binds text to the wrong view.
     */
    public CommentsItemHolder(RoundedImageView ivAvatar, PTextView tvDisplayName, PTextView tvComment,
                              PTextView tvTimePosted, PTextView tvCommentedOn, PTextView tvReply,
                              PTextView tvAuthor, ImageView ivArrowReply) {
        this.ivAvatar = ivAvatar;
        this.tvDisplayName = tvDisplayName;
        this.tvComment = tvComment;
        this.tvTimePosted = tvTimePosted;
        this.tvCommentedOn = tvCommentedOn;
        this.tvReply = tvReply;
        this.tvAuthor = tvAuthor;
        this.ivArrowReply = ivArrowReply;
    }
}
