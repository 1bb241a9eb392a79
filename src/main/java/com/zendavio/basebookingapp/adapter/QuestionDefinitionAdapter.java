/*
 * Binds a list of booking questions to rows that are either a yes/no radio pair or a star rating,
 * and keeps the user's answers in a map keyed by question. Each user choice goes through
 * processAnswer, which may open a hotline or confirmation dialog and then stores or updates a
 * QuestionAnswerTemp. Once every question has an entry, processAnswer reports the full answer list
 * to the hosting QuestionFragment, and it then refreshes the list. Refreshing re-runs getView,
 * which shows the photo and comment section only when the stored answer meets the question's photo
 * condition. The fragment feeds photos back through addImage and removeImage, and
 * QuestionAnswerTemp can be written to and read from a Parcel.
 */
package com.zendavio.basebookingapp.adapter;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.zendavio.androidtools.GeneralTools;
import com.zendavio.androidtools.ViewTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.QuestionFragment;
import com.zendavio.basebookingapp.tools.GlideApp;
import com.zendavio.cocosoftrestapi.entities.QuestionAnswer;
import com.zendavio.cocosoftrestapi.entities.QuestionDefinition;
import com.zendavio.cocosoftrestapi.enums.AllowedAnswerOption;
import com.zendavio.cocosoftrestapi.enums.AnswerCondition;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows are inflated fresh on every getView call, so all per-question state lives in the answers
 * map and not in the views.
 */
public class QuestionDefinitionAdapter extends BaseAdapter {

    /**
     * Fixed height of each photo thumbnail, converted to pixels for the current screen density in
     * getView; the width follows the image because view bounds are adjusted.
     */
    public static final int IMAGE_HEIGHT_IN_DP = 80;

    /**
     * Hosting fragment; it supplies the activity for inflation and dialogs and receives the photo,
     * image-click and all-answered callbacks.
     */
    private QuestionFragment context;

    private ArrayList<QuestionDefinition> questions;

    /**
     * Holds an entry only for questions the user has answered; a missing entry is how getView and
     * areAllQuestionsAnswered recognise an unanswered question.
     */
    private HashMap<QuestionDefinition, QuestionAnswerTemp> answers;

    /**
     * Copied into every QuestionAnswerTemp created in generateQuestionAnswer.
     */
    private int reservationId;

    private int imageUploadLimit;

