/*
 * Shows a vehicle's recorded trips on a Google map for a chosen time span, and lets the user pick
 * one trip from a list to redraw on its own. onCreate sets up the map, a map-type selector and a
 * loading dialog, then calls drawOnMap for today from midnight to now. The search dialog collects
 * new start and end strings in start_dateTime and end_dateTime and calls drawOnMap again.
 * drawOnMap's request callback stores the returned JSON trip array in list_Trips and draws markers
 * and coloured polylines. The list button builds its rows from that same list_Trips and hands this
 * activity to AdapterJourney as PointDrawJorney, whose pointDrawJorney redraws one trip's points
 * and closes journeyDialog. Every map access goes through getMapAsync on the MapView fragment
 * rather than a stored GoogleMap.
 */
package melbelio.cm.tractasyougo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import melbelio.cm.tractasyougo.Models.AdapterJourney;
import melbelio.cm.tractasyougo.Models.AdapterJourney.PointDrawJorney;
import melbelio.cm.tractasyougo.Models.AppLocationService;
import melbelio.cm.tractasyougo.Models.CallBack;
import melbelio.cm.tractasyougo.Models.JourneyItem;
import melbelio.cm.tractasyougo.Models.SendGet;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.karumi.expandableselector.ExpandableItem;
import com.karumi.expandableselector.ExpandableSelector;
import com.karumi.expandableselector.OnExpandableItemClickListener;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.ThemeManager;
import com.rey.material.app.TimePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * The activity is its own map callback and its own PointDrawJorney, so one instance receives the
 * initial map and also redraws single trips; its LocationListener methods are empty.
 */
