/*
 * Shows a reservation's questions in a list, collects answers through QuestionDefinitionAdapter
 * and passes them to the host activity, which must be an AbstractWebserviceActivity. The questions
 * come from a serialized data wrapper in the fragment arguments and are sorted by order before the
 * adapter receives them. Photo answers go through camera and storage permission checks, then an
 * image chooser. The picked file is attached to the question held in lastUsedQuestionDefinition,
 * which is saved as an index into the sorted list so it survives recreation. Public methods handle
 * answer completion, photo requests, image viewing and image deletion.
 */
package com.zendavio.basebookingapp.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.QuestionDefinitionAdapter;
import com.zendavio.basebookingapp.fragments.QuestionImageDialogFragment;
import com.zendavio.basebookingapp.tools.QuestionActivityDataWrapper;
import com.zendavio.cocosoftrestapi.entities.QuestionDefinition;
import com.zendavio.cocosoftrestapi.enums.AllowedAnswerOption;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;
import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class QuestionFragment extends Fragment
{
	public static final int ANSWERS_SENT = 9090;
	/**
	 * Argument key under which newInstance stores the data wrapper and onCreateView reads it.
	 */
	public static final String EXTRA_DATA_WRAPPER = "dataWrapper";
	/**
	 * Saved-state key for the position of lastUsedQuestionDefinition in the sorted question list.
	 */
	private static final String STATE_LAST_USED_QUESTION_INDEX = "lastUsedQuestionIndex";

	/**
	 * Null until onQuestionsAnswered runs; while null, pressing send does nothing.
	 */
	private ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> answers;
	private QuestionDefinitionAdapter questionDefinitionAdapter;
	private ArrayList<QuestionDefinition> questionDefinitionArrayList;
	private QuestionActivityDataWrapper questionActivityDataWrapper;

	/**
	 * The question the next picked photo belongs to. It is set before permissions are asked or the
	 * chooser opens, because the image arrives later through onActivityResult.
	 */
	private QuestionDefinition lastUsedQuestionDefinition;

	/**
	 * Putting the wrapper in the arguments bundle means the framework hands it back when it
	 * recreates the fragment; the wrapper must be Serializable for putSerializable.
	 */
	public static QuestionFragment newInstance(QuestionActivityDataWrapper dataWrapper)
	{
		QuestionFragment questionFragment = new QuestionFragment();

		Bundle args = new Bundle();
		args.putSerializable(EXTRA_DATA_WRAPPER, dataWrapper);
		questionFragment.setArguments(args);

		return questionFragment;
	}

	/**
	 * The cast fails if the host is another activity type; getActivity returns null while the
	 * fragment is detached.
	 */
	public AbstractWebserviceActivity getParentActivity()
	{
		return (AbstractWebserviceActivity) getActivity();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_question, container, false);

		questionActivityDataWrapper = (QuestionActivityDataWrapper) getArguments().getSerializable(EXTRA_DATA_WRAPPER);

		questionDefinitionArrayList = questionActivityDataWrapper.getQuestionDefinitionArrayList();
		// Sorts the wrapper's list in place, ascending by order; for example orders 3, 1, 2 become
		// 1, 2, 3.
		Collections.sort(questionDefinitionArrayList, new Comparator<QuestionDefinition>()
		{
			@Override
			public int compare(QuestionDefinition lhs, QuestionDefinition rhs)
			{
				return lhs.getOrder() - rhs.getOrder();
			}
		});

		// Restoring after the sort matters because the saved index refers to positions in the
		// sorted list.
		if(savedInstanceState != null)
		{
			int lastUsedIndex = savedInstanceState.getInt(STATE_LAST_USED_QUESTION_INDEX, -1);
			// The default -1, or an index out of range, leaves lastUsedQuestionDefinition null.
			if(lastUsedIndex >= 0 && lastUsedIndex < questionDefinitionArrayList.size())
			{
				lastUsedQuestionDefinition = questionDefinitionArrayList.get(lastUsedIndex);
			}
		}

		//sort allowed answer digits descending
		for(QuestionDefinition questionDefinition : questionDefinitionArrayList)
		{
			if(questionDefinition.getAllowedAnswerOption() == AllowedAnswerOption.Digit)
			{
				// Sorted in place and descending: digits 1, 5, 3 become 5, 3, 1.
				Collections.sort(questionDefinition.getAllowedAnswerDigits(), new Comparator<Integer>()
				{
					@Override
					public int compare(Integer lhs, Integer rhs)
					{
						return rhs - lhs;
					}
				});
			}

		}

		// Image upload limit from the host's runtime configuration, passed to the adapter with the
		// reservation id.
		int uploadLimit = getParentActivity().getRuntimeConfiguration().getGeneralConfiguration().getImageUploadLimit();

		questionDefinitionAdapter = new QuestionDefinitionAdapter(this, questionActivityDataWrapper.getReservation().getId(), questionDefinitionArrayList, uploadLimit);

		ListView listView = (ListView) view.findViewById(R.id.questions_list_view);
		listView.setItemsCanFocus(true);
		listView.setAdapter(questionDefinitionAdapter);

		View sendButton = view.findViewById(R.id.questions_button_send);
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSendAnswersClicked(v);
			}
		});

		View closeButton = view.findViewById(R.id.questions_button_close);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onCloseClicked(v);
			}
		});

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(lastUsedQuestionDefinition != null && questionDefinitionArrayList != null)
		{
			// indexOf gives -1 if the question is no longer in the list, and restore then ignores
			// it.
			outState.putInt(STATE_LAST_USED_QUESTION_INDEX, questionDefinitionArrayList.indexOf(lastUsedQuestionDefinition));
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Removes temporary image files the picker left in public storage.
		EasyImage.clearPublicTemp(getParentActivity());
	}

	public void onQuestionsAnswered(ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> answeredQuestions)
	{
		// Replaces any earlier answer list and enables the send button; getView returns the view
		// created in onCreateView.
		this.answers = answeredQuestions;

		View view = getView();
		view.findViewById(R.id.questions_button_send).setEnabled(true);
	}

	public void onSendAnswersClicked(View view)
	{
		if(this.answers != null)
		{
			onReady(this.answers);
		}
	}

	private void onReady(ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> answeredQuestions)
	{
		// The host activity sends the answers.
		getParentActivity().onQuestionsAnswered(answeredQuestions);
	}

	public void onCloseClicked(View view)
	{
		getParentActivity().finish();
	}


	/**
	 * Each branch asks for one missing permission and, once it is granted, calls this method again
	 * to check the next. Example: with camera granted but storage missing, the next call asks for
	 * read access, then write access, and the last call opens the chooser. A refusal at any step
	 * shows an error with a settings action.
	 */
	public void onTakeAPhotoClicked(QuestionDefinition questionDefinition)
	{
		this.lastUsedQuestionDefinition = questionDefinition;
		// Nammu is initialised with the host activity before its permission checks and requests.
		Nammu.init(getParentActivity());
		if(!Nammu.hasPermission(getParentActivity(), Manifest.permission.CAMERA))
		{
			Nammu.askForPermission(getParentActivity(), Manifest.permission.CAMERA, new PermissionCallback()
			{
				@Override
				public void permissionGranted()
				{
					onTakeAPhotoClicked(lastUsedQuestionDefinition);
				}

				@Override
				public void permissionRefused()
				{
					getParentActivity().showError(R.string.warning_camera_permission_missing, R.string.general_settings, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							getParentActivity().openInstalledAppDetails();
						}
					});
				}
			});
		}
		else if(!Nammu.hasPermission(getParentActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))
		{
			Nammu.askForPermission(getParentActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionCallback()
			{
				@Override
				public void permissionGranted()
				{
					onTakeAPhotoClicked(lastUsedQuestionDefinition);
				}

				@Override
				public void permissionRefused()
				{
					getParentActivity().showError(R.string.warning_external_storage_permission_missing, R.string.general_settings, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							getParentActivity().openInstalledAppDetails();
						}
					});
				}
			});
		}
		else if(!Nammu.hasPermission(getParentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			Nammu.askForPermission(getParentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback()
			{
				@Override
				public void permissionGranted()
				{
					onTakeAPhotoClicked(lastUsedQuestionDefinition);
				}

				@Override
				public void permissionRefused()
				{
					getParentActivity().showError(R.string.warning_external_storage_permission_missing, R.string.general_settings, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							getParentActivity().openInstalledAppDetails();
						}
					});
				}
			});
		}
		else
		{
			// Opens the picker from this fragment, so the result returns to onActivityResult
			// below.
			EasyImage.openChooser(this, getString(R.string.promt_image_pick), true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Passes the result to Nammu so it can invoke the PermissionCallback given to
		// askForPermission.
		Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// EasyImage decodes the request and result codes and calls exactly the matching callback
		// below.
		EasyImage.handleActivityResult(requestCode, resultCode, data, getParentActivity(), new DefaultCallback()
		{
			@Override
			public void onImagePickerError(Exception e, EasyImage.ImageSource source)
			{
				e.printStackTrace();
				// The host may already be gone when the picker result is delivered, so the error
				// is shown only while it is attached.
				if(getParentActivity() != null)
				{
					getParentActivity().showError(R.string.error_unknown);
				}
			}

			@Override
			public void onImagePicked(File imageFile, EasyImage.ImageSource source)
			{
				onPhotoReturned(imageFile);
			}

			@Override
			public void onCanceled(EasyImage.ImageSource source)
			{
				super.onCanceled(source);
				// A cancelled camera capture can leave the file created for it, which is deleted;
				// a cancelled gallery pick has no file.
				if(source == EasyImage.ImageSource.CAMERA)
				{
					File photoFile = EasyImage.lastlyTakenButCanceledPhoto(getParentActivity());
					if(photoFile != null) photoFile.delete();
				}
			}
		});
	}

	private void onPhotoReturned(File photoFile)
	{
		// The file's URI string is attached to the question recorded before the picker opened.
		URI imageUri =  photoFile.toURI();
		questionDefinitionAdapter.addImage(lastUsedQuestionDefinition, imageUri.toString());
	}

	public boolean hasValidCloudinaryCredentials()
	{
		return getParentActivity().getRuntimeConfiguration().getGeneralConfiguration().hasValidCloudinaryCredentials();
	}

	public void onImageClicked(QuestionDefinition definition, String url)
	{
		// The dialog goes to the child fragment manager with the tag "image".
		QuestionImageDialogFragment dialog = QuestionImageDialogFragment.newInstance(definition, url);
		dialog.show(getChildFragmentManager(),"image");
	}

	public void onDeleteImageClicked(QuestionDefinition definition, String url)
	{
		questionDefinitionAdapter.removeImage(definition, url);
	}
}
