/*
 * Shows one expandable item per vehicle in the stored fleet, with the geofences attached to that
 * vehicle as sub-items and, for each one, a dialog of past crossings. onCreate sends the
 * notification-history request and then calls createItems, which sends one vehicle-geofence
 * request per vehicle plus one for every existing geofence; each vehicle callback builds its item
 * through addItem. Sub-items are removed through remove_geofence in configureSubItem and added
 * through showInsertDialog, which offers geofences the vehicle lacks and calls OnItemCreated after
 * each accepted add_geofence. The fields are shared scratch state that these callbacks read and
 * overwrite.
 */
package melbelio.cm.tractasyougo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import melbelio.cm.tractasyougo.Models.AdapterGeofence;
import melbelio.cm.tractasyougo.Models.CallBack;
import melbelio.cm.tractasyougo.Models.Geofence;
import melbelio.cm.tractasyougo.Models.SendGet;

import com.diegodobelo.expandingview.ExpandingItem;
import com.diegodobelo.expandingview.ExpandingList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeofenceActivity extends AppCompatActivity {

	/**
	 * Container that addItem appends one ExpandingItem to for each vehicle response.
	 */
	private ExpandingList mExpandingList;
	Context mContext;
	/**
	 * Raw response text, overwritten by both the vehicle-geofence and add_geofence callbacks.
	 */
	String response = "";
	JSONObject responseJSON_Itt;
	JSONArray responseJSONArr;
	JSONObject responseJSON_Itt2;
	JSONArray responseJSONArr2;
	SharedPreferences sharedpreferences;
	String register;
	/**
	 * Reused as the per-vehicle geofence list in createItems and as the list of all geofence names
	 * in showInsertDialog.
	 */
	ArrayList<String> myGeofenceList;
	String[] myGeofence;
	/**
	 * One loading dialog shared by loading, removal and activation; only its title text changes
	 * between uses.
	 */
	Dialog dialogPos;
	/**
	 * JSON array text of every existing geofence, set by the last request in createItems and read
	 * by showInsertDialog.
	 */
	String listGeofence;
	int colorRes;
	/**
	 * Names offered in the insert dialog, indexed by the position the multi-choice listener
	 * receives.
	 */
	CharSequence[] geofenceList;
	AlertDialog dialogGeoFnc;
	/**
	 * History entries matched in addItem; stays null if the body contained "No Notifications" or
	 * failed to parse.
	 */
	JSONArray history_notifications_JSONArr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_geofences);
		mContext = this;
		sharedpreferences = mContext.getSharedPreferences("TrackAsYouGO",
				Context.MODE_PRIVATE);
		dialogPos = new Dialog(mContext);
		dialogPos.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogPos.setContentView(R.layout.dialog_display_loading);
		((TextView) dialogPos.findViewById(R.id.dialog_title))
				.setText(":: Chargement Géofence...");
		getSupportActionBar().setIcon(R.drawable._icon_geofence);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(" GéoFence");

		mExpandingList = (ExpandingList) findViewById(R.id.expanding_list_main);

		new SendGet(new CallBack() {
			@Override
			public void run(Object result) {
				try {

					// A body containing "No Notifications" leaves the array unset, so addItem's
					// outer catch logs and every sub-item count stays 0.
					if (!result.toString().contains("No Notifications")) {
						history_notifications_JSONArr = new JSONArray(
								(String) result);

					}
				} catch (Exception e) {
					Log.e("TrackAsYouGO", " Err Geo " + e.getMessage());
					history_notifications_JSONArr = null;
					// The connection-error dialog is skipped when the exception text carries the
					// server's no-notifications error.
					if (!e.getMessage().contains(
							"errors\":\"no notifications")) {
						new AlertDialog.Builder(mContext)
								.setTitle("Erreur de connexion")
								.setMessage(
										"Impossible de joindre le serveur veuillez réessayer plus tard")
								.setPositiveButton("FERMER",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										})
								.setIcon(android.R.drawable.ic_delete).show();
					}
				}
			}
		})
				.execute(
						"entities.customer/historynotifications/"
								+ Uri.encode(sharedpreferences
										.getString("user_number", ""))
								+ "/"
								+ Uri.encode(sharedpreferences.getString(
										"user_password", "")) + "/7");

		// Runs right after the history request is sent, not from its callback, so addItem may see
		// history_notifications_JSONArr still null.
		createItems();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	private void createItems() {
		try {
			// The loading dialog cannot be closed by an outside touch; it is dismissed by the
			// all-geofence callback or by the catch below.
			dialogPos.setCanceledOnTouchOutside(false);
			dialogPos.show();

			// The default "Mes Véhicules" is not a JSON array, so with no stored fleet this
			// constructor throws and the catch shows the unknown-error dialog.
			responseJSONArr = new JSONArray(sharedpreferences.getString(
					"ma_flotte", "Mes Véhicules"));
			for (int i = 0; i < responseJSONArr.length(); i++) {
				responseJSON_Itt = responseJSONArr.getJSONObject(i);
				// Colors cycle every five vehicles: index 0 gets color1, index 7 gets 7 % 5 = 2,
				// so color3.
				if (i % 5 == 0)
					colorRes = R.color.color1;
				if (i % 5 == 1)
					colorRes = R.color.color2;
				if (i % 5 == 2)
					colorRes = R.color.color3;
				if (i % 5 == 3)
					colorRes = R.color.color4;
				if (i % 5 == 4)
					colorRes = R.color.color5;
				myGeofenceList = new ArrayList<String>();
				myGeofence = new String[0];
				register = responseJSON_Itt.getString("register");
				// register and colorRes go into the request so the callback can recover them from
				// the response, because later loop iterations overwrite the fields.
				new SendGet(register, colorRes, new CallBack() {
					@Override
					public void run(Object result) {
						response = (String) result;
						try {
							// Expects three "@@"-separated parts: the register, the color resource
							// id and a JSON object whose "result" string holds the geofence names
							// array.
							register = response.split("@@")[0];
							colorRes = Integer
									.parseInt(response.split("@@")[1]);
							response = response.split("@@")[2];
							responseJSON_Itt2 = new JSONObject(response);
							responseJSONArr2 = new JSONArray(
									responseJSON_Itt2.getString("result"));
							myGeofenceList.clear();
							for (int i = 0; i < responseJSONArr2.length(); i++) {
								// Entries with the "Geofence do not exist" text are dropped, so a
								// vehicle without geofences gets an item with zero sub-items.
								if (!responseJSONArr2.getString(i).contains(
										"Geofence do not exist for the vehicle"))
									myGeofenceList.add(responseJSONArr2
											.getString(i));
							}
							myGeofence = new String[myGeofenceList.size()];
							for (int j = 0; j < myGeofenceList.size(); j++) {
								myGeofence[j] = myGeofenceList.get(j);
							}
							int nb_notif = 0;
							// Counts stored alarm entries for this register from geofence_alrm2,
							// falling back to geofence_alrm when that array is empty; an unset key
							// is "", which fails to parse and leaves the count as reached.
							try {
								JSONArray responseJSONArr = new JSONArray(
										sharedpreferences.getString(
												"geofence_alrm2", ""));
								if (responseJSONArr.length() == 0)
									responseJSONArr = new JSONArray(
											sharedpreferences.getString(
													"geofence_alrm",
													""));
								for (int i = 0; i < responseJSONArr.length(); i++) {
									if (responseJSONArr.getJSONObject(i)
											.getString("immatriculation")
											.equals(register))
										nb_notif++;
								}
							} catch (Exception e) {
							}
							// Reached only if parsing succeeded; any failure above goes to the
							// empty catch and this vehicle gets no item.
							addItem(register, myGeofence, colorRes, nb_notif,
									R.drawable.ic_explore);
						} catch (Exception e) {
						}

					}
				}).execute(
						"entities.customer/vehiclegeofence/"
								+ Uri.encode(sharedpreferences.getString(
										"user_number", "")) + "/"
								+ Uri.encode(sharedpreferences.getString(
										"user_password", "")) + "/"
								+ register);

			}
			// The list of every existing geofence feeds showInsertDialog; its callback closes the
			// loading dialog without waiting for the vehicle requests.
			new SendGet(new CallBack() {
				@Override
				public void run(Object result) {
					listGeofence = (String) result;
					dialogPos.dismiss();
				}
			}).execute("entities.geofence/geofence/allexistgeofence");
		} catch (Exception e) {
			dialogPos.dismiss();
			new AlertDialog.Builder(mContext)
					.setTitle("Erreur Inconnue")
					.setMessage("Veuillez réessayer plus trad")
					.setPositiveButton("FERMER",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setIcon(android.R.drawable.ic_lock_power_off).show();
			// The dialog above has already told the user; the stack trace goes to the log.
			e.printStackTrace();
		}
	}

	/**
	 * Builds one vehicle item with a sub-item per geofence name, each able to open its matching
	 * notifications, plus an add button leading to showInsertDialog.
	 */
	private void addItem(final String title, final String[] subItems,
			int colorRes, int nb_notif, int iconRes) {
		final ExpandingItem item = mExpandingList
				.createNewItem(R.layout.expanding_layout);
		if (item != null) {
			// Converts history timestamps from full year-month-day seconds form into the shorter
			// day.month-name hour:minute display form.
			final SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			final SimpleDateFormat formatter2 = new SimpleDateFormat(
					"dd.MMM HH:mm");
			item.setIndicatorColorRes(colorRes);
			item.setIndicatorIconRes(iconRes);
			((TextView) item.findViewById(R.id.title)).setText(title);
			item.findViewById(R.id.title).setSelected(true);
			// Looked up on the activity rather than on item, so this hides the first nb_notif view
			// in the activity layout.
			findViewById(R.id.nb_notif).setVisibility(View.INVISIBLE);

			// geofenceList collects this vehicle's notifications across all sub-items;
			// geofenceList2 is refilled on each click with those for the clicked sub-item.
			final List<Geofence> geofenceList = new ArrayList<Geofence>();
			final List<Geofence> geofenceList2 = new ArrayList<Geofence>();
			if (subItems != null) {
				item.createSubItems(subItems.length);
				for (int i = 0; i < item.getSubItemsCount(); i++) {
					final View view2 = item.getSubItemView(i);
					view2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Matches on the sub-item's displayed text, so it must equal the
							// geofence name stored in each Geofence.
							geofenceList2.clear();
							for (int i = 0; i < geofenceList.size(); i++) {
								if (geofenceList
										.get(i)
										.getGeofence_name()
										.equals(((TextView) view2
												.findViewById(R.id.sub_title))
												.getText().toString())) {
									geofenceList2.add(geofenceList.get(i));
								}
							}
							if (geofenceList2.size() > 0)
								showNotifDialog(geofenceList2);
							else
								Toast.makeText(mContext,
										"Aucune Notification GéoFence trouvée",
										Toast.LENGTH_SHORT).show();
						}

					});
					// Counts history entries whose immatriculation equals the vehicle title and
					// whose notificationName before "@" equals this sub-item; "Zone@IN" gets
					// presence_online, "Zone@OUT" gets presence_busy.
					int nb_notif2 = 0;
					try {
						JSONArray responseJSONArr = history_notifications_JSONArr;
						for (int j = 0; j < responseJSONArr.length(); j++) {
							// The inner catch skips only the bad entry, for example one missing a
							// key, with no "@", or with a timestamp that does not parse.
							try {
								JSONObject responseJSON = responseJSONArr
										.getJSONObject(j);
								if (responseJSON.getString("immatriculation")
										.equals(title)
										&& responseJSON
												.getString("notificationName")
												.split("@")[0]
												.equals(subItems[i])) {
									nb_notif2++;
									Date date_temp = formatter
											.parse(responseJSON
													.getString("timestamps"));
									String date_geo = formatter2
											.format(date_temp);
									if (responseJSON
											.getString("notificationName")
											.split("@")[1].equals("IN"))
										geofenceList
												.add(new Geofence(
														date_geo,
														responseJSON
																.getString("speed"),
														getResources()
																.getDrawable(
																		android.R.drawable.presence_online),
														responseJSON
																.getString("immatriculation"),
														responseJSON
																.getString("location"),
														responseJSON
																.getString("notificationName")
																.split("@")[0],
														responseJSON
																.getString("lat"),
														responseJSON
																.getString("lon")));
									else
										geofenceList
												.add(new Geofence(
														date_geo,
														responseJSON
																.getString("speed"),
														getResources()
																.getDrawable(
																		android.R.drawable.presence_busy),
														responseJSON
																.getString("immatriculation"),
														responseJSON
																.getString("location"),
														responseJSON
																.getString("notificationName")
																.split("@")[0],
														responseJSON
																.getString("lat"),
														responseJSON
																.getString("lon")));
								}
							} catch (Exception e) {
							}
						}
					} catch (Exception e1) {
						// Reached when the history array is null, so this sub-item shows a count
						// of 0.
						Log.i("TrackAsYouGO", "-- Geo Err "
								+ e1.getMessage());
					}
					configureSubItem(item, view2, subItems[i], nb_notif2);
				}
				// subItems is the array captured when the item was built; sub-items added later
				// are not in it, so the insert dialog may offer them again.
				item.findViewById(R.id.add_more_sub_items).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showInsertDialog(((TextView) item
										.findViewById(R.id.title)).getText()
										.toString(), subItems,
										new OnItemCreated() {
											@Override
											public void itemCreated(String title) {
												// A sub-item added here gets the remove handler and
												// a count of 0 but no click handler for
												// notifications.
												View newSubItem = item
														.createSubItem();
												configureSubItem(item,
														newSubItem, title, 0);
											}
										});
							}
						});
			}
		}
	}

	/**
	 * Sets the sub-item text and wires its remove button to a remove_geofence request for the
	 * item's title and this geofence name; the callback removes the view whatever the response
	 * says.
	 */
	private void configureSubItem(final ExpandingItem item, final View view,
			final String subTitle, int nb_notif) {
		((TextView) view.findViewById(R.id.sub_title)).setText(subTitle);
		view.findViewById(R.id.remove_sub_item).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((TextView) dialogPos.findViewById(R.id.dialog_title))
								.setText(":: Suppression Géofence...");
						dialogPos.setCanceledOnTouchOutside(false);
						dialogPos.show();
						new SendGet(new CallBack() {
							@Override
							public void run(Object result) {
								item.removeSubItem(view);
								dialogPos.dismiss();
							}
						})
								.execute(
										"entities.customer/remove_geofence/"
												+ Uri.encode(sharedpreferences
														.getString(
																"user_number",
																""))
												+ "/"
												+ Uri.encode(sharedpreferences
														.getString(
																"user_password",
																""))
												+ "/"
												+ ((TextView) item
														.findViewById(R.id.title))
														.getText().toString()
												+ "/" + subTitle);
					}
				});
	}

	/**
	 * Shows the given notifications in a list inside a dialog; the positive button only closes it.
	 */
	private void showNotifDialog(List<Geofence> myListOfItems) {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				mContext);
		LayoutInflater inflater = this.getLayoutInflater();
		final View convertView = inflater.inflate(R.layout.dialog_geofence,
				null);
		alertDialog.setView(convertView);
		alertDialog.setTitle("Notification(s) GéoFence");
		ListView lv = (ListView) convertView
				.findViewById(R.id.geofence_listView);
		AdapterGeofence notif_adapter = new AdapterGeofence(this, myListOfItems);
		lv.setAdapter(notif_adapter);
		alertDialog.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	/**
	 * Offers the geofences from listGeofence that are not already in subItems; OK sends one
	 * add_geofence request per checked name, and each accepted one is reported through positive.
	 */
	private void showInsertDialog(final String register,
			final String[] subItems, final OnItemCreated positive) {
		geofenceList = new String[0];
		myGeofenceList = new ArrayList<String>();
		try {
			// If listGeofence was never set or fails to parse, the exception is only logged and no
			// dialog appears.
			responseJSONArr2 = new JSONArray(listGeofence);
			for (int i = 0; i < responseJSONArr2.length(); i++) {
				responseJSON_Itt2 = responseJSONArr2.getJSONObject(i);
				myGeofenceList.add(responseJSON_Itt2.getString("geofence"));
			}

			ArrayList<String> arrList = new ArrayList<String>();

			// Set difference by name: all geofences A, B, C with subItems B offers A and C.
			for (int j = 0; j < myGeofenceList.size(); j++) {
				boolean found = false;
				for (int i = 0; i < subItems.length; i++) {
					if (subItems[i].equals(myGeofenceList.get(j))) {
						found = true;
						break;
					}
				}
				if (!found)
					arrList.add(myGeofenceList.get(j));
			}
			geofenceList = new String[arrList.size()];
			for (int i = 0; i < arrList.size(); i++) {
				geofenceList[i] = arrList.get(i);
			}
			// the user can check multiple items
			final ArrayList<String> seletedItems = new ArrayList<String>();

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("GéoFence Disponible ");
			// add a checkbox list
			builder.setMultiChoiceItems(geofenceList, null,
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int indexSelected, boolean isChecked) {
							if (isChecked) {
								// If the user checked the item, add it to the
								// selected items
								seletedItems.add(geofenceList[indexSelected]
										+ "");
							} else {
								// Else, if the item is already in the list,
								// remove it
								seletedItems.remove(geofenceList[indexSelected]
										+ "");
							}
						}
					});
			// add OK and Cancel buttons
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// user clicked OK
							for (int i = 0; i < seletedItems.size(); i++) {
								((TextView) dialogPos
										.findViewById(R.id.dialog_title))
										.setText(":: Activation Géofence...");
								dialogPos.setCanceledOnTouchOutside(false);
								dialogPos.show();
								// Passing the name lets the callback read it back as the first
								// "@@" part of the response, ahead of the JSON.
								SendGet request = new SendGet(seletedItems
										.get(i), new CallBack() {
									@Override
									public void run(Object result) {
										response = (String) result;
										try {
											String gf_add = response.split("@@")[0];
											response = response.split("@@")[1];
											responseJSON_Itt = new JSONObject(
													response);
											dialogPos.dismiss();
											// The "Souscription Incorrect" reply shows a
											// subscription alert naming the geofence; any other
											// parsed reply adds it as a sub-item.
											if (responseJSON_Itt.getString(
													"geofence").equals(
													"Souscription Incorrect"))
												new AlertDialog.Builder(
														mContext)
														.setTitle(
																"Impossible d'appliquer "
																		+ gf_add)
														.setMessage(
																"Veuillez souscrire à un forfait")
														.setPositiveButton(
																"FERMER",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																	}
																})
														.setIcon(
																android.R.drawable.ic_menu_info_details)
														.show();
											else
												positive.itemCreated(gf_add);
										} catch (Exception e) {
											dialogPos.dismiss();
										}
									}
								});
								request.execute(
										"entities.customer/add_geofence/"
												+ Uri.encode(sharedpreferences.getString(
														"user_number",
														""))
												+ "/"
												+ Uri.encode(sharedpreferences.getString(
														"user_password",
														"")) + "/" + register
												+ "/" + seletedItems.get(i));
							}
						}
					});
			builder.setNegativeButton("Annuler",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// removes the AlertDialog in the screen
						}
					});
			dialogGeoFnc = builder.create();
			dialogGeoFnc.show();
		} catch (Exception e) {
			Log.i("TrackAsYouGO Err Geo ", e.getMessage());
		}
	}

	/**
	 * Callback that showInsertDialog uses to hand addItem the name of a geofence the server
	 * accepted, so a sub-item can be appended.
	 */
	interface OnItemCreated {
		void itemCreated(String title);
	}

}
