/*
 * Projects a geographic point in two modes: "By Parameters" moves a start point by a bearing and
 * distance to get a destination, and "To Location" computes distance and bearings between two
 * chosen points. The fromLocation and toLocation fields are the shared state;
 * updateFromLocationView and updateToLocationView render them and save valid ones to
 * SharedPreferences, and onResume reads those saved points back. Points are picked through
 * LocationChooser with request codes 40 and 41, which onActivityResult maps back to the two
 * fields. onCreate must run first because it sets up the views, preferences and both points that
 * every handler uses. A broadcast receiver for "CompassUpdate" is registered only between onResume
 * and onPause.
 */
package com.solrora.deesha2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

@SuppressLint( "DefaultLocale" )
public class ActivityProjection extends Activity
{
	private MenuItem helpMenuItem;
	private LinearLayout paramsLayout;
	private TableLayout paramsTable;
	private LinearLayout projectToLayout;
	private RadioButton byParamsRadio, toLocationRadio;
	private Button calculateButton, editToLocationButton, optionsToLocationButton;
	private EditText bearingEdit, distanceEdit, fromLocationEdit, toLocationEdit;
	private View paramsDivider, blankView;
	private TextView paramsTitle, bearingSuffix, unitDistanceLabel;
	/**
	 * Package-private like the fields below, so other classes in this package can reach them.
	 */
	ImageButton compassButton;
	GeoPoint fromLocation, toLocation;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	Intent intent;
	/**
	 * Registered in onResume and unregistered in onPause, so each register is paired with an
	 * unregister.
	 */
	private BroadcastReceiver compassReceiver = new ProjectionHeadingReceiver( this );
	
	/**
	 * NaN means no heading is available; the compass button ignores presses until this holds a
	 * number.
	 */
	float compassHeading = Float.NaN;
	
	/**
	 * Holds the distanceAndBearing result: [0] distance, scaled by the distance unit factor; [1]
	 * bearing converted to magnetic at the start point; [2] final bearing converted at the end
	 * point.
	 */
	private float[] projectionResult = new float[3];
	
	/**
	 * Replaces a null start point with an empty GeoPoint, shows it using the chosen location
	 * format, and saves it only when valid, so an invalid point never overwrites the stored one.
	 */
	final void updateFromLocationView()
	{
		if( fromLocation == null )
		{
			fromLocation = new GeoPoint();
		}
		
		// The format index comes from "LocationFormat2" when SwapLocationFormats is set and from
		// "LocationFormat" otherwise, parsed from a string with "0" as the default.
		fromLocationEdit.setText( CoordinateFormatter.format( fromLocation, Integer.parseInt( prefs.getString( ( prefs.getBoolean( "SwapLocationFormats", false ) ? "LocationFormat2" : "LocationFormat" ), "0" ) ), prefs.getBoolean( "LonFirst", true ), prefs.getBoolean( "IndianGridLetters", true ), Integer.parseInt( prefs.getString( "GeoRefMinDec", "2" ) ) ) );
		
		// Save From location so it can be restored on resume
		if( fromLocation.isValid() )
		{
			// Coordinates are stored as floats, so a later restore gets float precision rather
			// than the original double.
			prefsEditor.putFloat( "projectionFromLongitude", (float)fromLocation.getLongitude() );
			prefsEditor.putFloat( "projectionFromLatitude", (float)fromLocation.getLatitude() );
			// Save
			prefsEditor.commit();
		}
	}
	
	/**
	 * The compass button and the blank spacer are shown or hidden together.
	 */
	private void setCompassMode( Boolean hasCompass )
	{
		compassButton.setVisibility( ( hasCompass ) ? View.VISIBLE : View.GONE );
		blankView.setVisibility( ( hasCompass ) ? View.VISIBLE : View.GONE );
	}
	