    /**
     * Constructor
     * @param context
     * @param reservationId
     * @param questions
     * @param imageUploadLimit - maximum count of allowed images per question, 0 or less means unlimited
     */
    public QuestionDefinitionAdapter(QuestionFragment context, int reservationId, ArrayList<QuestionDefinition> questions, int imageUploadLimit) {
        this.context = context;
        this.reservationId = reservationId;
        this.questions = questions;
        this.imageUploadLimit = imageUploadLimit;

        // Starts empty, so no photo section shows and no completion callback fires until the user
        // answers.
        this.answers = new HashMap<>();
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public QuestionDefinition getItem(int i) {
        return questions.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the question's own number as the row id, the same value stored as questionNo in its
        // answer.
        return questions.get(i).getNumber();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final QuestionDefinition question = getItem(position);
        // Null for a question the user has not answered yet; question and answer are final so the
        // listeners below can capture them.
        final QuestionAnswerTemp answer = answers.get(question);

        View view;

        // Any option other than YesNo is treated as a rating question.
        if (question.getAllowedAnswerOption() == AllowedAnswerOption.YesNo) {
            // Yes/No-Question (answer digit 10 = yes, 12 = no)
            view = LayoutInflater.from(context.getActivity()).inflate(R.layout.list_item_question_yes_no, parent, false);

            RadioButton buttonYes = (RadioButton) view.findViewById(R.id.question_button_yes);
            RadioButton buttonNo = (RadioButton) view.findViewById(R.id.question_button_no);

            // Checked state is restored before the listeners are attached, so rebuilding a row
            // from a stored answer does not call processAnswer again.
            buttonYes.setOnCheckedChangeListener(null);
            buttonNo.setOnCheckedChangeListener(null);

            // An unanswered question leaves both buttons unchecked.
            if (answer != null) {
                if (answer.getAnswer() == QuestionAnswer.ANSWER_YES) {
                    buttonYes.setChecked(true);
                } else if (answer.getAnswer() == QuestionAnswer.ANSWER_NO) {
                    buttonNo.setChecked(true);
                }
            }

            buttonYes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Only a button becoming checked counts; unchecked events are ignored, and a
                    // rating of 0 is stored because yes/no answers carry none.
                    if (isChecked)
                        processAnswer(question, QuestionAnswer.ANSWER_YES, 0f);
                }
            });
            buttonNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked)
                        processAnswer(question, QuestionAnswer.ANSWER_NO, 0f);
                }
            });
        } else {
            // Rating-Question
            view = LayoutInflater.from(context.getActivity()).inflate(R.layout.list_item_question_rating, parent, false);

            final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.question_ratingBar_digit);
            // One star per allowed answer digit, so with five digits the bar runs from 0 to 5 and
            // star n maps to the nth digit.
            ratingBar.setMax(question.getAllowedAnswerDigits().size());
            ratingBar.setNumStars(question.getAllowedAnswerDigits().size());
            if (answer != null) {
                // Restores the stored star value rather than deriving it from the digit.
                ratingBar.setRating(answer.getRating());
            }
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float v, boolean fromUser) {
                    // Programmatic changes, such as the restore above and the clamp below, are
                    // skipped.
                    if (fromUser) {
                        // A rating below one would give index -1, so it is raised to one star;
                        // dragging to zero on a five-digit question selects the first digit.
                        if (v < 1) {
                            ratingBar.setRating(1f);
                            v = 1f;
                        }

                        // The cast truncates, so 3 or 3.5 stars both pick index 2, the third
                        // allowed digit, while the raw star value is kept as the rating.
                        processAnswer(question, question.getAllowedAnswerDigits().get((int) v - 1), v);
                    }
                }
            });
        }

        // Encapsulated code for taking a photo
        final LinearLayout layout = (LinearLayout) view.findViewById(R.id.question_layout_image_gallery_layout);
        // The gallery is cleared and then refilled from the stored URIs on every bind.
        layout.removeAllViews();

        View takePhotosLayout = view.findViewById(R.id.question_layout_take_photos);
        // Hidden by default; it becomes visible only for an answered question whose answer digit
        // meets the question's photo condition.
        takePhotosLayout.setVisibility(View.GONE);

        if (answer != null && isAnswerConditionFulfilled(question.getShowTakePhotosAnswerCondition(), question.getAnswerDigitsShowingTakePhotos(), answer.getAnswer())) {

            takePhotosLayout.setVisibility(View.VISIBLE);

            if (answer.getImageUris() != null) {
                for (final String uri : answer.getImageUris()) {
                    // Each thumbnail is built in code, with the borderless button style wrapped
                    // around the activity.
                    ImageView imageView = new ImageView(new ContextThemeWrapper(context.getActivity(), R.style.Widget_AppCompat_Button_Borderless_ReservationDetail), null, 0);
                    imageView.setAdjustViewBounds(true);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) GeneralTools.convertDpToPixel(IMAGE_HEIGHT_IN_DP, context.getParentActivity()));
                    imageView.setLayoutParams(params);

                    // Glide loads the stored URI into the thumbnail, with the request tied to the
                    // fragment.
                    GlideApp.with(context).load(uri).dontAnimate().into(imageView);

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Hands back the question together with the URI captured for this
                            // thumbnail.
                            context.onImageClicked(question, uri);
                        }
                    });

                    layout.addView(imageView);
                }
            }

            ImageView takeAPhotoImage = (ImageView) view.findViewById(R.id.question_layout_image_view_take_a_photo);

            // Without valid Cloudinary credentials only the capture button is hidden; existing
            // thumbnails and the comment field still show.
            if (context.hasValidCloudinaryCredentials()) {
                takeAPhotoImage.setVisibility(View.VISIBLE);

                ViewTools.paintImageInView(takeAPhotoImage, context.getResources().getColor(R.color.questions_take_picture_button));
                takeAPhotoImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.onTakeAPhotoClicked(question);
                    }
                });

                // With a limit of 3 and three stored images the button is disabled and dimmed to
                // alpha 100 of 255; below the limit it is re-enabled at full opacity. A limit of
                // zero or less skips this check.
                if (imageUploadLimit > 0) {

                    if (answer.getImageUris().size() >= imageUploadLimit) {
                        takeAPhotoImage.setEnabled(false);
                        takeAPhotoImage.setImageAlpha(100);
                    } else {
                        takeAPhotoImage.setEnabled(true);
                        takeAPhotoImage.setImageAlpha(255);
                    }
                }
            } else {
                takeAPhotoImage.setVisibility(View.GONE);
            }

            EditText commentEditText = (EditText) view.findViewById(R.id.question_layout_edit_text_comment);

            // Falls back to the app's default hint when the question defines none.
            if (question.getCommentHint() != null) {
                commentEditText.setHint(question.getCommentHint());
            } else {
                commentEditText.setHint(context.getString(R.string.question_default_comment_hint));
            }

            // The watcher writes straight into the stored answer object, so typed comments survive
            // the row being rebuilt and show up in the list already handed to the fragment, which
            // holds the same objects.
            commentEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    answer.comment = editable.toString();
                }
            });
            // setText runs after the watcher is attached, so it also writes this value back into
            // the answer; a null comment becomes an empty string.
            if (answer.getComment() != null) {
                commentEditText.setText(answer.getComment());
            } else {
                commentEditText.setText("");
            }
        }

        // End of Take Picture code

        TextView textQuestion = (TextView) view.findViewById(R.id.question_textView_question);
        textQuestion.setText(question.getQuestionText());

        return view;
    }

    /**
     * Helper method to check whether the passed AnswerCondition is fulfilled by checking the passed answerDigits
     * Condition is true, when the condition is WhenAnswerIsYes AND YES is selected (digit-selection is 10) or
     * when the condition is WhenAnswerIsNo AND NO is selected (digit-selection is 12) or
     * when the condition is WhenAnswerIsDigitInAssociatedDigitList AND the given digit is in the associated answerDigits-List
     * @param answerCondition
     * @param associatedAnswerDigits
     * @param answerDigit
     * @return
     */
    public static boolean isAnswerConditionFulfilled(AnswerCondition answerCondition, ArrayList<Integer> associatedAnswerDigits, int answerDigit) {
        // A question with no condition set never triggers the related dialog or photo section.
        if (answerCondition == null)
            return false;

        // The yes/no checks depend only on the digit, so the digit list may be null for them; with
        // condition WhenAnswerIsDigitInAssociatedDigitList and digits [1, 2], answer 2 gives true
        // and answer 3 gives false.
        if ((answerDigit == QuestionAnswer.ANSWER_YES && answerCondition.equals(AnswerCondition.WhenAnswerIsYes)) ||
                (answerDigit == QuestionAnswer.ANSWER_NO && answerCondition.equals(AnswerCondition.WhenAnswerIsNo)) ||
                (associatedAnswerDigits != null && associatedAnswerDigits.contains(answerDigit) && answerCondition
                        .equals(AnswerCondition.WhenAnswerIsDigitInAssociatedDigitList))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Drops the URI from the question's answer, then tries to delete the file behind it and logs
     * whether that worked.
     */
    public void removeImage(QuestionDefinition question, final String uri) {
        final QuestionAnswerTemp answer = answers.get(question);

        if (answer != null) {
            answer.removeImageUri(uri);

            // Parsing and deleting can throw, for example when the URI has no path; such failures
            // are only printed, and the URI stays removed from the answer.
            try {
                Uri imageUri = Uri.parse(uri);
                File file = new File(imageUri.getPath());

                boolean deleteSuccessful = file.delete();

                if (deleteSuccessful) {
                    context.getParentActivity().log("File " + uri + " deleted!");
                } else {
                    context.getParentActivity().log("File " + uri + " NOT deleted!");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The list is refreshed even when the question had no answer.
        notifyDataSetChanged();
    }

    /**
     * Method to process a users answer to a question
     * @param question
     * @param answer
     */
    private void processAnswer(QuestionDefinition question, int answer, float rating) {
        context.getParentActivity().log("processAnswer(" + answer + ")");

        // Check if CallcenterCondition is fulfilled and open Callcenter Question
        if (isAnswerConditionFulfilled(question.getHotlineCallCondition(), question.getAnswerDigitsRecommendingHotlineCall(), answer)) {
            openCallcenterQuestionFragment(answer);
        }

        // Check if ShowConfirmationTextCondition is fulfilled and open Confirmation-Text Dialog
        if (isAnswerConditionFulfilled(question.getShowConfirmationTextAnswerCondition(), question.getAnswerDigitsShowingConfirmationText(), answer)) {
            openConfirmationTextFragment(question.getConfirmationText(), answer);
        }

        // Passing the current entry lets an existing answer be updated in place, keeping its
        // comment and images.
        QuestionAnswerTemp questionAnswer = generateQuestionAnswer(question, answer, rating, answers.get(question));

        answers.put(question, questionAnswer);

        // If user just answered the last question, notify the context
        if (areAllQuestionsAnswered()) {
            // Fires on every answer once each question has an entry, so changing an answer
            // afterwards reports the full list again.
            context.onQuestionsAnswered(getAnswersIfAllAnswered());
        }

        // Rebuilds the rows so the photo section follows the new answer.
        notifyDataSetChanged();
    }

    private void openConfirmationTextFragment(String confirmationText, int answer) {
        // Uses the parent activity's dialog style; the single OK button only closes the dialog.
        new AlertDialog.Builder(context.getParentActivity(), context.getParentActivity().getDialogStyle())
                .setMessage(confirmationText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // nothing to do here, its only goal is to close the dialog
                    }
                })
                .show();
    }

    private void openCallcenterQuestionFragment(int answer) {
        // Yes hands over to the parent activity's callcenter action; No just closes the dialog.
        new AlertDialog.Builder(context.getParentActivity(), context.getParentActivity().getDialogStyle())
                .setMessage(R.string.question_call_callcenter)
                .setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        context.getParentActivity().onCallcenterButtonClicked();
                    }
                })
                .setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .show();
    }

    /**
     * Method to generate a new QuestionAnswer object from given params or update the existing one
     * @param question
     * @param answerId
     * @param questionAnswer
     * @return generated QuestionAnswer
     */
    private QuestionAnswerTemp generateQuestionAnswer(QuestionDefinition question, int answerId, float rating, QuestionAnswerTemp questionAnswer) {
        // Only answer and rating are overwritten; the question number, reservation id, comment and
        // images of an existing answer are kept.
        if (questionAnswer != null) {
            questionAnswer.answer = answerId;
            questionAnswer.rating = rating;
        } else {
            questionAnswer = new QuestionAnswerTemp(question.getNumber(), answerId, reservationId, rating);
        }

        return questionAnswer;
    }

    public boolean areAllQuestionsAnswered() {
        // Returns true for an empty question list.
        for (QuestionDefinition question : questions) {
            if (answers.get(question) == null)
                return false;
        }

        return true;
    }

    private ArrayList<QuestionAnswerTemp> getAnswersIfAllAnswered() {
        // Copies the map's values into a new list whose order follows the map, not the question
        // list; returns null while any question is unanswered.
        return (areAllQuestionsAnswered()) ? new ArrayList<QuestionAnswerTemp>(answers.values()) : null;
    }

    /**
     * Method to add new image URI to current active question
     * @param question
     * @param uri
     */
    public void addImage(QuestionDefinition question, String uri) {
        // Images can only be attached to a question that already has an answer; otherwise the URI
        // is ignored and the list is not refreshed.
        QuestionAnswerTemp answer = answers.get(question);

        if (answer != null) {
            answer.addImageUri(uri);
            notifyDataSetChanged();
        }

    }

    //region Embedded Classes

    public static class QuestionAnswerTemp implements Parcelable {

        /**
         * Identity of the answer: equals and hashCode use only this number.
         */
        private int questionNo;

        private int answer;

        private int reservationId;

        /**
         * Starts empty in the main constructor and is updated live by the comment field's watcher.
         */
        private String comment;

        /**
         * Local image URIs shown as thumbnails; the main constructor creates an empty list.
         */
        private ArrayList<String> imageUris;

        /**
         * Stays null until addImageUrl is first called, so getImageUrls may return null.
         */
        private ArrayList<String> imageUrls;

        /**
         * Star value for rating questions and 0 for yes/no answers.
         */
        private float rating;

        public QuestionAnswerTemp(int questionNo, int answer, int reservationId, float rating) {
            this.questionNo = questionNo;
            this.answer = answer;
            this.reservationId = reservationId;
            this.rating = rating;

            this.comment = "";
            imageUris = new ArrayList<>();
        }

        public void addImageUrl(String imageUrl) {
            if (imageUrls == null) {
                imageUrls = new ArrayList<>();
            }
            imageUrls.add(imageUrl);
        }

        public ArrayList<String> getImageUrls() {
            return imageUrls;
        }

        public int getQuestionNo() {
            return questionNo;
        }

        public int getAnswer() {
            return answer;
        }

        public float getRating() {
            return rating;
        }

        public int getReservationId() {
            return reservationId;
        }

        public String getComment() {
            return comment;
        }

        public ArrayList<String> getImageUris() {
            return imageUris;
        }

        public boolean addImageUri(String uri) {
            // Recreates the list when a parcel restored it as null.
            if (imageUris == null) {
                imageUris = new ArrayList<String>();
            }

            return imageUris.add(uri);
        }

        public boolean removeImageUri(String uri) {
            // Removes the first equal URI and reports whether one was found.
            return (imageUris == null) ? false : imageUris.remove(uri);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            QuestionAnswerTemp that = (QuestionAnswerTemp) o;

            // Two answers with the same question number are equal whatever their digit, comment or
            // images.
            return questionNo == that.questionNo;

        }

        @Override
        public int hashCode() {
            return questionNo;
        }

        @Override
        public String toString() {
            // The rating is not part of this text.
            final StringBuffer sb = new StringBuffer("");
            sb.append("questionNo=").append(questionNo);
            sb.append("\nanswer=").append(answer);
            sb.append("\nreservationId=").append(reservationId);
            sb.append("\ncomment='").append(comment).append('\'');
            sb.append("\nimageUris=").append(imageUris);
            sb.append("\nimageUrls=").append(imageUrls);
            return sb.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order here must match the reading order in the Parcel constructor below; a
            // null list is written so that it reads back as null.
            dest.writeInt(this.questionNo);
            dest.writeInt(this.answer);
            dest.writeInt(this.reservationId);
            dest.writeString(this.comment);
            dest.writeStringList(this.imageUris);
            dest.writeStringList(this.imageUrls);
            dest.writeFloat(this.rating);
        }

        protected QuestionAnswerTemp(Parcel in) {
            this.questionNo = in.readInt();
            this.answer = in.readInt();
            this.reservationId = in.readInt();
            this.comment = in.readString();
            // createStringArrayList returns null for a list written as null, so imageUris can be
            // null after restoring.
            this.imageUris = in.createStringArrayList();
            this.imageUrls = in.createStringArrayList();
            this.rating = in.readFloat();
        }

        /**
         * Required by Parcelable; rebuilds answers through the protected Parcel constructor.
         */
        public static final Parcelable.Creator<QuestionAnswerTemp> CREATOR = new Parcelable.Creator<QuestionAnswerTemp>() {
            @Override
            public QuestionAnswerTemp createFromParcel(Parcel source) {
                return new QuestionAnswerTemp(source);
            }

            @Override
            public QuestionAnswerTemp[] newArray(int size) {
                return new QuestionAnswerTemp[size];
            }
        };
    }

    //endregion
}
