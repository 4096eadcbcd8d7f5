/*
 * Shows the places of one circuit as a numbered list and sends the user to a place, the bonus
 * questions or the end of the rally. The shared state is myCircuit: the adapter, the button logic
 * and the click handlers all read it, and child screens receive it as the "CIRCUIT" extra.
 * onActivityResult replaces it with the copy a child returns, then redraws the list and buttons.
 * In rally mode only validated or in-progress places open and both buttons follow validation
 * state; informative circuits open every place and hide both buttons. Progress is written through
 * Files before a place opens, on back and on pause.
 */
package com.quasaren.rallye;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quasaren.rallye.model.Circuit;
import com.quasaren.rallye.model.Place;
import com.quasaren.rallye.utilities.Files;
import com.quasaren.rallye.utilities.SendCircuitToUrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListOfStages extends ActionBarActivity {

	/**
	 * Circuit shown and edited by this screen; it may be replaced as a whole in onActivityResult
	 * and onPause, so other code must read it through this field rather than keep its own
	 * reference.
	 */
	private Circuit myCircuit;
	/**
	 * Request code used when a place screen is started from displayPlace.
	 */
	private static final int intent_lieu = 28;
	/**
	 * Request code used for the bonus question screen; onActivityResult switches on it to choose
	 * its message.
	 */
	private static final int intent_bonus = 5;

	// Etape en cours de résolution
	private int currentLieu;
	ListView listeEtapes;
	EtapeListAdapter listAdapter;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_liste_etapes);

		// The permit-all thread policy lets disk and network work run on the main thread without
		// StrictMode penalties.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		// Set title
		this.setTitle("Rallye");
		
		// Any failure while the circuit or views are set up is only logged, and the rest of
		// onCreate still runs.
		try {
			// Load circuit data
			myCircuit = (Circuit) getIntent().getSerializableExtra("CIRCUIT");

			// Current lieu
			currentLieu = 0;

			listeEtapes = (ListView) findViewById(R.id.listViewEtapes);

			// The adapter starts with an empty list and is filled below with one label per place,
			// so row position j always matches place index j.
			listAdapter = new EtapeListAdapter(this,
					R.layout.liste_etapes_item, new ArrayList<String>(),
					this.myCircuit.isRallye());
			listeEtapes.setAdapter(listAdapter);
			
			// Display depending on circuit type Rally or Informative
			if (!this.myCircuit.isRallye()) {
				Button t_bonus = (Button) 
						findViewById(R.id.listeEtapes_b_bonus);
				t_bonus.setText("Informations");
			}
			
			// Reads button state from myCircuit only, not from the adapter, so running it before
			// the rows are added has the same result.
			updateButtonsDisplayed();

			// Add the steps
			for (int j = 0; j < myCircuit.nbPlaces(); j++) {
				// Labels are numbered from 1, so place index 0 is shown as "1 - " followed by the
				// place.
				listAdapter.add((j + 1) + " - "
						+ myCircuit.getLieu(j));
			}
		} catch (Exception e) {
			Log.e("Rallye-Err", "Erreur ListOfStages.java:90", e);
		}

		listeEtapes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v,
					int position, long id) {
				// In rally mode a place opens only if it is validated or in progress; any other
				// place shows a toast and leaves currentLieu as it was.
				if (myCircuit.isRallye()) {
					if (myCircuit.getLieu(position).getDateValidationStage() != null
							|| myCircuit.getLieu(position).isInProgress()) {
						currentLieu = position;
						displayPlace();
					} else {
						Toast.makeText(
								getApplicationContext(),
								"Vous ne pouvez pas accéder à une étape bloquée.\n\n"
										+ "Validez la dernière étape que vous avez débloquée "
										+ "pour débloquer une nouvelle étape.",
								Toast.LENGTH_LONG).show();
					}
				} else {
					currentLieu = position;
					displayPlace();
				}
			}
		});
	}

	/**
	 * Updates buttons depending on circuit type
	 */
	private void updateButtonsDisplayed() {
		Button bTerminerRallye = (Button) findViewById(R.id.listeEtapes_b_terminer);
		Button bQuestionsBonus = (Button) findViewById(R.id.listeEtapes_b_bonus);

		// If the circuit is of type RALLY
		if (this.myCircuit.isRallye()) {
			// Check if the last step has been finished and if rally
			// hasn't been 'ended'
			if (myCircuit.getLieu(myCircuit.nbPlaces() - 1)
					.getDateValidationStage() != null
					&& myCircuit.getTerminatedDate() == null) {
				// Shown and usable only when the last place is validated and the rally has no end
				// date; with three places, place index 2 must be validated.
				bTerminerRallye.setEnabled(true);
				bTerminerRallye.setAlpha(1);
				bTerminerRallye.setVisibility(View.VISIBLE);
			} else {
				// Set button to hidden
				bTerminerRallye.setEnabled(false);
				bTerminerRallye.setAlpha(0);
				bTerminerRallye.setVisibility(View.GONE);
			}

			// If rally has been ended
			if (myCircuit.getTerminatedDate() != null) {
				// Once the rally has an end date, the button stays visible but disabled as a score
				// label; with 7 points, 2 bonus points and a total of 10 it reads "Vous avez
				// 9/10".
				bTerminerRallye.setVisibility(View.VISIBLE);
				bTerminerRallye.setText("Vous avez "
						+ (myCircuit.nbPoints() + myCircuit.nbBonusPoints())
						+ "/"
						+ myCircuit.getNbRallyPoints());
				bTerminerRallye.setEnabled(false);
				bTerminerRallye.setAlpha(1);
			}

			// Set bonus button to hidden
			bQuestionsBonus.setEnabled(false);
			bQuestionsBonus.setAlpha(0);
			bQuestionsBonus.setVisibility(View.GONE);

			// Check if bonus button must be enabled
			int i = 0;
			boolean go_bonus = false;
			// Walks places in order and stops at the first place not yet validated or as soon as
			// go_bonus is set. Example: place 0 validated with no questions, place 1 validated
			// with questions and GPS validation, so go_bonus becomes true at i = 1 and the loop
			// ends. If place 0 is not validated, the loop never runs and the bonus button stays
			// hidden.
			while (i < myCircuit.nbPlaces()
					&& myCircuit.getLieu(i).getDateValidationStage() != null
					&& !go_bonus) {
				
				if (myCircuit.getLieu(i).getQuestions() != null
						&& myCircuit.getLieu(i).getQuestions().size() > 0
						&& (myCircuit.getLieu(i).isValidationByGPS()
								|| myCircuit.getLieu(i)
								.isValidationByQuestions())) {
					go_bonus = true;
				} else {
					go_bonus = false;
				}
				i++;
			}
			
			if (go_bonus) {
				bQuestionsBonus.setEnabled(true);
				bQuestionsBonus.setAlpha(1);
				bQuestionsBonus.setVisibility(View.VISIBLE);
			}
			
		} else { // If the circuit is INFORMATIONAL
			bTerminerRallye.setEnabled(false);
			bTerminerRallye.setAlpha(0);
			bTerminerRallye.setVisibility(View.GONE);
			bQuestionsBonus.setEnabled(false);
			bQuestionsBonus.setAlpha(0);
			bQuestionsBonus.setVisibility(View.GONE);
		}
	}
	
	private void displayPlace() {
		try {
			// Progress is saved before the place screen opens, so what is stored matches the
			// circuit handed to that screen.
			Files.save(getApplicationContext(), this.myCircuit);
			// Guards against an index past the last place; in that case nothing is started.
			if (currentLieu < myCircuit.nbPlaces()) {
				Place place = myCircuit.getLieu(currentLieu);
				if (place != null) {
					Intent requestRallye = new Intent(this,
							PlaceDescription.class);
					requestRallye.setAction("com.hmkcode.android.ANOTHER_ACTIVITY");
					requestRallye.putExtra("CIRCUIT", myCircuit);
					requestRallye.putExtra("NUMEROLIEU", this.currentLieu);
					// The result comes back to onActivityResult with request code intent_lieu,
					// which carries the updated circuit.
					startActivityForResult(requestRallye, intent_lieu);
				}
			}
		} catch (NullPointerException e) {
			Log.e("Rallye-Err", "Problème ", e);
		} catch (Exception e) {
			Log.e("Rallye-Err", "Erreur ListOfStages.java:222", e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_liste_etapes, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The circuit sent back by the child replaces the local one, so changes made there are
		// kept here, and the steps and buttons are drawn again from it.
		if (intent != null) {
			myCircuit = (Circuit) intent.getSerializableExtra("CIRCUIT");
			// getView reads the myCircuit field on every redraw, so replacing the field is enough
			// for rows to show the returned states.
			listAdapter.notifyDataSetChanged();
			updateButtonsDisplayed();
			int action = intent.getExtras().getInt("action_requested");

			// With RESULT_OK only a bonus screen result shows the reminder; with RESULT_CANCELED
			// the same reminder is shown for any request code, in both cases only while the rally
			// has no end date.
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				case intent_bonus:
					if(this.myCircuit.getTerminatedDate() == null) {
						Toast.makeText(this, "Vous pourrez modifier vos réponses aux questions bonus plus tard si vous le souhaitez.", Toast.LENGTH_LONG).show();
					}
				default:
					break;
				}
			} else if (resultCode == RESULT_CANCELED) {
				if(this.myCircuit.getTerminatedDate() == null) {
					Toast.makeText(this, "Vous pourrez modifier vos réponses aux questions bonus plus tard si vous le souhaitez.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/*
	 * Démarrage de l'activité questions bonus
	 */
	public void onClickListStagesBonusQuestions(View v) {
		Intent requestRallye = new Intent(ListOfStages.this,
				DisplayQuestionUnlocked.class);
		requestRallye.setAction("com.hmkcode.android.ANOTHER_ACTIVITY");
		requestRallye.putExtra("CIRCUIT", myCircuit);
		// The bonus screen gets the whole circuit and returns its updated copy to onActivityResult
		// under request code intent_bonus.
		startActivityForResult(requestRallye, intent_bonus);
	}

	public void onClickListeEtapesTerminerRallye(View v) {
		//Envoi le circuit au serveur

		if(checkInternetConnection()) {
			// The progress dialog is only built here, with one step per place, and is handed to
			// SendCircuitToUrl together with this activity.
			final ProgressDialog pd = new ProgressDialog(ListOfStages.this);
			pd.setIcon(android.R.drawable.ic_dialog_alert);
			pd.setTitle("Terminer le rallye");
			pd.setMessage("Vous êtes sur le point de terminer le rallye.\n\n"
					+ "Vous ne pourrez plus modifier vos réponses aux questions bonus des différentes étapes.\n\n"
					+ "Voulez-vous continuer ?");
			pd.setMax(myCircuit.nbPlaces());
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			AlertDialog ad = new AlertDialog.Builder(ListOfStages.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Terminer le rallye")
			.setMessage("Vous êtes sur le point de terminer le rallye.\n\n"
					+ "Vous ne pourrez plus modifier vos réponses aux questions bonus des différentes étapes.\n\n"
					+ "Voulez-vous continuer ?")
			// Positive button
			.setPositiveButton("Oui",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							SendCircuitToUrl sc = new SendCircuitToUrl(getApplicationContext(), pd, ListOfStages.this);
							// Runs only after the user confirms with "Oui"; the circuit id and
							// user id are the arguments.
							sc.execute(myCircuit.getId(),myCircuit.getUserId());
						}
					})
					// Negative button
					.setNegativeButton("Non",
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Close dialog
							dialog.dismiss();
						}
					}).create();

			ad.show();
		} else {
			// Without any connected network no dialog appears and only this toast is shown.
			Toast.makeText(
					getApplicationContext(),
					"Problème ! Il semblerait que vous ne disposez pas de connexion internet.",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Touche retour appuyée -> retour sur la description du rallye.
	 */
	@Override
	public void onBackPressed() {
		Intent requestRallye = new Intent(ListOfStages.this,
				RallyDescription.class);
		try {
			// A save failure is logged and navigation still goes ahead with the in-memory circuit.
			Files.save(getApplicationContext(), myCircuit);
		} catch (NullPointerException e) {
			Log.e("Rallye-Err", "Problème ", e);
		} catch (IOException e) {
			Log.v("Rallye-Err", "Erreur ListOfStages.java:360", e);
		}
		requestRallye.putExtra("CIRCUIT", myCircuit);
		startActivity(requestRallye);
		// Finishing removes this screen, so the back key from the description does not return to
		// this list.
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Save progression
		try {
			// myCircuit is replaced by the circuit Files.load returns for it, and that result is
			// written back at once.
			myCircuit = Files.load(getApplicationContext(), myCircuit);
			Files.save(getApplicationContext(), myCircuit);
		} catch (NullPointerException e) {
			Log.e("Rallye-Err", "Problème ", e);
		} catch (IOException e) {
			Log.e("Rallye-Err", "Erreur fichier ListOfStages ligne 379", e);
		} catch (ClassNotFoundException e) {
			Log.e("Rallye-Err", "Erreur fichier ListOfStages ligne 381", e);
		}
	}

	/**
	 * Step list adapter used for displaying on the screen all the steps of the
	 * circuit. Lock or validate depending on circuit status
	 */
	private class EtapeListAdapter extends ArrayAdapter<String> {
		/**
		 * Context used to reach the layout inflater when a row view has to be created.
		 */
		private final Context mContext;
		/**
		 * Layout resource inflated for each new row.
		 */
		private final int id;
		/**
		 * Same list given to the ArrayAdapter superclass, so get(position) returns the label for
		 * that row.
		 */
		private final List<String> items;

		public EtapeListAdapter(Context context, int textViewResourceId,
				List<String> list, boolean isRallye) {
			super(context, textViewResourceId, list);
			mContext = context;
			id = textViewResourceId;
			items = list;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View mView = v;
			// A recycled row view is reused when the list passes one, and a new one is inflated
			// only when it passes null.
			if (mView == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mView = vi.inflate(id, null);
			}

			TextView text = (TextView) mView
					.findViewById(R.id.listeEtapes_item_text);
			ImageView im = (ImageView) mView
					.findViewById(R.id.listeEtapes_item_button);

			if (items.get(position) != null) {
				text.setText(items.get(position));

				// Rally rows take their icon and color from the place at the same index:
				// validated, in progress, or blocked and grayed. Informative rows all look like
				// places in progress.
				if (myCircuit.isRallye()) {
					// Change depending on if step is validated or not.
					if (myCircuit.getLieu(position)
							.getDateValidationStage() != null) {
						// Etape validée
						text.setTextColor(Color.BLACK);
						im.setImageResource(R.drawable.etape_terminee);
					} else {
						if (myCircuit.getLieu(position)
								.isInProgress()) {
							// Etape en cours
							text.setTextColor(Color.BLACK);
							im.setImageResource(R.drawable.etape_en_cours);
						} else {
							// Etape future bloquée
							text.setTextColor(Color.GRAY);
							im.setImageResource(R.drawable.etape_bloquee);
						}
					}
				} else {
					text.setTextColor(Color.BLACK);
					im.setImageResource(R.drawable.etape_en_cours);
				}

			}
			return mView;
		}
	}

	private boolean checkInternetConnection() {
		boolean result = false;
		ConnectivityManager check = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		NetworkInfo[] info = check.getAllNetworkInfo();
		// Returns true on the first network found in the CONNECTED state and false when none is
		// connected.
		for (NetworkInfo anInfo : info){
			if (anInfo.getState() == NetworkInfo.State.CONNECTED){
				result = true;
				break;
			}
		}
		return result;
	}
}