	/**
	 * Same steps as updateFromLocationView, applied to the end point and its own preference keys.
	 */
	final void updateToLocationView()
	{
		if( toLocation == null )
		{
			toLocation = new GeoPoint();
		}
		
		toLocationEdit.setText( CoordinateFormatter.format( toLocation, Integer.parseInt( prefs.getString( ( prefs.getBoolean( "SwapLocationFormats", false ) ? "LocationFormat2" : "LocationFormat" ), "0" ) ), prefs.getBoolean( "LonFirst", true ), prefs.getBoolean( "IndianGridLetters", true ), Integer.parseInt( prefs.getString( "GeoRefMinDec", "2" ) ) ) );
		
		// Save To location so it can be restored on resume
		if( toLocation.isValid() )
		{
			prefsEditor.putFloat( "projectionToLongitude", (float)toLocation.getLongitude() );
			prefsEditor.putFloat( "projectionToLatitude", (float)toLocation.getLatitude() );
			// Save
			prefsEditor.commit();
		}
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// Code 40 fills the start point and code 41 the end point, each only when both coordinate
		// extras are present.
		if( resultCode == RESULT_OK && requestCode == 40 && data.hasExtra( "specifyLocationLongitude" ) && data.hasExtra( "specifyLocationLatitude" ) )
		{
			fromLocation = new GeoPoint( data.getExtras().getDouble( "specifyLocationLongitude" ), data.getExtras().getDouble( "specifyLocationLatitude" ) );
		}
		if( resultCode == RESULT_OK && requestCode == 41 && data.hasExtra( "specifyLocationLongitude" ) && data.hasExtra( "specifyLocationLatitude" ) )
		{
			toLocation = new GeoPoint( data.getExtras().getDouble( "specifyLocationLongitude" ), data.getExtras().getDouble( "specifyLocationLatitude" ) );
		}
		// Both views are refreshed even on cancel, which redraws them and saves any valid point.
		updateToLocationView();
		updateFromLocationView();
	}
	
