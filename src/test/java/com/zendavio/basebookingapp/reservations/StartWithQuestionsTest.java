/*
 * Runs one reservation start through the question screen from end to end. A second client books
 * through StubApi, and the app logs in and lands on that reservation's details. Starting the
 * reservation opens SendVCSForReservationActivity with two questions. The test answers no to the
 * first question, supplies a photo by writing a JPEG to the output URI the app chose for the
 * camera, adds a comment, rates the second question, sends, and taps the key. It then checks the
 * activity result, the reservation's usage state on the server, and the answers and upload that
 * the stub server recorded.
 */
package com.zendavio.basebookingapp.reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.basebookingapp.activities.SendVCSForReservationActivity;
import com.zendavio.testsupport.Stubs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StartWithQuestionsTest extends ReservationTestBase {

    @Test
    public void answersWithAPhotoAreSentBeforeTheCarOpens() throws IOException {
        StubApi api = new StubApi("anna", "anna123");
        // starts in five minutes: the car can be opened already, so the app opens its details
        int id = api.book(101, 1, 5, 120);
        // Camera and storage permissions are granted on the Robolectric application before login,
        // so they are already in place when the photo area is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = login("anna", "anna123");
        ReservationDetailActivity detail = next(main, ReservationDetailActivity.class);
        waitUntil(() -> detail.findViewById(R.id.reservation_detail_button_start).isEnabled());

        detail.findViewById(R.id.reservation_detail_button_start).performClick();
        SendVCSForReservationActivity vcs = next(detail, SendVCSForReservationActivity.class);
        // The question list view exists only once the questions have been loaded, so the test
        // polls for it before reading it.
        waitUntil(() -> vcs.findViewById(R.id.questions_list_view) != null);
        ListView questions = vcs.findViewById(R.id.questions_list_view);
        assertEquals(2, questions.getAdapter().getCount());

        // "Is the vehicle clean inside?" no: photos and a comment are asked for
        ((RadioButton) row(questions, 0).findViewById(R.id.question_button_no)).setChecked(true);
        // The row is built again after checking no, and row() makes a fresh view from the adapter.
        // The photo layout can only be visible if the answer was stored in the adapter's data.
        View cleanRow = row(questions, 0);
        assertEquals(View.VISIBLE, cleanRow.findViewById(R.id.question_layout_take_photos).getVisibility());
        cleanRow.findViewById(R.id.question_layout_image_view_take_a_photo).performClick();
        // Tapping the photo area starts a chooser for a result. Its first initial intent is the
        // camera intent, whose EXTRA_OUTPUT names the file the test fills below with a 40 by 30
        // JPEG at quality 80.
        ShadowActivity.IntentForResult chooser = shadowOf(vcs).getNextStartedActivityForResult();
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(photo.getPath()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // The result comes back for the chooser intent with no data intent, so the photo reaches
        // the app only through the output file it named.
        shadowOf(vcs).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        ((android.widget.EditText) row(questions, 0).findViewById(R.id.question_layout_edit_text_comment)).setText("Crumbs on the seats");

        // condition: one star of the descending digits 5..1 is the best mark, 5
        RatingBar rating = row(questions, 1).findViewById(R.id.question_ratingBar_digit);
        // Calls the listener directly with fromUser true, as a user's touch would report it.
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 1f, true);

        // the question screen goes away and the app runs on before the key is tapped
        vcs.findViewById(R.id.questions_button_send).performClick();
        // Polls until the question list has left the layout, so the key is tapped in the screen
        // state that follows sending.
        waitUntil(() -> vcs.findViewById(R.id.questions_list_view) == null);
        vcs.findViewById(R.id.start_end_imageView_key).performClick();

        // The key tap ends the activity asynchronously, and the result code is read only once
        // isFinishing is true.
        waitUntil(vcs::isFinishing);
        assertEquals(SendVCSForReservationActivity.VCS_SENT, shadowOf(vcs).getResultCode());
        // Reads the reservation back from the server through StubApi, so the start has to be
        // recorded there and not only in the app.
        assertEquals("CurrentlyInUse", api.reservation(id).get("usageState").getAsString());
        // one answer per question; the photo went to the upload server first
        String answers = Stubs.ensureStarted().data().questionAnswers.toString();
        assertEquals(2, Stubs.ensureStarted().data().questionAnswers.size());
        assertTrue(answers.contains("Crumbs on the seats"));
        assertEquals(1, Stubs.ensureStarted().data().uploads.size());
        // The answers must contain /upload/files/ followed by the key the stub server stored the
        // upload under. With exactly one upload, the first key is that upload's key.
        assertTrue(answers.contains("/upload/files/" + Stubs.ensureStarted().data().uploads.keySet().iterator().next()));
    }

    /**
     * Builds a row with no recycled view, so it reflects the adapter's current data rather than
     * whatever views the ListView holds.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}
