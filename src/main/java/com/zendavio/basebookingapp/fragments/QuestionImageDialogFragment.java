/*
 * Displays one question's image in a title-less dialog with a delete icon. The question definition
 * and image URI travel in the arguments bundle set by newInstance and are read back in
 * onCreateView. Tapping the icon opens a yes/no confirmation, and yes dismisses the dialog and
 * reports the definition and URI to the parent fragment, which is cast to QuestionFragment.
 */
package com.zendavio.basebookingapp.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zendavio.androidtools.ViewTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.QuestionFragment;
import com.zendavio.basebookingapp.tools.GlideApp;
import com.zendavio.cocosoftrestapi.entities.QuestionDefinition;

public class QuestionImageDialogFragment extends DialogFragment {

    private QuestionDefinition qd;
    private String uri;

    /**
     * The values go into the arguments bundle rather than fields, so they are available again
     * whenever the fragment is recreated.
     */
    public static QuestionImageDialogFragment newInstance(final QuestionDefinition questionDefinition, final String uri) {
        QuestionImageDialogFragment questionImageDialogFragment = new QuestionImageDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("qd", questionDefinition);
        args.putString("uri", uri);
        questionImageDialogFragment.setArguments(args);

        return questionImageDialogFragment;
    }

    private QuestionFragment getParentQuestionFragment() {
        return (QuestionFragment) getParentFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        qd = (QuestionDefinition) getArguments().getSerializable("qd");
        uri = getArguments().getString("uri");

        // The title feature has to be requested before the dialog's content is set, so it is done
        // here before the layout is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View return_view = inflater.inflate(R.layout.fragment_question_image_dialog, container, false);

        ImageView iv = (ImageView) return_view.findViewById(R.id.fragment_question_image_dialog_imageView_image);

        // Glide loads the URI asynchronously, shows the placeholder meanwhile and skips the
        // fade-in.
        GlideApp.with(this)
                .load(uri)
                .placeholder(R.drawable.ic_item_dummy)
                .dontAnimate()
                .into(iv);

        ImageView ivD = (ImageView) return_view.findViewById(R.id.fragment_question_image_dialog_imageView_delete);
        // Tints the delete icon with the accent colour from the parent fragment's resources.
        ViewTools.paintImageInView(ivD, getParentQuestionFragment().getResources().getColor(R.color.accent));

        ivD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onDeleteClicked();
            }
        });

        return return_view;
    }

    /**
     * Relies on qd and uri having been read in onCreateView; the dialog is dismissed before the
     * parent is notified.
     */
    public void delete() {
        dismiss();
        // Inform containing fragment to remove photo from host fragments items
        getParentQuestionFragment().onDeleteImageClicked(qd, uri);
    }

    private void onDeleteClicked() {
        // The confirmation takes its theme from the parent activity's dialog style.
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentQuestionFragment().getParentActivity(), getParentQuestionFragment().getParentActivity().getDialogStyle());
        builder.setTitle(getString(R.string.question_image_delete_question));
        builder.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                delete();
            }
        });
        builder.setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

}
