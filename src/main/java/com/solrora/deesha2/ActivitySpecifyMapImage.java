/*
 * Lets the user pick a JPEG or PNG map image, enter its north, east, south and west edges, and
 * return them to the calling activity as result extras. When started with a file and all four
 * edges in its extras, it loads that file and pre-fills the edges. An extra index switches the
 * form to edit mode, and that index is sent back on save. loadMapImage checks the file and fills
 * the info panel and thumbnail, while onClickView handles the buttons and checks the edges before
 * finishing with RESULT_OK.
 */
package com.solrora.deesha2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class ActivitySpecifyMapImage extends Activity {
	private EditText	fileNameField, northField, eastField, southField,
	westField;
	private Button addSaveButton;
	private LinearLayout infoLayout;
	private TextView fileSizeText, dimensionsText;
	private ImageView thumbnailView;
	/**
	 * Decoded thumbnail held by this activity; it is recycled before being replaced and again in
	 * onDestroy.
	 */
	private Bitmap thumbnail;
	/**
	 * Set from the launching intent; its absolute path is what a successful save returns as
	 * mapImageFile.
	 */
	File mapFile;
	Bitmap previewBitmap;
	private Intent resultIntent;
	/**
	 * -1 means add mode; any other value comes from the mapImageIndex extra and is returned with
	 * the result.
	 */
	private int	selectedIndex = -1;

	/**
	 * Returns true only when the file exists, is at most 2097152 bytes (2 × 1024 × 1024) and
	 * decodes to positive dimensions; each failure shows its own dialog, and any false result
	 * clears the form.
	 */
	final boolean loadMapImage(final File file) {
		boolean retVal = false;
		if (file.exists()) {
			// Do a basic size check (2 MB limit)
			if (file.length() <= 2097152L) {
				// Get image dimensions
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Reads only the header, so width and height are known without allocating pixels;
				// a file that cannot be decoded leaves them at zero or below.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				int imageHeight = options.outHeight;
				int imageWidth = options.outWidth;
				if(imageHeight > 0 && imageWidth > 0) {
					retVal = true;
					// Valid image
					fileNameField.setText(file.getName());
					fileSizeText.setText(AppHelper.formatFileSize(file
							.length()));
					// %,d groups digits, so a 4096 by 2048 image shows as 4,096 × 2,048, with the
					// separator taken from the default locale.
					dimensionsText.setText(String.format("%,d × %,d", imageWidth,
							imageHeight));
					infoLayout.setVisibility(View.VISIBLE);

					// Finally load the thumbnail
					try {
						// Frees the previous thumbnail's pixels before decoding a new one, so
						// reloading does not keep two bitmaps alive.
						if (thumbnail != null) {
							thumbnail.recycle();
							thumbnail = null;
						}
						thumbnail = AppHelper.decodeSampledBitmap(
								file.getAbsolutePath(), 100, 100);
						thumbnailView.setImageBitmap(thumbnail);
						thumbnailView.setClickable(true);
						// Tapping the thumbnail hands the same file to a
						// MapImagePreviewClickListener.
						thumbnailView
						.setOnClickListener(new MapImagePreviewClickListener(
								ActivitySpecifyMapImage.this, file));
					} catch (Exception exp) {
						// If decoding or display throws, only the thumbnail is hidden; the file
						// still counts as loaded because retVal is already true.
						thumbnailView.setVisibility(View.GONE);
					}
				}
				else {
					// Invalid image
					AppHelper.showOkDialog(
							ActivitySpecifyMapImage.this,
							"Map Image Not Usable",
							"Unable to use the file '" + file.getName()
							+ "' as a Map Image!\n"
							+ "Please check file format and size.");
				}
			} else {
				// File size too large!
				AppHelper.showOkDialog(ActivitySpecifyMapImage.this,
						"Filesize Too Large", "Filesize of Map Image file '"
								+ file.getName() + "'is: "
								+ AppHelper.formatFileSize(file.length()) + ".\n"
								+ "Image of file size more than 2MegaBytes is not supported.");
			}
		} else {
			// File does not exist
			AppHelper.showOkDialog(this,
					"File Not Found",
					"Map Image file '" + file.getName()
					+ "' does not exist!");
		}
		// Shared reset for every failure path; with the name cleared, the Add/Save check on the
		// file name fails until a valid file is loaded.
		if(!retVal) {
			fileNameField.setText("");
			infoLayout.setVisibility(View.GONE);
			fileSizeText.setText(R.string.blank_single);
			dimensionsText.setText(R.string.blank_single);
		}

		return retVal;
	}

	public void onClickView(View viewClicked) {
		switch (viewClicked.getId()) {
		case R.id.buttonSpecifyMapImageAddSave:
			// Checks run in this order: file name, all four edges present, edge ranges, then
			// extent; the first failure shows its dialog and leaves the activity open.
			if (String.valueOf(fileNameField.getText()).length() > 0) {
				if((String.valueOf(northField.getText())).length() > 0
						&& (String.valueOf(eastField.getText())).length() > 0
						&& (String.valueOf(southField.getText())).length() > 0
						&& (String.valueOf(westField.getText())).length() > 0){
					// All set, return result
					if(String.valueOf(northField.getText()).matches("[-+]?\\.?")){
						// A lone sign or ".", or a sign and ".", is accepted by the field but would
						// make parseDouble throw, so it is treated as 0.
						northField.setText("0");
					}
					// Same normalisation for the east, south and west fields.
					if(String.valueOf(eastField.getText()).matches("[-+]?\\.?")){
						eastField.setText("0");
					}
					if(String.valueOf(southField.getText()).matches("[-+]?\\.?")){
						southField.setText("0");
					}
					if(String.valueOf(westField.getText()).matches("[-+]?\\.?")){
						westField.setText("0");
					}
					double north = Double.parseDouble(String.valueOf(northField
							.getText()));
					double east = Double.parseDouble(String.valueOf(eastField
							.getText()));
					double south = Double.parseDouble(String.valueOf(southField
							.getText()));
					double west = Double.parseDouble(String.valueOf(westField
							.getText()));
					// North may equal ±70, while south must lie strictly inside that range; east
					// and west must lie strictly between -180 and 180.
					if (north >= -70.0f && north <= 70.0f && east > -180.0f
							&& east < 180.0f && south > -70.0f && south < 70.0f
							&& west > -180.0f && west < 180.0f) {
						// East must exceed west and north must exceed south, each by at most 2
						// degrees: north 12.5 and south 11.0 give 1.5 and pass, while east 77 and
						// west 78 give -1 and fail, so an extent crossing the 180th meridian is
						// rejected.
						if (east - west > 0 && east - west <= 2.0
								&& north - south > 0 && north - south <= 2.0) {
							// All good, finish up!
							resultIntent = new Intent();
							resultIntent.putExtra("mapImageFile",
									mapFile.getAbsolutePath());
							resultIntent.putExtra("mapImageNorth", north);
							resultIntent.putExtra("mapImageEast", east);
							resultIntent.putExtra("mapImageSouth", south);
							resultIntent.putExtra("mapImageWest", west);
							// The index is returned only in edit mode; in add mode the result has
							// no mapImageIndex extra.
							if(selectedIndex != -1) {
								resultIntent.putExtra("mapImageIndex", selectedIndex);
							}
							setResult(Activity.RESULT_OK, resultIntent);
							super.finish();
						} else {
							// Extent too large
							AppHelper.showOkDialog(this,
									"Extent Too Large",
									"Extent of Map Image File can not be more than 2° in either vertical/horizontal axis!");
						}
					} else {
						// Sides out of range
						AppHelper.showOkDialog(this,
								"Invalid Sides",
								"Specified side(s) of Image file are invalid!");
					}
				} else {
					// Sides not specified
					AppHelper.showOkDialog(this,
							"Sides Not Specified",
							"Please specify sides of Map Image file!");
				}
			} else {
				// Map Image file not specified
				AppHelper.showOkDialog(this,
						"No File Specified",
						"Please specify a valid Map Image file!");
			}
			break;

		case R.id.buttonSpecifyMapImageCancel:
			setResult(Activity.RESULT_CANCELED);
			super.finish();
			break;

		case R.id.buttonSpecifyMapImageSelect:
			// Opens a picker limited to jpeg, jpg and png, rooted at the storage directory derived
			// from the HomePath preference (null when unset); the chosen file goes to
			// MapImageFileSelectedListener.
			new FilePickerDialog(
					ActivitySpecifyMapImage.this,
					"Select File",
					AppHelper
					.getStorageDirectory(PreferenceManager
							.getDefaultSharedPreferences(
									getApplicationContext()).getString(
											"HomePath", null)),
											"jpeg|jpg|png", 0,
											getString(R.string.button_select),
											getString(R.string.button_cancel),
											new MapImageFileSelectedListener(ActivitySpecifyMapImage.this));
			break;

		default:
			break;
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity_specify_map_image);
		// Installs CrashHandler as the process-wide default handler for uncaught exceptions on
		// threads without their own handler.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		AppHelper.disableFinishOnTouchOutside(this);

		fileSizeText = (TextView) findViewById(R.id.textViewSpecifyMapImageFileSize);
		dimensionsText = (TextView) findViewById(R.id.textViewSpecifyMapImageDimens);
		addSaveButton = (Button)findViewById(R.id.buttonSpecifyMapImageAddSave);
		fileNameField = (EditText) findViewById(R.id.editTextSpecifyMapImageFile);
		northField = (EditText) findViewById(R.id.editTextSpecifyMapImageNorth);
		eastField = (EditText) findViewById(R.id.editTextSpecifyMapImageEast);
		southField = (EditText) findViewById(R.id.editTextSpecifyMapImageSouth);
		westField = (EditText) findViewById(R.id.editTextSpecifyMapImageWest);
		// Moving down from south goes to east, and up from east returns to south; this is only
		// applied on Honeycomb and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			southField.setNextFocusDownId(R.id.editTextSpecifyMapImageEast);
			eastField.setNextFocusUpId(R.id.editTextSpecifyMapImageSouth);
		}
		thumbnailView = (ImageView) findViewById(R.id.imageViewSpecifyMapImageThumbnail);
		infoLayout = (LinearLayout)findViewById(R.id.linearLayoutSpecifyMapImageInfo);
		infoLayout.setVisibility(View.GONE);

		Bundle intentExtras = getIntent().getExtras();
		// Pre-fill needs the file and all four edges; if any is missing or the file fails to load,
		// the form starts empty.
		if (intentExtras != null && intentExtras.containsKey("mapImageFile")
				&& intentExtras.containsKey("mapImageNorth")
				&& intentExtras.containsKey("mapImageEast")
				&& intentExtras.containsKey("mapImageSouth")
				&& intentExtras.containsKey("mapImageWest")) {
			mapFile = new File(intentExtras.getString("mapImageFile"));
			if(loadMapImage(mapFile)) {
				// Edges are written back from doubles, so 12 appears as the text 12.0.
				northField.setText(String.valueOf(intentExtras
						.getDouble("mapImageNorth")));
				eastField.setText(String.valueOf(intentExtras
						.getDouble("mapImageEast")));
				southField.setText(String.valueOf(intentExtras
						.getDouble("mapImageSouth")));
				westField.setText(String.valueOf(intentExtras
						.getDouble("mapImageWest")));
				// An index turns the form into edit mode: the title changes, the button reads Save
				// instead of Add, and the index is returned on success.
				if(intentExtras.containsKey("mapImageIndex")) {
					selectedIndex = intentExtras.getInt("mapImageIndex");
					setTitle(R.string.specify_map_image_activity_title_edit);
					addSaveButton.setText(R.string.button_save);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the thumbnail's pixel memory when the activity is destroyed.
		if(thumbnail != null) {
			thumbnail.recycle();
			thumbnail = null;
		}
	}
}