@SuppressLint("NewApi")
public class JourneyActivity extends AppCompatActivity implements
		OnMapReadyCallback, LocationListener, PointDrawJorney {
	MapFragment mapFragment;
	/**
	 * Vehicle identifier read from the launching intent's "vehicle" extra and placed in the
	 * request path as given.
	 */
	String vehicle;
	/**
	 * Camera target for the first onMapReady; both draw paths overwrite these with each point they
	 * parse, so after a draw they hold the last point that parsed.
	 */
	Double latitude, longitude;
	/**
	 * Holds whichever material date or time picker builder is being set up; a confirmed date
	 * replaces it with a time picker builder.
	 */
	Dialog.Builder builder;
	boolean isLightTheme;
	/**
	 * Trip list dialog created by the list button; pointDrawJorney dismisses it after redrawing,
	 * so the list must have been opened first.
	 */
	AlertDialog journeyDialog;
	Context mContext;
	/**
	 * Same object as this, kept in a field so anonymous listeners can hand the activity to
	 * AdapterJourney.
	 */
	PointDrawJorney mPointDrawJorney;
	/**
	 * Serves as the log tag and also as the name of the private SharedPreferences file that holds
	 * user_number and user_password.
	 */
	String TAG = "TrackAsYouGO";
	SharedPreferences sharedpreferences;
	SharedPreferences.Editor editor;
	SimpleDateFormat formatter;
	/**
	 * Parses the "dd MMMyy HH:mm" strings that onCreate and the pickers produce, so both sides
	 * must keep this exact pattern.
	 */
	SimpleDateFormat formatter2;
	/**
	 * Loading dialog shown while trips are requested; each reply branch in drawOnMap dismisses it.
	 */
	android.app.Dialog dialogPos;
	private ExpandableSelector mapsExpandableSelector;
	/**
	 * Split points of the trip being drawn, each in the form "seconds:lat:lon:speed:place"; both
	 * drawOnMap and pointDrawJorney write it.
	 */
	String[] list_Msg;
	/**
	 * Trip objects from the last parsed reply, each read for listMsg and trip_distance; it starts
	 * empty, so the list dialog shows no rows before any reply arrives.
	 */
	JSONArray list_Trips = new JSONArray();

	/**
	 * Start of the search span as shown on screen; after a date is picked it holds only "dd MMMyy"
	 * until the time picker appends " HH:mm".
	 */
	String start_dateTime;
	String end_dateTime;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_journey);
		mContext = this;
		mPointDrawJorney = this;
		sharedpreferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		// Getting Editor reference before modify data of preferences
		editor = sharedpreferences.edit();

		// Get theme of prefrence
		isLightTheme = ThemeManager.getInstance().getCurrentTheme() == 0;
		builder = null;

		// initialize the Map Fragment
		mapFragment = (MapFragment) getFragmentManager().findFragmentById(
				R.id.MapView);
		// Triggers the activity's own onMapReady, which reads the latitude and longitude assigned
		// further down.
		mapFragment.getMapAsync(this);

		// Initializing Type of Maps Selector
		initializeMapsExpandableSelector();

		formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		formatter2 = new SimpleDateFormat("dd MMMyy HH:mm");
		dialogPos = new android.app.Dialog(mContext);
		// A window feature must be requested before setContentView, so this order is required.
		dialogPos.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogPos.setContentView(R.layout.dialog_display_loading);
		TextView tt = (TextView) dialogPos.findViewById(R.id.dialog_title);
		tt.setText(":: Chargement des trajets...");
		// Starting camera target for onMapReady, used until a trip draw overwrites these fields.
		latitude = 4.5;
		longitude = 9.6;
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable._icone_trajet);
		getSupportActionBar().setTitle(" Trajet");

		// call function
		vehicle = getIntent().getStringExtra("vehicle");
		// The default span runs from midnight today to now; as long as it is under 24 hours,
		// getDifferenceDays returns 1 and the span passes drawOnMap's check.
		try {
			Date startDD = new Date();
			// The Date setters move the time back to the start of the current local day;
			// milliseconds stay, but the "HH:mm" pattern drops them.
			startDD.setHours(0);
			startDD.setMinutes(0);
			startDD.setSeconds(0);
			start_dateTime = new SimpleDateFormat("dd MMMyy HH:mm")
					.format(startDD);
			end_dateTime = new SimpleDateFormat("dd MMMyy HH:mm")
					.format(new Date());
			
			((TextView) findViewById(R.id.start_date)).setText(start_dateTime);
			((TextView) findViewById(R.id.date_end)).setText(end_dateTime);

			dialogPos.show();
			// Both strings use formatter2's pattern, so drawOnMap can parse them back into the
			// same instants to the minute.
			drawOnMap(vehicle, new SimpleDateFormat("dd MMMyy HH:mm")
					.format(startDD), new SimpleDateFormat("dd MMMyy HH:mm")
					.format(new Date()));

		} catch (Exception e) {
			// Any failure here skips the initial draw, but the two buttons below are still wired.
			Log.e(TAG, "Error convert Date JourneyActivity");
		}

		findViewById(R.id.search_button).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						search_between_dates();
					}
				});

		// Opens a dialog that lists the trips of the last reply; picking one is handled by
		// AdapterJourney through mPointDrawJorney.
		findViewById(R.id.list_button).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						AlertDialog.Builder mjourneyDialog = new AlertDialog.Builder(
								mContext);
						LayoutInflater inflater = getLayoutInflater();
						View convertView = inflater.inflate(
								R.layout.dialog_journey, null);
						mjourneyDialog.setView(convertView);
						mjourneyDialog.setTitle(getString(R.string.list_trip));
						ListView lv = (ListView) convertView
								.findViewById(R.id.journey_listView);

						ArrayList<JourneyItem> tripsAdapter = new ArrayList<JourneyItem>();

						// Rows are rebuilt from list_Trips on each click, so they always follow
						// the last parsed reply.
						for (int i = 0; i < list_Trips.length(); i++) {
							try {
								// substring(1) drops the first character before splitting on a
								// literal '$'; a trip with no listMsg throws, is logged and gets
								// no row.
								String points[] = list_Trips.getJSONObject(i)
										.getString("listMsg").substring(1)
										.split("\\$");
								// Trips that start and end at the same point are skipped
								if (!points[0].equals(points[points.length - 1])) {
									// The distance string is passed straight from trip_distance;
									// the last two JourneyItem arguments are empty strings.
									tripsAdapter.add(new JourneyItem(points,
											list_Trips.getJSONObject(i)
													.getString("trip_distance"),
											"" , ""));
								}
							} catch (Exception e) {
								Log.e(TAG, "Journey List :: " + e.getMessage());
							}
						}

						AdapterJourney notif_adapter = new AdapterJourney(
								JourneyActivity.this, tripsAdapter,
								mPointDrawJorney);
						lv.setAdapter(notif_adapter);

						// The positive button has an empty handler, so it only closes the dialog.
						mjourneyDialog.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						// The shown dialog is kept so pointDrawJorney can dismiss it once a trip
						// is redrawn.
						journeyDialog = mjourneyDialog.show();
					}
				});

	}

	/**
	 * Fills the selector with two titles. A click on index 1 or 2 swaps that item into position 0,
	 * then sets the map type from the title of the clicked item.
	 */
	private void initializeMapsExpandableSelector() {
		mapsExpandableSelector = (ExpandableSelector) findViewById(R.id.type_map);
		List<ExpandableItem> expandableItems = new ArrayList<ExpandableItem>();
		expandableItems.add(new ExpandableItem("Hy"));
		expandableItems.add(new ExpandableItem("No"));
		mapsExpandableSelector.showExpandableItems(expandableItems);
		mapsExpandableSelector
				.setOnExpandableItemClickListener(new OnExpandableItemClickListener() {
					@Override
					public void onExpandableItemClickListener(int index,
							View view) {
						// Index 0 is the head item; clicking it matches no case and only collapses
						// the selector.
						switch (index) {
						case 1:
							final ExpandableItem firstItem = mapsExpandableSelector
									.getExpandableItem(1);
							swipeFirstItem(1, firstItem);
							((MapFragment) getFragmentManager()
									.findFragmentById(R.id.MapView))
									.getMapAsync(new OnMapReadyCallback() {

										@Override
										public void onMapReady(GoogleMap map) {
											// The title decides the map type, not the index,
											// because the swaps move titles between positions.
											if (firstItem.getTitle().equals(
													"No")) {
												map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
											} else {
												map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
											}
										}
									});
							break;
						case 2:
							final ExpandableItem secondItem = mapsExpandableSelector
									.getExpandableItem(2);
							swipeFirstItem(2, secondItem);
							((MapFragment) getFragmentManager()
									.findFragmentById(R.id.MapView))
									.getMapAsync(new OnMapReadyCallback() {

										@Override
										public void onMapReady(GoogleMap map) {
											if (secondItem.getTitle().equals(
													"Hy")) {
												map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
											} else {
												map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
											}
										}
									});
							break;
						}
						mapsExpandableSelector.collapse();
					}

					// Item 0 is read before the first update so it can still be written into the
					// clicked position afterwards.
					private void swipeFirstItem(int position,
							ExpandableItem clickedItem) {
						ExpandableItem firstItem = mapsExpandableSelector
								.getExpandableItem(0);
						mapsExpandableSelector.updateExpandableItem(0,
								clickedItem);
						mapsExpandableSelector.updateExpandableItem(position,
								firstItem);
					}
				});
	}

	/**
	 * Parses the two "dd MMMyy HH:mm" strings, rejects spans for which getDifferenceDays returns 2
	 * or more, and otherwise requests trips for vehicleName. The callback replaces list_Trips,
	 * clears the map, draws each trip and fits the camera.
	 */
	public void drawOnMap(final String vehicleName, final String startDate_,
			final String endDate_) {
		dialogPos.setCanceledOnTouchOutside(false);
		dialogPos.show();
		Date startDate = new Date();
		Date endDate = new Date();
		try {
			// End is parsed before start, so a failure there leaves endDate at the current time;
			// the catch then retries only the start string, with the same pattern.
			endDate = formatter2.parse(endDate_);
			startDate = formatter2.parse(startDate_);
		} catch (ParseException e) {
			try {
				startDate = new SimpleDateFormat("dd MMMyy HH:mm")
						.parse(startDate_);
			} catch (Exception e2) {
				Log.e(TAG, "Error 3 " + e2.getMessage());
			}
		}
		Log.i(TAG, "Intervalle " + startDate + " - " + endDate);
		Log.e(TAG, "Intervalle " + getDifferenceDays(startDate, endDate));

		// getDifferenceDays adds one to whole days, so only spans under 24 hours pass: 00:00 to
		// 23:59 gives 0+1=1, while 00:00 to 00:00 the next day gives 1+1=2 and shows the interval
		// error.
		if (getDifferenceDays(startDate, endDate) < 2) {

			SendGet request = new SendGet(new CallBack() {
				public void run(Object obj) {
					try {
						// A reply that is not a String, or a JSON parse failure, lands in the
						// outer catch, which shows the connection error dialog.
						final String response = (String) obj;
						// The two subscription texts are matched as substrings before the reply is
						// parsed as JSON, and each shows its own dialog.
						if (response.contains("No valid souscription")) {
							dialogPos.dismiss();
							new AlertDialog.Builder(mContext)
									.setTitle("Erreur Souscription")
									.setMessage(
											"Aucun forfait n'a été souscrit pour cette unité")
									.setPositiveButton(
											"FERMER",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											})
									.setIcon(android.R.drawable.ic_delete)
									.show();
						} else {
							if (response.contains("on period request")) {
								dialogPos.dismiss();
								new AlertDialog.Builder(mContext)
										.setTitle("Aucune Souscription")
										.setMessage(
												"Aucun forfait n'a été souscrit pour cette unité, durant cette période")
										.setPositiveButton(
												"FERMER",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
													}
												})
										.setIcon(android.R.drawable.ic_delete)
										.show();
							} else {
								// This replaces the trips that the list button reads, even if
								// drawing them below fails.
								list_Trips = new JSONArray(response);
								MapFragment fragment = (MapFragment) getFragmentManager()
										.findFragmentById(R.id.MapView);

								// Trip i is drawn in arrColor[i % 4], so a fifth trip is red
								// again.
								final int arrColor[] = { Color.RED,
										Color.BLUE, Color.MAGENTA, Color.CYAN };
								fragment.getMapAsync(new OnMapReadyCallback() {
									@Override
									public void onMapReady(GoogleMap googleMap) {

										// Clears the markers and lines of any earlier search,
										// single-trip draw or position marker before redrawing.
										googleMap.clear();
										// bounds stays null until a point parses; it is rebuilt
										// after every include, so it covers every parsed point of
										// every trip drawn so far.
										LatLngBounds bounds = null;
										LatLngBounds.Builder b = new LatLngBounds.Builder();
										for (int i = 0; i < list_Trips
												.length(); i++) {
											try {
												list_Msg = list_Trips
														.getJSONObject(i)
														.getString("listMsg")
														.substring(1)
														.split("\\$");
												// Trips that start and end at the same point are skipped
												if (!list_Msg[0]
														.equals(list_Msg[list_Msg.length - 1])) {
													ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
													// About ten intermediate markers per trip
													int step = 1;
													if (list_Msg.length > 10)
														step = list_Msg.length / 10;
													for (int j = 0; j < list_Msg.length; j++) {
														try {
															// Fields split on ':' are seconds, latitude,
															// longitude, speed and place. A point whose first
															// four fields do not parse is skipped entirely; one
															// whose timestamp alone fails still joins the bounds
															// and line but gets no marker.
															latitude = Double
																	.parseDouble(list_Msg[j]
																			.split(":")[1]);
															longitude = Double
																	.parseDouble(list_Msg[j]
																			.split(":")[2]);
															double speed = Double
																	.parseDouble(list_Msg[j]
																			.split(":")[3]);
															String place = list_Msg[j]
																	.split(":")[4];

															b.include(new LatLng(
																	latitude,
																	longitude));
															bounds = b.build();
															latLngs.add(new LatLng(
																	latitude,
																	longitude));
															// Appending "000" turns the seconds field into
															// milliseconds: "60" becomes 60000, one minute after
															// the epoch.
															Date netDate = new Date(
																	Long.parseLong(list_Msg[j]
																			.split(":")[0]
																			+ "000"));
															// (j + step) % step equals j % step. The branches
															// are tested in order, so the last point gets the
															// red end marker only when its index is not a
															// multiple of step: with 35 points j=34 is red, with
															// 31 points j=30 takes the azure branch, and with 10
															// or fewer points every point after the first is
															// azure.
															if (((j + step) % step == 0)
																	&& j != 0) {
																MarkerOptions marker = new MarkerOptions()
																		.position(
																				new LatLng(
																						latitude,
																						longitude))
																		.title(new SimpleDateFormat(
																				"HH:mm")
																				.format(netDate)
																				+ " :: "
																				+ speed
																				+ "km/h")
																		.snippet(
																				place)
																		.icon(BitmapDescriptorFactory
																				.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
																googleMap
																		.addMarker(marker);
															} else if (j == 0) {
																MarkerOptions marker = new MarkerOptions()
																		.position(
																				new LatLng(
																						latitude,
																						longitude))
																		.title(new SimpleDateFormat(
																				"HH:mm")
																				.format(netDate)
																				+ " :: "
																				+ speed
																				+ "km/h")
																		.snippet(
																				"Début: "
																						+ place)
																		.icon(BitmapDescriptorFactory
																				.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
																googleMap
																		.addMarker(marker);
															} else if (j == (list_Msg.length - 1)) {
																MarkerOptions marker = new MarkerOptions()
																		.position(
																				new LatLng(
																						latitude,
																						longitude))
																		.title(new SimpleDateFormat(
																				"HH:mm")
																				.format(netDate)
																				+ " :: "
																				+ speed
																				+ "km/h")
																		.snippet(
																				"Fin: "
																						+ place)
																		.icon(BitmapDescriptorFactory
																				.defaultMarker(BitmapDescriptorFactory.HUE_RED));
																googleMap
																		.addMarker(marker);
															}
														} catch (Exception e) {
															Log.i(TAG,
																	"Read points response "
																			+ e.getMessage());
														}
													}
													// Joins consecutive parsed points with 3 px segments
													// in the trip's colour; a trip with fewer than two
													// parsed points draws no line.
													for (int k = 0; k < latLngs
															.size() - 1; k++) {
														PolylineOptions line = new PolylineOptions()
																.add(latLngs
																		.get(k),
																		latLngs.get(k + 1))
																.width(3)
																.color(arrColor[i % arrColor.length]);
														googleMap
																.addPolyline(line);
													}
												}
											} catch (Exception e) {
												Log.i(TAG,
														"Wialon- Response ErrorF "
																+ e.getMessage());
											}
										}

										// Dismissed after every trip is processed, since errors
										// inside the loop are only logged.
										dialogPos.dismiss();
										DisplayMetrics displayMetrics = getResources()
												.getDisplayMetrics();
										// width - 100 and height - 400 are passed as the size of
										// the area the bounds must fit, with 5 px padding.
										int width = displayMetrics.widthPixels;
										int height = displayMetrics.heightPixels;
										// No camera move and no dialog when the array is empty or
										// when any trip's serialized form contains "nbMsg":0.
										if (list_Trips.length() > 0 && !list_Trips.toString().contains("\"nbMsg\":0")) {
											// Trips came back but no point parsed, or every trip
											// started and ended on the same entry.
											if (bounds == null) {
												new AlertDialog.Builder(mContext)
														.setTitle("Aucun Trajet")
														.setMessage(
																"Aucun trajet trouvé pour cette période")
														.setPositiveButton(
																"FERMER",
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																	}
																})
														.setIcon(
																android.R.drawable.ic_delete)
														.show();
											} else {
												googleMap
														.animateCamera(CameraUpdateFactory
																.newLatLngBounds(
																		bounds,
																		width - 100,
																		height - 400,
																		5));
											}
										}
									}
								});

							}
						}
					} catch (Exception e) {
						dialogPos.dismiss();
						new AlertDialog.Builder(mContext)
								.setTitle("Erreur de connexion")
								.setMessage(
										"Impossible de joindre le serveur veuillez réessayer plus tard")
								.setPositiveButton("FERMER",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).setIcon(android.R.drawable.ic_delete)
								.show();
					}
				}
			});

			// Path segments are the URL-encoded user number and password from preferences, with
			// empty values when missing, then the vehicle as given, then both dates reformatted
			// with numeric months as "dd MM yy HH:mm".
			request.execute(new String[] { "entities.customer/trajetUser/"
					+ Uri.encode(sharedpreferences.getString("user_number", "")) + "/"
					+ Uri.encode(sharedpreferences.getString("user_password", "")) + "/"
					+ vehicleName + "/"
					+ new SimpleDateFormat("dd MM yy HH:mm").format(startDate)
					+ "/"
					+ new SimpleDateFormat("dd MM yy HH:mm").format(endDate) });

		} else {
			// Spans of a day or more never reach the server; only the interval error is shown.
			dialogPos.dismiss();
			new AlertDialog.Builder(mContext)
					.setTitle("Erreur Intervalle")
					.setMessage(
							"Veuillez spécifier un intervalle d'au plus 24h.")
					.setPositiveButton("FERMER",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).setIcon(android.R.drawable.ic_delete).show();
			Log.e(TAG, "Veuillez spécifier un intervalle d'au plus 24h");
		}

	}

	/**
	 * Implementation interface
	 */
	@Override
	public void pointDrawJorney(String[] points) {
		// Stores the given points in list_Msg, which drawOnMap also writes, then clears the map
		// and redraws just this trip in red. Parsing, marker spacing and marker colours follow the
		// same rules as drawOnMap.
		list_Msg = points;
		((MapFragment) getFragmentManager().findFragmentById(R.id.MapView))
				.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						googleMap.clear();
						LatLngBounds bounds = null;
						LatLngBounds.Builder b = new LatLngBounds.Builder();

						// Same spacing as drawOnMap: 35 points give step 3; 10 or fewer give step
						// 1.
						int step = 1;
						if (list_Msg.length > 10)
							step = list_Msg.length / 10;
						ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
						for (int j = 0; j < list_Msg.length; j++) {
							try {
								latitude = Double.parseDouble(list_Msg[j]
										.split(":")[1]);
								longitude = Double.parseDouble(list_Msg[j]
										.split(":")[2]);
								double speed = Double.parseDouble(list_Msg[j]
										.split(":")[3]);
								String place = list_Msg[j].split(":")[4];

								b.include(new LatLng(latitude, longitude));
								bounds = b.build();
								latLngs.add(new LatLng(latitude, longitude));

								Date netDate = new Date(Long.parseLong(list_Msg[j]
										.split(":")[0] + "000"));

								if ((((j + step) % step) == 0) && j != 0) {

									MarkerOptions marker = new MarkerOptions()
											.position(
													new LatLng(latitude,
															longitude))
											.title(new SimpleDateFormat("HH:mm")
													.format(netDate)
													+ " :: "
													+ speed
													+ "km/h")
											.snippet(place)
											.icon(BitmapDescriptorFactory
													.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
									googleMap.addMarker(marker);

								} else if (j == 0) {
									MarkerOptions marker = new MarkerOptions()
											.position(
													new LatLng(latitude,
															longitude))
											.title(new SimpleDateFormat("HH:mm")
													.format(netDate)
													+ " :: "
													+ speed
													+ "km/h")
											.snippet("Début: " + place)
											.icon(BitmapDescriptorFactory
													.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
									googleMap.addMarker(marker);

								} else if (j == (list_Msg.length - 1)) {
									MarkerOptions marker = new MarkerOptions()
											.position(
													new LatLng(latitude,
															longitude))
											.title(new SimpleDateFormat("HH:mm")
													.format(netDate)
													+ " :: "
													+ speed
													+ "km/h")
											.snippet("Fin: " + place)
											.icon(BitmapDescriptorFactory
													.defaultMarker(BitmapDescriptorFactory.HUE_RED));
									googleMap.addMarker(marker);
								}
							} catch (Exception e) {
								Log.i(TAG, "Read points response "
										+ e.getMessage());
							}
						}

						for (int k = 0; k < latLngs.size() - 1; k++) {
							PolylineOptions line = new PolylineOptions()
									.add(latLngs.get(k), latLngs.get(k + 1))
									.width(3).color(Color.RED);
							googleMap.addPolyline(line);
						}

						DisplayMetrics displayMetrics = getResources()
								.getDisplayMetrics();
						int width = displayMetrics.widthPixels;
						int height = displayMetrics.heightPixels;
						// The camera fits the bounds only when the first and last raw entries
						// differ, the same test the list uses to skip a trip.
						if (list_Msg.length > 0) {
							if (!list_Msg[0]
									.equals(list_Msg[list_Msg.length - 1])) {
								googleMap
										.animateCamera(CameraUpdateFactory
												.newLatLngBounds(bounds,
														width - 100,
														height - 400, 5));
							}
						}
						// Closes the list dialog the points were picked from; only the list button
						// sets journeyDialog.
						journeyDialog.dismiss();
					}
				});
	}

	/**
	 * Picker dates for search Journey
	 */

	public void search_between_dates() {

		// Builds a new interval dialog on each call, prefilled from the activity's displayed start
		// and end texts; each confirmed pick updates both those texts and the dialog labels.
		final android.app.Dialog dialog = new android.app.Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_interval_date);
		dialog.show();

		((TextView) dialog.findViewById(R.id.date_start))
				.setText(((TextView) findViewById(R.id.start_date)).getText());
		((TextView) dialog.findViewById(R.id.date_end))
				.setText(((TextView) findViewById(R.id.date_end)).getText());

		// Pick Start Date
		dialog.findViewById(R.id.date_start_btn).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Date then time: confirming the date stores "dd MMMyy" in start_dateTime
						// and opens a time picker whose confirm appends " HH:mm". If the time
						// picker is cancelled, start_dateTime keeps only the date, and formatter2
						// throws when drawOnMap parses it.
						builder = new DatePickerDialog.Builder(isLightTheme ? R.style.Material_App_Dialog_DatePicker_Light
								: R.style.Material_App_Dialog_DatePicker) {
							@Override
							public void onPositiveActionClicked(
									DialogFragment fragment) {
								DatePickerDialog dialog1 = (DatePickerDialog) fragment
										.getDialog();

								start_dateTime = dialog1
										.getFormattedDate(new SimpleDateFormat(
												"dd MMMyy"));
								super.onPositiveActionClicked(fragment);

								// Pick time when Pick Date Done !!
								builder = new TimePickerDialog.Builder(
										isLightTheme ? R.style.Material_App_Dialog_TimePicker_Light
												: R.style.Material_App_Dialog_TimePicker,
										24, 00) {
									@Override
									public void onPositiveActionClicked(
											DialogFragment fragment) {
										TimePickerDialog dialog2 = (TimePickerDialog) fragment
												.getDialog();

										super.onPositiveActionClicked(fragment);
										// start_dateTime was just reset to a bare date by the date
										// step, so repeated picks do not stack several times.
										start_dateTime += " "
												+ dialog2.getFormattedTime(new SimpleDateFormat(
														"HH:mm"));
										((TextView) findViewById(R.id.start_date))
												.setText(start_dateTime);
										((TextView) dialog
												.findViewById(R.id.date_start))
												.setText(start_dateTime);
									}

									@Override
									public void onNegativeActionClicked(
											DialogFragment fragment) {
										super.onNegativeActionClicked(fragment);
									}
								};
								// The positive handler above copies the chosen time; the negative
								// one only closes the picker.
								builder.positiveAction("OK").negativeAction(
										"ANNULER");
								DialogFragment fragmentTimePick = DialogFragment
										.newInstance(builder);
								fragmentTimePick
										.show(getSupportFragmentManager()
												.beginTransaction(), null);
							}

							@Override
							public void onNegativeActionClicked(
									DialogFragment fragment) {
								super.onNegativeActionClicked(fragment);
							}
						};
						builder.positiveAction("OK").negativeAction("ANNULER");
						DialogFragment fragmentDatePick = DialogFragment
								.newInstance(builder);
						fragmentDatePick.show(getSupportFragmentManager()
								, "dialogs");

					}
				});

		// Picker End Date
		dialog.findViewById(R.id.date_end_btn).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Mirrors the start picker for end_dateTime and the two date_end labels.
						builder = new DatePickerDialog.Builder(isLightTheme ? R.style.Material_App_Dialog_DatePicker_Light
								: R.style.Material_App_Dialog_DatePicker) {
							@Override
							public void onPositiveActionClicked(
									DialogFragment fragment) {
								DatePickerDialog dialog1 = (DatePickerDialog) fragment
										.getDialog();
								end_dateTime = dialog1
										.getFormattedDate(new SimpleDateFormat(
												"dd MMMyy"));
								super.onPositiveActionClicked(fragment);

								// Pick time when Pick Date Done !!
								builder = new TimePickerDialog.Builder(
										isLightTheme ? R.style.Material_App_Dialog_TimePicker_Light
												: R.style.Material_App_Dialog_TimePicker,
										24, 00) {
									@Override
									public void onPositiveActionClicked(
											DialogFragment fragment) {
										TimePickerDialog dialog2 = (TimePickerDialog) fragment
												.getDialog();

										super.onPositiveActionClicked(fragment);
										end_dateTime += " "
												+ dialog2.getFormattedTime(new SimpleDateFormat(
														"HH:mm"));
										((TextView) findViewById(R.id.date_end))
												.setText(end_dateTime);
										((TextView) dialog
												.findViewById(R.id.date_end))
												.setText(end_dateTime);

									}

									@Override
									public void onNegativeActionClicked(
											DialogFragment fragment) {
										super.onNegativeActionClicked(fragment);
									}
								};
								builder.positiveAction("OK").negativeAction(
										"ANNULER");
								DialogFragment fragmentTimePick = DialogFragment
										.newInstance(builder);
								fragmentTimePick
										.show(getSupportFragmentManager()
												, null);
							}

							@Override
							public void onNegativeActionClicked(
									DialogFragment fragment) {
								super.onNegativeActionClicked(fragment);
							}
						};
						builder.positiveAction("OK").negativeAction("ANNULER");
						DialogFragment fragmentDatePick = DialogFragment
								.newInstance(builder);
						fragmentDatePick.show(getSupportFragmentManager()
								, null);

					}
				});

		dialog.findViewById(R.id.launch_search).setOnClickListener(
				new OnClickListener() {

					@Override
					@SuppressLint("SimpleDateFormat")
					public void onClick(View v) {
						// Sends whatever strings the pickers left; if no picker was used, these
						// are the values onCreate set.
						drawOnMap(vehicle, start_dateTime, end_dateTime);
						// Closed after drawOnMap starts, so the loading dialog is shown while this
						// one closes.
						dialog.dismiss();
					}
				});

		dialog.findViewById(R.id.close_dialog).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

	}

	// Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_position, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles the position action and the home arrow; other items go to the superclass.
		switch (item.getItemId()) {
		case R.id.action_position:
			LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);

			// With GPS off, this opens the system location settings instead of locating; nothing
			// here retries once the user comes back.
			if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				Intent intent = new Intent(
						android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			} else {
				// A null location shows only a toast; no later lookup is scheduled here.
				Location location = new AppLocationService(mContext)
						.getLocation(LocationManager.GPS_PROVIDER);
				if (location != null) {
					final Double lat = location.getLatitude();
					final Double lon = location.getLongitude();
					((MapFragment) getFragmentManager().findFragmentById(
							R.id.MapView))
							.getMapAsync(new OnMapReadyCallback() {
								@Override
								public void onMapReady(GoogleMap googleMap) {
									googleMap.getUiSettings()
											.setZoomGesturesEnabled(true);
									googleMap.getUiSettings()
											.setMyLocationButtonEnabled(true);
									// Zooms to 12 on the current position and adds an orange
									// marker on top of any trips already drawn, without clearing
									// them.
									CameraPosition cameraPosition = new CameraPosition.Builder()
											.target(new LatLng(lat, lon))
											.zoom(12).build();
									googleMap
											.animateCamera(CameraUpdateFactory
													.newCameraPosition(cameraPosition));
									MarkerOptions marker = new MarkerOptions()
											.position(new LatLng(lat, lon))
											.title("Ma Position")
											.icon(BitmapDescriptorFactory
													.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
									googleMap.addMarker(marker);

								}
							});

				} else
					Toast.makeText(mContext, "Recherche de votre position...",
							Toast.LENGTH_LONG).show();
			}
			return true;
		case android.R.id.home:
			// The up arrow behaves like the back button.
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// récuperer difference entre deux dates (date2-date1) resultat en jours, plus un
	public int getDifferenceDays(Date d1, Date d2) {
		// Integer division truncates toward zero: 23h59 gives 0+1=1, 25h gives 1+1=2, and an end 5
		// hours before the start also gives 0+1=1.
		long diffInMillisec = d2.getTime() - d1.getTime();
		long diffDays = diffInMillisec / (24 * 60 * 60 * 1000) + 1;
		return (int) diffDays;
	}

	/**
	 * Location callbacks do nothing; the position is read on demand through AppLocationService in
	 * onOptionsItemSelected.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	/**
	 * Runs for the getMapAsync call in onCreate: hybrid type, zoom 17 around latitude and
	 * longitude, and a default marker with an empty title. The selector's first item, Hy, matches
	 * this starting type.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onMapReady(GoogleMap googleMap) {
		googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		googleMap.getUiSettings().setZoomGesturesEnabled(true);
		googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		CameraPosition cameraPosition = new CameraPosition.Builder().target(
				new LatLng(latitude, longitude)).zoom(17).build();
		googleMap
				.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		MarkerOptions marker = new MarkerOptions().position(
				new LatLng(latitude, longitude)).title("");
		googleMap.addMarker(marker);

	}
}
