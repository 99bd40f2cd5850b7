/*
 * Feeds a list that shows one assigned task. Row 0 is a header describing the task. It is followed
 * either by one row per entry from the cursor or, when the cursor is empty, by a help row of
 * capture buttons. getCount, getItem, getItemViewType and getView all use the same offset of one,
 * so list position p maps to cursor row p-1. The header and help views are built once and cached
 * in fields, so every later request for those rows returns the same instance. The header's
 * email-link button shows a progress bar that notifyEmailComplete later hides.
 */
package com.calvetec.fieldnotesv3.db;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.RotateAnimation;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.bugsnag.android.Bugsnag;
import com.calvetec.fieldnotesv3.R;
import com.calvetec.fieldnotesv3.interfaces.MediaButtonPressHandler;
import com.calvetec.fieldnotesv3.services.RequestEmailLinkService;
import com.calvetec.fieldnotesv3.ui.login.HowToLoginActivity;
import com.calvetec.fieldnotesv3.ui.messaging.MessagingActivity;
import com.calvetec.fieldnotesv3.uploads.UploadsHelper;
import com.calvetec.fieldnotesv3.util.ColorHelper;
import com.calvetec.fieldnotesv3.util.TileHelper;
import com.calvetec.fieldnotesv3.widgets.ExpandablePanel;
import com.calvetec.fieldnotesv3.widgets.IconTextView;
import com.calvetec.fieldnotesv3.widgets.RoundedTextButton;

public class AssignedTaskEntryAdapter extends CursorAdapter {
	private static final String TAG = "AssignedTaskEntryAdapt";
	private static final int EXPAND_ICON_SPIN_ANIMATION_TIME_MS = 300;

	/**
	 * View type ids must stay in the range 0 to getViewTypeCount()-1, because the list uses them
	 * to index its recycling pools.
	 */
	private static final int VIEW_TYPE_TASK_DESCRIPTION = 0;
	private static final int VIEW_TYPE_ICON_HELPER = 1;
	private static final int VIEW_TYPE_NORMAL = 2;
    private UploadsHelper uploadsHelper;
	Activity activity;
	private AssignedTask assignedTask;
	private EntryDbAdapter entryDbAdapter;
	private String megaBytesString;
	private int signatureColor;
	private LayoutInflater mLayoutInflater;
	private MediaButtonPressHandler mediaButtonPressHandler;
	/**
	 * Cached single instances of the header row and the help row, built lazily by getView and
	 * never rebuilt while this adapter lives.
	 */
	private View descriptionView;
	private View iconHelperView;
    private Project project;
	private int borderStrokeWidth;
	private int greyBorderColor;

	/**
	 * Assigned only when the header is constructed, so it stays null until row 0 has been
	 * requested.
	 */
	private ProgressBar emailProgress;

	public AssignedTaskEntryAdapter(Activity ctx, Cursor c, AssignedTask assignedTask, Project project, int signatureColor, MediaButtonPressHandler mediaButtonPressHandler) {

		super(ctx, c, 0);

		this.activity = ctx;

        uploadsHelper = new UploadsHelper();

		this.assignedTask = assignedTask;
		this.project = project;

		entryDbAdapter = new EntryDbAdapter();

		this.mediaButtonPressHandler = mediaButtonPressHandler;

		mLayoutInflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		borderStrokeWidth = activity.getResources().getDimensionPixelSize(R.dimen.rounded_border_stroke_width);
		greyBorderColor = ContextCompat.getColor(activity, R.color.grey_rounded_border);

		this.signatureColor = signatureColor;

		megaBytesString = ctx.getString(R.string.megabytes);
	}

	@Override
	public int getCount() {
		// if there are no entries, an extra row with an icon explaining what can be done
		// is shown, unless the task is already completed or expired

		int entryCount = this.getCursor().getCount();
		// Example: no entries on an open task gives 2 (header plus help row); no entries on a
		// completed or expired task gives 1 (header only); five entries give 6.
		if(entryCount == 0){
			if(assignedTask.hasBeenCompleted() || assignedTask.hasExpired()) {
				return 1;
			}
			return 2;
		}

		// need to include the assigned task description at the start of the list
		return this.getCursor().getCount() + 1;
	}