	/**
	 * Dispatches on the clicked view's id; the two radio cases also rebuild the parameter panel
	 * and change which fields can be edited.
	 */
	public void onClickView( View v )
	{
		// Hide keyboard if it is shown and the current mode is not 'By Parameters'
		if( !byParamsRadio.isChecked() )
		{
			// In "To Location" mode the bearing and distance fields only show results, so an open
			// keyboard is closed.
			if( AppHelper.isSoftInputShown() )
			{
				AppHelper.hideSoftInput( getApplicationContext(), bearingEdit );
			}
		}
		
		switch( v.getId() )
		{
			// Request code 40 matches the start-point branch of onActivityResult.
			case R.id.buttonProjectionEditFromLocation:
				// Launch the choose location activity
				new LocationChooser( this, fromLocation, getString( R.string.projection_location_chooser_title_from ), 40, -1, new ProjectionFirstPointListener( this ) );
				break;

			case R.id.radioButtonProjectionByParams:
				// The two radio buttons are unchecked by hand, so each case clears the other one.
				toLocationRadio.setChecked( false );
				setCompassMode( AppHelper.hasCompass( getApplicationContext() ) );

				// The panel is emptied and filled again so the bearing and distance table comes
				// first and the target row last.
				paramsLayout.removeAllViews();
				paramsLayout.addView( paramsTitle );
				paramsLayout.addView( paramsTable );
				paramsLayout.addView( calculateButton );
				paramsLayout.addView( paramsDivider );
				paramsLayout.addView( projectToLayout );
				optionsToLocationButton.setVisibility( View.VISIBLE );
				editToLocationButton.setVisibility( View.GONE );

				// Makes bearing and distance editable as decimal numbers again after "To Location"
				// mode set them to TYPE_NULL.
				bearingEdit.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
				distanceEdit.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
				paramsTitle.setText( "Projection parameters:" );
				// showKeyboard
				AppHelper.showKeyboardFor( this, bearingEdit );
				break;

			// Puts the target-point row and calculate button first, with the computed parameters
			// listed below them.
			case R.id.radioButtonProjectionToLocation:
				byParamsRadio.setChecked( false );
				setCompassMode( false );

				paramsLayout.removeAllViews();
				paramsLayout.addView( projectToLayout );
				paramsLayout.addView( calculateButton );
				paramsLayout.addView( paramsDivider );
				paramsLayout.addView( paramsTitle );
				paramsLayout.addView( paramsTable );
				editToLocationButton.setVisibility( View.VISIBLE );
				optionsToLocationButton.setVisibility( View.GONE );
				// TYPE_NULL stops the soft keyboard from opening for these fields, since here they
				// only show results.
				bearingEdit.setInputType( InputType.TYPE_NULL );
				distanceEdit.setInputType( InputType.TYPE_NULL );
				paramsTitle.setText( "Calculated parameters of projection:" );
				// Old numbers are cleared only when no valid end point exists to explain them.
				if( toLocation != null && !toLocation.isValid() )
				{
					bearingEdit.setText( "" );
					distanceEdit.setText( "" );
				}
				break;

			case R.id.imageButtonProjectionGetCompass:
				// Take compass Bearing
				if( !Float.isNaN( compassHeading ) )
				{
					// The value has a decimal point in any locale and, below 360, no grouping
					// separator, so later parsing still works.
					bearingEdit.setText( String.format( Locale.US, "%,.1f", compassHeading ) );
					AppHelper.showToastResource( this, R.string.projection_toast_compass_heading_taken_for_projection );
				}
				break;

			case R.id.buttonProjectionCalculate:
				// Check 'By Parameters' mode selected
				if( byParamsRadio.isChecked() )
				{
					// Check data exist
					if( fromLocation.isValid() && ( String.valueOf( bearingEdit.getText() ).length() != 0 ) && ( String.valueOf( distanceEdit.getText() ).length() != 0 ) )
					{
						// Check for .s entered and convert that to 0s
						if( String.valueOf( bearingEdit.getText() ).equals( "." ) )
						{
							// Float.parseFloat throws on "." alone, so a lone decimal point is
							// replaced by zero before parsing.
							bearingEdit.setText( "0" );
						}
						if( String.valueOf( distanceEdit.getText() ).equals( "." ) )
						{
							distanceEdit.setText( "0" );
						}
						// Project using Bearing
						bearingEdit.setText( String.valueOf( CoordinateFormatter.normalizeAngle( Float.parseFloat( String.valueOf( bearingEdit.getText() ) ) ) ) );
						// The bearing is converted to true north at the start point, and the
						// distance has its commas removed before conversion to meters by the
						// UnitDistance index, so "1,234.50" becomes 1234.5.
						toLocation = CoordinateFormatter.destinationPoint( fromLocation, DeeshaService.toTrueNorth( Float.parseFloat( String.valueOf( bearingEdit.getText() ) ), fromLocation, 0 ), AppHelper.toMetersByUnit( ( Float.parseFloat( String.valueOf( distanceEdit.getText() ).replace( ",", "" ) ) ), Integer.parseInt( prefs.getString( "UnitDistance", "0" ) ) ) );

						updateToLocationView();
						// The options button is usable only after a projection gives a valid
						// point.
						if( toLocation.isValid() )
						{
							optionsToLocationButton.setEnabled( true );
							AppHelper.showToastResource( this, R.string.projection_toast_location_projected_based_on_bearing_and_distance );
						}
						else
						{
							optionsToLocationButton.setEnabled( false );
							AppHelper.showToastResource( this, R.string.projection_toast_projection_for_given_bearing_and_distance_failed );
						}
					}
					else if( !fromLocation.isValid() )
					{
						AppHelper.showOkDialog( this, "Insufficient Parameters", "Start point unavailable for projection!" );
					}
					else if( String.valueOf( bearingEdit.getText() ).length() == 0 )
					{
						AppHelper.showOkDialog( this, "Insufficient Parameters", "Bearing unavailable for projection!" );
					}
					else if( String.valueOf( distanceEdit.getText() ).length() == 0 )
					{
						AppHelper.showOkDialog( this, "Insufficient Parameters", "Distance unavailable for projection!" );
					}
				}
				else if( toLocationRadio.isChecked() )
				{
					// Project to a specific location
					if( !fromLocation.isValid() || !toLocation.isValid() )
					{
						AppHelper.showOkDialog( this, "Error", "Location(s) not available" );
					}
					else
					{
						projectionResult = CoordinateFormatter.distanceAndBearing( fromLocation, toLocation );

						// A null result leaves the fields as they were and shows no message.
						if( projectionResult != null )
						{
							// A NaN distance is treated as the formula failing to converge.
							if( !Float.isNaN( projectionResult[ 0 ] ) )
							{
								// Show distance in the selected distance unit
								distanceEdit.setText( String.format( Locale.US, "%,.2f", projectionResult[ 0 ] * AppHelper.distanceUnitFactors[ Integer.parseInt( prefs.getString( "UnitDistance", "0" ) ) ] ) );
								// The initial bearing is converted to magnetic north at the start
								// point, and the final bearing below at the end point.
								bearingEdit.setText( String.format( Locale.US, "%,.2f", DeeshaService.toMagneticNorth( projectionResult[ 1 ], fromLocation, 0 ) ) );
								// Show the final bearing
								if( !Float.isNaN( projectionResult[ 2 ] ) )
								{
									// The final bearing toast appears only when that value is a
									// number.
									AppHelper.showToast( this, String.format( getString( R.string.projection_toast_bearing_and_distance_of_locations_projected_final_bearing_s ), AppHelper.formatDegrees( DeeshaService.toMagneticNorth( projectionResult[ 2 ], toLocation, 0 ), 2 ) ) );
								}
							}
							else
							{
								distanceEdit.setText( "" );
								bearingEdit.setText( "" );
								AppHelper.showOkDialog( this, "Error", "Formula failed to converge!" );
							}
						}
					}
				}
				break;
			case R.id.buttonProjectionOptionsToLocation:
				// The action list is offered only for a valid projected point;
				// ProjectionActionListener handles the choice.
				if( toLocation != null && toLocation.isValid() )
				{
					AppHelper.showListDialog(
							this,
							"Projected Location",
							R.array.dialog_options_projection_to_location,
							new ProjectionActionListener( this ) );
				}
				else
				{
					AppHelper.showToastResourceWithDuration( this, R.string.projection_toast_projected_location_unavailable, Toast.LENGTH_LONG );
				}
				break;

			case R.id.buttonProjectionEditToLocation:
				// Launch the choose location activity
				new LocationChooser( this, toLocation, getString( R.string.projection_location_chooser_title_to ), 41, -1, new ProjectionSecondPointListener( this ) );
				break;
		}
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_projection );
		
