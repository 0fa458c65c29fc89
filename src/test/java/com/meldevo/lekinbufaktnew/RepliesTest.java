/*
 * Tests of the replies screen for one comment. open seeds a question comment "savol" by the author
 * and a reply "javob" by a second user. It passes the image and the parent comment as extras and
 * starts CommentRepliesActivity. Rows are read by adapter position once their holders are laid
 * out. One test, signed in, checks listing, sending and opening a replier's profile. The other
 * checks that sending while signed out goes to login, and that an empty reply shakes the input.
 */
package com.meldevo.lekinbufaktnew;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.meldevo.lekinbufaktnew.rest.models.Image;
import com.meldevo.lekinbufaktnew.rest.models.ImageComment;
import com.meldevo.lekinbufaktnew.rest.models.UserInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class RepliesTest extends AppTest {
    /**
     * Set by open and used afterwards to query the server for this image's replies.
     */
    private Image image;
    private ImageComment parent;

    private CommentRepliesActivity open() throws Exception {
        UserInfo author = addUser("fb:1", "Ali");
        UserInfo fan = addUser("fb:2", "Vali");
        image = addImage(author, "salom", true);
        // A null parent makes a top-level comment; the reply passes the parent's id.
        parent = comment(image, author, "savol", null);
        comment(image, fan, "javob", parent.getId());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentRepliesActivity.class)
                .putExtra("IMAGE", image).putExtra("IMAGE_COMMENT", parent);
        return start(CommentRepliesActivity.class, intent);
    }

    private static String row(RecyclerView list, int position) {
        // The holder is null for a position not yet laid out, and the cast chain then throws
        // NullPointerException. Callers wait for the row first.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(R.id.comment_text_view)).getText().toString();
    }

    @Test
    public void repliesListUnderTheirCommentSendAndOpenProfiles() throws Exception {
        CommentRepliesActivity activity = open();
        signIn(userApi.getUserInfo(1L).execute().body());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.comments_recycler_view);
        // Two rows: the parent comment first, then its single reply.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        assertEquals("savol", row(list, 0));
        assertEquals("javob", row(list, 1));
        // The title counts only the replies, not the parent comment.
        assertEquals("1 ta javob", activity.getTitle().toString());

        ((EditText) activity.findViewById(R.id.comment)).setText("rahmat");
        activity.findViewById(R.id.send_comment_button).performClick();
        // Waiting for the holder at position 1 as well keeps the click below from landing on a row
        // that is not laid out yet.
        waitFor(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(1) != null);
        // The server lists the parent's replies with "javob" first, so the new reply is at index
        // 1.
        assertEquals("rahmat", imageApi.getImageComments(image.getId(), parent.getId(), null).execute().body().get(1).getText());

        // Position 1 is the reply by Vali. Selecting it first makes the context action open that
        // reply author's profile.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        activity.onContextItemSelected(new RoboMenuItem(R.id.action_show_profile));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        UserInfo shown = (UserInfo) shadowOf(activity).getNextStartedActivity().getSerializableExtra("USER");
        assertEquals("Vali", shown.getName());
    }

    @Test
    public void emptyReplyShakesAndSignedOutOpensLogin() throws Exception {
        CommentRepliesActivity activity = open();
        // Signed out, the send button starts LoginActivity for a result instead of sending.
        activity.findViewById(R.id.send_comment_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        signIn(userApi.getUserInfo(1L).execute().body());
        activity.findViewById(R.id.send_comment_button).performClick();
        // Signed in but with empty text, nothing is sent and the input gets an animation.
        assertNotNull(activity.findViewById(R.id.comment).getAnimation());
    }
}