	@Override
	public Object getItem(int position) {
        //null for 0th position
        if (position == 0) {
            // Position 0 is the header, which has no Entry behind it.
            return null;
        }

		if(getCursor().getCount() > 0) {

			// List position 3 reads cursor row 2. With an empty cursor the help row also falls
			// through to null.
			getCursor().moveToPosition(position - 1);
			return new Entry(getCursor());
		}
		return null;
	}

	@Override
	public int getViewTypeCount() {
		// There are three view types:
		//  1) displaying the task description at the start of the list
		//  2) displaying an icon and divider lines with help on how to create entries
		//  3) all other entries showing uploads progress
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 is always the header, whatever the cursor holds.
		if(position == 0){
			// return the first view type so it's knows we'll be working with the first View
			return VIEW_TYPE_TASK_DESCRIPTION;
		}
		// With no entries, every position after the header is treated as the help row; getCount
		// allows at most one such row.
		if(getCursor().getCount() == 0){
			// return the second view type so it's knows we'll be working with the second View
			return VIEW_TYPE_ICON_HELPER;
		}
		// return the third view type so it's knows we'll be working with the third View
		return VIEW_TYPE_NORMAL;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The header and help rows ignore convertView and return their cached instances, while
		// entry rows go through the normal inflate-or-recycle path.
		switch (getItemViewType(position)){
			case VIEW_TYPE_TASK_DESCRIPTION:
				if(descriptionView == null){
					descriptionView = constructDescriptionView();
				}
				return descriptionView;
			case VIEW_TYPE_ICON_HELPER:
				if(iconHelperView == null){
					iconHelperView = constructIconHelperView();
				}
				return iconHelperView;
			case VIEW_TYPE_NORMAL:
				{
					// A recycled entry row already carries its ViewHolder in its tag, so views are
					// looked up only on first inflation.
					if (convertView == null) {
						convertView = mLayoutInflater.inflate(
								R.layout.assigned_task_entry_row, null);
						UploadsHelper.ViewHolder viewHolder = new UploadsHelper.ViewHolder(convertView);

						viewHolder.container = (ViewGroup) convertView.findViewById(R.id.assigned_task_entry_row_container);
						viewHolder.text = (TextView) convertView.findViewById(R.id.assigned_task_entry_row_text);
						viewHolder.imageIcon = (IconTextView) convertView.findViewById(R.id.assigned_task_entry_row_icon);
						viewHolder.statusIcon = (IconTextView) convertView.findViewById(R.id.assigned_task_entry_row_status_icon);
						viewHolder.progressText = (TextView) convertView.findViewById(R.id.assigned_task_entry_row_progress_text);
						viewHolder.progressContainer = (ViewGroup) convertView.findViewById(R.id.assigned_task_entry_row_progress_container);
						viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.assigned_task_entry_row_progress_bar);
						viewHolder.progressIcon = (IconTextView) convertView.findViewById(R.id.assigned_task_entry_row_progress_icon);
						viewHolder.bottomPad = convertView.findViewById(R.id.assigned_task_entry_row_bottom_pad);
						viewHolder.image = (ImageView) convertView.findViewById(R.id.assigned_task_entry_row_image);

						// The spinner tint is the same for every row, so it is applied once when
						// the row is created rather than on each bind.
						viewHolder.progressBar.getIndeterminateDrawable().setColorFilter(signatureColor, android.graphics.PorterDuff.Mode.SRC_IN);

						convertView.setTag(viewHolder);
					}

					// Move cursor to current position
					boolean stat = mCursor.moveToPosition(position-1);
					// The shift of one skips the header row. Failing to reach the cursor row
					// throws instead of binding stale data.
					if (stat == true) {
						bindView(convertView, activity, getCursor());
					} else {
						throw new IllegalStateException("couldn't move cursor to position " + position);
					}
					return convertView;
				}
		}
		return null;
	}

	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		// A closed cursor leaves the row showing whatever it was last bound to.
		if(cursor.isClosed()){
			return;
		}

		// This is the cursor row index, not the list position, and it is passed as such to the
		// uploads helper.
		int position = cursor.getPosition();
		UploadsHelper.ViewHolder viewHolder = (UploadsHelper.ViewHolder) convertView.getTag();

		// Entry tiles get a grey border, while the help tile uses the signature colour.
		TileHelper.setTileBackgroundStroke(viewHolder.container, borderStrokeWidth, greyBorderColor);

		Entry entry = new Entry(cursor);

		String text = entry.getDescription();

		viewHolder.text.setText(text);

		// hide the image icon by default
		viewHolder.imageIcon.setVisibility(View.GONE);
		
		// try to load the associated image
		uploadsHelper.loadImageInBg(activity, position, entry, viewHolder);

		// showing the progress
		uploadsHelper.updateProgressUI(activity, viewHolder, position, entry, signatureColor);

	}

	/**
	 * Asks for confirmation; on "yes" the entry is removed locally first, so the list updates at
	 * once, and the server delete then runs on a separate thread.
	 */
	private void handleCancel(final Entry entry) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.delete_confirm_title)
				.setMessage(R.string.delete_confirm_message)
				.setPositiveButton(
						R.string.yes,
						(dialog, which) -> {
                            // The state is set on the in-memory Entry that is handed to the delete
                            // thread.
                            entry.setState(Entry.STATE_CANCELLED);
                            entryDbAdapter.deleteEntry(entry.getId());

                            // now update views
                            getCursor().requery();
                            notifyDataSetChanged();

                            // now make a REST request
                            new DeleteEntryThread(
                                    AssignedTaskEntryAdapter.this, entry)
                                    .start();
                        }).setNegativeButton(R.string.no, (dialog, which) -> {
					// Do nothing.
				}).show();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Picks the layout from getItemViewType using the cursor's current row as the position.
		int position = cursor.getPosition();

		switch(getItemViewType(position)) {
			case VIEW_TYPE_TASK_DESCRIPTION:
				return mLayoutInflater.inflate(R.layout.assigned_task_description_row, null);
			case VIEW_TYPE_ICON_HELPER:
				return mLayoutInflater.inflate(R.layout.assigned_task_icon_help_row, null);
			case VIEW_TYPE_NORMAL:
				return mLayoutInflater.inflate(
						R.layout.assigned_task_entry_row, null);
		}

		return null;
	}

	/**
	 * Builds the help row from the task's ordered button list. The layout offers four slots and
	 * three dividers, and a divider sits between consecutive slots.
	 */
	private View constructIconHelperView(){
		View view = mLayoutInflater.inflate(R.layout.assigned_task_icon_help_row, null);

		int[] buttonsOrder = assignedTask.getButtonsOrder();

		// No buttons means the whole help tile is hidden, leaving only an empty row.
		if(buttonsOrder.length == 0){
			view.findViewById(R.id.assigned_task_icon_help_row_container).setVisibility(View.GONE);
			return view;
		}

		ViewGroup iconHelperContainerView = (ViewGroup) view.findViewById(R.id.assigned_task_icon_help_row_container);
		TileHelper.setTileBackgroundStroke(iconHelperContainerView, borderStrokeWidth, signatureColor);

		ViewGroup[] containers = new ViewGroup[]{
				(ViewGroup) view.findViewById(R.id.assigned_task_icon_help_row_1),
				(ViewGroup) view.findViewById(R.id.assigned_task_icon_help_row_2),
				(ViewGroup) view.findViewById(R.id.assigned_task_icon_help_row_3),
				(ViewGroup) view.findViewById(R.id.assigned_task_icon_help_row_4)
		};

		IconTextView[] icons = new IconTextView[]{
				(IconTextView) view.findViewById(R.id.help_icon_1),
				(IconTextView) view.findViewById(R.id.help_icon_2),
				(IconTextView) view.findViewById(R.id.help_icon_3),
				(IconTextView) view.findViewById(R.id.help_icon_4)
		};

		TextView[] textViews = new TextView[]{
				(TextView) view.findViewById(R.id.help_text_1),
				(TextView) view.findViewById(R.id.help_text_2),
				(TextView) view.findViewById(R.id.help_text_3),
				(TextView) view.findViewById(R.id.help_text_4)
		};

		View[] dividers = new View[]{
				view.findViewById(R.id.divider1),
				view.findViewById(R.id.divider2),
				view.findViewById(R.id.divider3)
		};

		int i = 0;
		// i advances only while a slot is free, so buttons beyond the fourth are ignored. A button
		// type with no case still uses up a slot, leaving that slot untouched.
		for(int button : buttonsOrder){
            if (i < containers.length) {
                final int buttonIndex = i;
                switch (button) {
                    // audio
                    case AssignedTask.BUTTON_TYPE_AUDIO:
                        // The divider before slot i is shown for every slot after the first.
                        // Example: order [photo, audio] fills slot 0 with the camera, then shows
                        // divider 0 and fills slot 1 with the microphone.
                        if (buttonIndex > 0) {
                            dividers[buttonIndex - 1].setVisibility(View.VISIBLE);
                        }

                        containers[buttonIndex].setVisibility(View.VISIBLE);

                        icons[buttonIndex].setText(R.string.fa_microphone);
                        textViews[buttonIndex].setText(R.string.audio);

                        //set the click listener
                        containers[buttonIndex].setOnClickListener(v -> mediaButtonPressHandler.handleAudioButtonPress());
                        break;

                    // write
                    case AssignedTask.BUTTON_TYPE_TEXT:
                        if (buttonIndex > 0) {
                            dividers[buttonIndex - 1].setVisibility(View.VISIBLE);
                        }
                        containers[buttonIndex].setVisibility(View.VISIBLE);

                        icons[buttonIndex].setText(R.string.fa_pencil);
                        textViews[buttonIndex].setText(R.string.write);

                        //set the click listener
                        containers[buttonIndex].setOnClickListener(v -> mediaButtonPressHandler.handleTextButtonPress());
                        break;

                    // photo
                    case AssignedTask.BUTTON_TYPE_PHOTO:
                        if (buttonIndex > 0) {
                            dividers[buttonIndex - 1].setVisibility(View.VISIBLE);
                        }

                        containers[buttonIndex].setVisibility(View.VISIBLE);

                        icons[buttonIndex].setText(R.string.fa_camera);
                        textViews[buttonIndex].setText(R.string.photo);

                        //set the click listener
                        containers[buttonIndex].setOnClickListener(v -> mediaButtonPressHandler.handlePhotoButtonPress());
                        break;

                    // video
                    case AssignedTask.BUTTON_TYPE_VIDEO:
                        if (buttonIndex > 0) {
                            dividers[buttonIndex - 1].setVisibility(View.VISIBLE);
                        }

                        // Video also shows the divider after its own slot when one exists. With
                        // video in slot 3 there is no such divider, so nothing extra is shown.
                        if (buttonIndex < dividers.length) {
                            dividers[buttonIndex].setVisibility(View.VISIBLE);
                        }
                        containers[buttonIndex].setVisibility(View.VISIBLE);

                        icons[buttonIndex].setText(R.string.fa_video_camera);
                        textViews[buttonIndex].setText(R.string.video);

                        //set the click listener
                        containers[buttonIndex].setOnClickListener(v -> mediaButtonPressHandler.handleVideoButtonPress());
                        break;
                }
                i++;
            }
		}
		return view;
	}

	/**
	 * Builds the header row with title, deadline, brief, optional criteria, reward and video, and
	 * buttons for print, login help, email link and messages. The header starts collapsed once the
	 * task has entries.
	 */
	private View constructDescriptionView(){
		View view = mLayoutInflater.inflate(R.layout.assigned_task_description_row, null);

		TextView taskName = (TextView) view.findViewById(R.id.assigned_task_description_row_task_name);
		ExpandablePanel expandablePanel = (ExpandablePanel) view.findViewById(R.id.assigned_task_description_expandable_panel);

		taskName.setText(assignedTask.getTitle());
		taskName.setTextColor(signatureColor);

		((TextView) view.findViewById(R.id.assigned_task_description_row_expiry)).setText(assignedTask.getFormattedDeadline());

		TextView briefText = (TextView) view.findViewById(R.id.assigned_task_description_brief_text);
		WebView briefHtml = (WebView) view.findViewById(R.id.assigned_task_description_brief_html);

		ViewGroup criteriaContainer = (ViewGroup) view.findViewById(R.id.assigned_task_description_criteria_container);
		ViewGroup rewardContainer = (ViewGroup) view.findViewById(R.id.assigned_task_description_reward_container);

		// A description beginning with "<div>" is treated as HTML and rendered in the WebView;
		// anything else is shown as plain text.
		if(assignedTask.getDescription().startsWith("<div>")){
            String cssStyle = "<style type='text/css'> html, body { min-width:100%; min-height:100%; width:100%; height: 100%; margin: 0px; padding: 0px; } </style>";
            final String html = cssStyle;
			briefHtml.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					// The web content's height is only known after the page loads, so the panel
					// drops its remembered height and lays itself out again.
					expandablePanel.clearOldHeight();
					expandablePanel.requestLayout();
					expandablePanel.invalidate();
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					// Links in the brief open in an external viewer. Returning true stops the
					// WebView from navigating itself.
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(request.getUrl().toString()));
					activity.startActivity(intent);
					return true;
				}

				// The String overload handles platform versions that call the older callback.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					activity.startActivity(intent);
					return true;
				}
			});
			// The CSS block is prepended to the description and the result is wrapped in a full
			// document. The data is passed as UTF-8 HTML.
			briefHtml.loadData(wrapDescriptionHtml(html + assignedTask.getDescription()), "text/html; charset=UTF-8", null);
			briefText.setVisibility(View.GONE);
			briefHtml.setVisibility(View.VISIBLE);
			briefHtml.setBackgroundColor(Color.TRANSPARENT);
			briefHtml.setVerticalScrollBarEnabled(false);
		}else{
			briefText.setText(assignedTask.getDescription());
			briefText.setVisibility(View.VISIBLE);
			briefHtml.setVisibility(View.GONE);
		}

		if(!TextUtils.isEmpty(assignedTask.getCriteria())){
			criteriaContainer.setVisibility(View.VISIBLE);

			((TextView) view.findViewById(R.id.assigned_task_description_criteria)).setText(assignedTask.getCriteria());
		}else{
			criteriaContainer.setVisibility(View.GONE);
		}

		if(!TextUtils.isEmpty(assignedTask.getReward())){
			rewardContainer.setVisibility(View.VISIBLE);

			((TextView) view.findViewById(R.id.assigned_task_description_reward)).setText(assignedTask.getReward());
		}else{
			rewardContainer.setVisibility(View.GONE);
		}


		final int expandableIconSize = activity.getResources().getDimensionPixelSize(R.dimen.expand_collapse_button_size);
		final IconTextView expandCollapseButton = (IconTextView) view.findViewById(R.id.assigned_task_description_collapse_expand_button);

		view.setOnClickListener(v -> {

            RotateAnimation animation;
            // Collapsing rotates the icon from 0 to -90 degrees and expanding rotates it back. The
            // pivot is the icon's centre, for example (24, 24) for a 48px icon.
            if(expandablePanel.isExpanded()){
                animation = new RotateAnimation(0, -90, expandableIconSize / 2, expandableIconSize / 2);
            } else {
                animation = new RotateAnimation(-90, 0, expandableIconSize / 2, expandableIconSize / 2);
            }

            animation.setDuration(EXPAND_ICON_SPIN_ANIMATION_TIME_MS);
            // Fill-after keeps the icon at its final angle; without it the icon would snap back
            // once the animation ends.
            animation.setFillAfter(true);
            expandCollapseButton.startAnimation(animation);

            // The panel state is read again here because the animation above does not change it.
            if(expandablePanel.isExpanded()){
                expandablePanel.collapse();
            }else{
                expandablePanel.expand();
            }
        });

		view.findViewById(R.id.description_bottom_divider).setBackgroundColor(signatureColor);
		expandCollapseButton.setTextColor(signatureColor);

		// add listener so we can find out how many lines are being displayed b4 collapsing the panel
		final ViewTreeObserver vto = taskName.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The collapsed height can only be chosen once the title has been laid out, since
				// it depends on whether the title takes one line or more.
				expandablePanel.setCollapsedHeight(taskName.getLineCount() == 1 ? activity.getResources().getDimensionPixelSize(R.dimen.description_panel_collapsed_height_1_line) : activity.getResources().getDimensionPixelSize(R.dimen.description_panel_collapsed_height_2_lines));

				// set the initial expanded 'state'
				if(getCursor().getCount() > 0){
					expandablePanel.setExpandedState(false);
					// also ensure the expand / collapse button is correctly aligned
					final RotateAnimation animation = new RotateAnimation(0, -90, expandableIconSize / 2, expandableIconSize / 2);

					animation.setDuration(0);
					animation.setFillAfter(true);
					expandCollapseButton.startAnimation(animation);
				}

				// remove the global layout listener
				try {
					// The listener removes itself after its first run, so the collapse setup
					// happens once and is not repeated on every layout pass. Failures during
					// removal are swallowed.
					ViewTreeObserver obs = expandablePanel.getViewTreeObserver();
					obs.removeGlobalOnLayoutListener(this);
				} catch (Exception e) {
					// ignored
				}
			}
		});

		ViewGroup videoBriefContainer = (ViewGroup) view.findViewById(R.id.assigned_task_description_video_brief_container);
		RoundedTextButton watchVideoButton = (RoundedTextButton) view.findViewById(R.id.assigned_task_description_video_brief_button);

		watchVideoButton.setBackgroundPressedColor(signatureColor, ColorHelper.makeDarkerColor(signatureColor));
		if(assignedTask.hasVideoBrief()){
			videoBriefContainer.setVisibility(View.VISIBLE);

			videoBriefContainer.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri videoUrl = Uri.parse(assignedTask.getVideoBriefUrl());

                try {
                    intent.setDataAndType(videoUrl, "video/*");
                    activity.startActivity(intent);

                    return;
                }
                catch (ActivityNotFoundException error) {
                    android.util.Log.w(TAG, "No activity found to handle viewing the video/* data type");
                }

                // The fallback opens the URL with no type. If nothing handles it, the error is
                // reported to Bugsnag and the click does nothing.
                try {
                    intent.setData(videoUrl);
                    activity.startActivity(intent);

                } catch (ActivityNotFoundException e) {
                    Bugsnag.notify(e);

                    android.util.Log.e(TAG, "No activity found to handle viewing URLs!");
                }
            });
		}else{
			videoBriefContainer.setVisibility(View.GONE);
		}

		RoundedTextButton printButton = (RoundedTextButton) view.findViewById(R.id.assigned_task_description_print_button);

		printButton.setBackgroundPressedColor(signatureColor, ColorHelper.makeDarkerColor(signatureColor));
		printButton.setOnClickListener(v -> {
            PrintManager printManager = (PrintManager) activity
                    .getSystemService(Context.PRINT_SERVICE);
            PrintAttributes.Builder builder = new PrintAttributes.Builder();
            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);

            // The print job renders whatever the brief WebView currently holds, on A4 paper.
            PrintDocumentAdapter printAdapter = briefHtml.createPrintDocumentAdapter();

            printManager.print(
                    activity.getString(R.string.login_screen_field_notes_label), printAdapter,
                    builder.build());

        });

		view.findViewById(R.id.assigned_task_description_how_to_login_button).setOnClickListener(this::onHowToLoginClick);
		view.findViewById(R.id.assigned_task_description_email_link_button).setOnClickListener(this::onRequestEmailClick);
		emailProgress = (ProgressBar) view.findViewById(R.id.assigned_task_description_email_progress);

		RoundedTextButton viewMessagesButton = (RoundedTextButton) view.findViewById(R.id.assigned_task_description_messages_main_button);

		viewMessagesButton.setBackgroundPressedColor(signatureColor, ColorHelper.makeDarkerColor(signatureColor));
		viewMessagesButton.setOnClickListener(v -> {
			// mark the messages as read regardless of whether they really are or not
			assignedTask.setUnreadMessages(false);
            Intent messagingIntent = new Intent(activity, MessagingActivity.class);
			// The same two extras, the task id and the Project, are passed to the login-help
			// screen.
			messagingIntent.putExtra("taskId", assignedTask.getId());
            messagingIntent.putExtra("Project",
                    project);
			activity.startActivity(messagingIntent);
			activity.overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_left);
        });

		return view;
	}

	private void onHowToLoginClick(View view){
		Intent myIntent = new Intent(activity, HowToLoginActivity.class);

		myIntent.putExtra("Project", project);
		myIntent.putExtra("taskId", assignedTask.getId());

		activity.startActivity(myIntent);
		activity.overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_left);
	}

	private void onRequestEmailClick(View view){
		// The progress bar stays visible until notifyEmailComplete is called.
		emailProgress.setVisibility(View.VISIBLE);

		RequestEmailLinkService.invoke(activity, assignedTask.getId());
	}

	private String wrapDescriptionHtml(String html){
		// The max-width rule scales images down to the view's width while keeping their aspect
		// ratio.
		return  "<html><head><style>img{max-width: 100%; width:auto; height: auto;}</style></head><body>" + html + "</body></html>";
	}

	public void notifyEmailComplete(){
		// The null check covers the case where the header has not been built yet.
		if(emailProgress != null){
			emailProgress.setVisibility(View.GONE);
		}
		notifyDataSetChanged();
	}
}