		// Installed after the layout is set, so any uncaught exception on this thread goes to
		// CrashHandler from here on.
		Thread.setDefaultUncaughtExceptionHandler( new CrashHandler( this ) );
		
		// views container for projection parameters
		paramsLayout = (LinearLayout)findViewById( R.id.layoutProjectionProjectionParams );
		// table of projection parameters
		paramsTable = (TableLayout)findViewById( R.id.tableLayoutProjectionProjectionParams );
		// "To Location"
		projectToLayout = (LinearLayout)findViewById( R.id.layoutProjectionProjectTo );
		calculateButton = (Button)findViewById( R.id.buttonProjectionCalculate );
		editToLocationButton = (Button)findViewById( R.id.buttonProjectionEditToLocation );
		optionsToLocationButton = (Button)findViewById( R.id.buttonProjectionOptionsToLocation );
		byParamsRadio = (RadioButton)findViewById( R.id.radioButtonProjectionByParams );
		toLocationRadio = (RadioButton)findViewById( R.id.radioButtonProjectionToLocation );
		paramsDivider = findViewById( R.id.viewDividerProjection );
		blankView = findViewById( R.id.viewProjectionBlank );
		bearingEdit = (EditText)findViewById( R.id.editTextProjectionBearing );
		distanceEdit = (EditText)findViewById( R.id.editTextProjectionDistance );
		fromLocationEdit = (EditText)findViewById( R.id.editTextProjectionFromLocation );
		toLocationEdit = (EditText)findViewById( R.id.editTextProjectionToLocation );
		// title of projection parameters
		paramsTitle = (TextView)findViewById( R.id.textViewProjectionProjectionParams );
		bearingSuffix = (TextView)findViewById( R.id.textViewProjectionBearingSuffix );
		unitDistanceLabel = (TextView)findViewById( R.id.textViewProjectionUnitDistance );
		compassButton = (ImageButton)findViewById( R.id.imageButtonProjectionGetCompass );
		// The compass controls are shown only when the device has a compass, and the button starts
		// disabled.
		setCompassMode( AppHelper.hasCompass( getApplicationContext() ) );
		compassButton.setEnabled( false );
		// Set icon if API higher than 10
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			compassButton.setImageResource( R.drawable.ic_compass );
		}
		
		// Get Preferences
		prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		// Get editor
		prefsEditor = prefs.edit();
		// Initialize locations
		fromLocation = new GeoPoint( prefs.getFloat( "LastLon", Float.NaN ), prefs.getFloat( "LastLat", Float.NaN ) );
		// The end point starts empty until the user picks it, a projection runs or onResume
		// restores it.
		toLocation = new GeoPoint();
		
		// Set suffix for bearing edits
		bearingSuffix.setText( "\u00B0" + AppHelper.northReferenceSuffixes[ DeeshaService.getNorthRef() ] );
		// Set distance unit label
		unitDistanceLabel.setText( AppHelper.distanceUnitLabels[ Integer.parseInt( prefs.getString( "UnitDistance", "0" ) ) ] );
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		super.onCreateOptionsMenu( menu );
		getMenuInflater().inflate( R.menu.options_menu_projection, menu );
		// Create the help menu button
		helpMenuItem = menu.findItem( R.id.menuItemProjectionHelp );
		// set icon if api is above 10
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			helpMenuItem.setIcon( R.drawable.ic_help );
		}
		// Returning true makes the inflated menu visible.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
			case R.id.menuItemProjectionHelp:
				// Passes "activityProjection" as the help section to open.
				AppHelper.startHelpActivity( this, getApplicationContext(), "activityProjection" );
				break;
		}
		return super.onOptionsItemSelected( item );
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with the register call in onResume, so the receiver is held only while the screen
		// is in the foreground.
		unregisterReceiver( compassReceiver );
		if( AppHelper.isSoftInputShown() )
		{
			AppHelper.hideSoftInput( getApplicationContext(), bearingEdit );
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Listens for the "CompassUpdate" broadcast while the screen is in the foreground.
		registerReceiver( compassReceiver, new IntentFilter( "CompassUpdate" ) );
		
		// Check if locations were passed in the intent
		if( getIntent().hasExtra( "projectionFromLongitude" ) && getIntent().hasExtra( "projectionFromLatitude" ) )
		{
			// Set From location
			fromLocation = new GeoPoint( getIntent().getExtras().getDouble( "projectionFromLongitude" ), getIntent().getExtras().getDouble( "projectionFromLatitude" ) );
			updateFromLocationView();
		}
		if( getIntent().hasExtra( "projectionToLongitude" ) && getIntent().hasExtra( "projectionToLatitude" ) )
		{
			// Set To location
			toLocation = new GeoPoint( getIntent().getExtras().getDouble( "projectionToLongitude" ), getIntent().getExtras().getDouble( "projectionToLatitude" ) );
			updateToLocationView();
			// Switch to "To Location" mode
			toLocationRadio.setChecked( true );
			// Runs the same panel switch as a tap on the radio button.
			onClickView( findViewById( R.id.radioButtonProjectionToLocation ) );
		}
		// The extras are used once, so a point picked later is not overwritten on the next resume
		setIntent( new Intent() );
		
		// Retrieve saved locations from preferences
		if( prefs.contains( "projectionFromLongitude" ) && prefs.contains( "projectionFromLatitude" ) )
		{
			fromLocation = new GeoPoint( prefs.getFloat( "projectionFromLongitude", Float.NaN ), prefs.getFloat( "projectionFromLatitude", Float.NaN ) );
		}
		if( prefs.contains( "projectionToLongitude" ) && prefs.contains( "projectionToLatitude" ) )
		{
			toLocation = new GeoPoint( prefs.getFloat( "projectionToLongitude", Float.NaN ), prefs.getFloat( "projectionToLatitude", Float.NaN ) );
		}
		// Both views are redrawn last, so a change in location format settings made elsewhere
		// shows up here.
		updateFromLocationView();
		updateToLocationView();
		
		// If view is currently 'By Parameters'
		if( byParamsRadio.isChecked() )
		{
			// Opens the keyboard on the bearing field again, because onPause closed it.
			AppHelper.showKeyboardFor( this, bearingEdit );
		}
	}
}
