/*
 * Shows one stage of a circuit taken from the launching Intent. It builds the stage's description
 * from text and image entries, then shows or hides the hint, question, bonus and navigation
 * controls. Which ones appear depends on whether the circuit is a rally, whether the stage is in
 * progress, and whether it has already been validated. For an in-progress rally stage it starts
 * the sendingGPSData service, or checks the validation flags when SERVICE is true, and shows the
 * speed that service broadcasts. Validation by GPS, by questions answered in DisplayQuestionsList
 * (request 0), or by an unlock code all end in validationStageSmartphone. That method updates the
 * screen, stamps the validation date, saves the circuit with Files.save and sends it with
 * SendCircuitToUrl. Moving between stages relaunches this activity with another NUMEROLIEU and
 * finishes the current one.
 */
package com.quasaren.rallye;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasaren.rallye.model.Circuit;
import com.quasaren.rallye.model.Description;
import com.quasaren.rallye.model.Place;
import com.quasaren.rallye.services.sendingGPSData;
import com.quasaren.rallye.utilities.Files;
import com.quasaren.rallye.utilities.SendCircuitToUrl;

import java.io.IOException;
import java.util.Date;

public class PlaceDescription extends Activity {

	/**
	 * The last alert dialog built by this activity. Each new dialog replaces it, and the GPS
	 * success dialog dismisses the open one before replacing it.
	 */
	private AlertDialog currentDialog;
	/**
	 * Set true just before any dialog is shown and set back to false in every button handler.
	 * While it is true, most code paths skip building a new dialog, so dialogs do not pile up.
	 */
	private boolean dialogDisplayed;
	/**
	 * The circuit received through the "CIRCUIT" extra. onActivityResult replaces it with the copy
	 * returned by DisplayQuestionsList. Every change to a stage's state is made on this object and
	 * written out through Files.save.
	 */
	private Circuit myCircuit;
	private LocationManager myLocationManager;
	/**
	 * Zero-based index of the shown stage, from "NUMEROLIEU". Index 0 hides the previous arrow,
	 * and nbPlaces() - 1 is the last stage, which gets no successor.
	 */
	private int numeroLieu;
	private Location myLocation;
	private boolean isMyAlertDialogGPSDisplayed;
	private AlertDialog.Builder myAlertDialogGPS;
	private boolean etapeJusteValide;
	/**
	 * Set true only when the typed unlock code matches. It steers validationStageSmartphone into
	 * its code branch, which gives zero points.
	 */
	private boolean etapeJusteValide_code;
	/**
	 * The "SERVICE" extra. When true, onCreate checks the validation flags instead of starting
	 * sendingGPSData. Both navigation handlers pass false.
	 */
	private boolean service;
	/**
	 * Built once in onCreate from the validation's remaining points, using 0 when the stage has no
	 * validation. For example, 40 remaining points give "Cette étape vous a rapporté 40 points.".
	 * The text is not rebuilt later, so it keeps the points as they were at onCreate.
	 */
	private String nombrePointsEtape;
	/**
	 * Fixed zero-point message, shown only for stages validated by unlock code.
	 */
	private String nombrePointsEtapeCode;
	/**
	 * Receives the speed sent by sendingGPSData; registered in onCreate, unregistered in onDestroy.
	 */
	private BroadcastReceiver mySpeedReceiver;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is created only when onCreate handled an in-progress rally stage, so it may
		// still be null here.
		if (this.mySpeedReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mySpeedReceiver);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lieu_description);

		// Any exception during setup is logged and ends the setup early, including one from a
		// missing extra, a null validation or null clues. That leaves the remaining views as the
		// layout defines them and skips the save at the end.
		try {
			Intent myIntent = getIntent();
			this.myCircuit = (Circuit) myIntent.getSerializableExtra("CIRCUIT");
			this.numeroLieu = myIntent.getExtras().getInt("NUMEROLIEU");
			this.service = myIntent.getExtras().getBoolean("SERVICE");

			// L'adresse du circuit doit se terminer par "/"
			if (!this.myCircuit.getAddress().endsWith("/")) {
				this.myCircuit.setAddress(this.myCircuit.getAddress() + "/");
			}

			this.isMyAlertDialogGPSDisplayed = false;
			this.etapeJusteValide = false;
			this.etapeJusteValide_code = false;
			this.dialogDisplayed = false;
			this.nombrePointsEtape = "Cette étape vous a rapporté "
					+ (this.myCircuit.getLieu(this.numeroLieu)
							.getValidation() == null ? 0 : this.myCircuit.getLieu(this.numeroLieu)
							.getValidation().getRemainingPoints())
					+ " points.";
			this.nombrePointsEtapeCode = "Cette étape vous a rapporté 0 point.";

			Button buttonLieuBonus = (Button) findViewById(R.id.buttonLieuBonus);
			Button buttonLieuQuestions = (Button) findViewById(R.id.buttonLieuQuestionsValidation);
			TextView textViewLieuTitre = (TextView) findViewById(R.id.textViewLieuTitre);
			TextView textViewStatutContentText = (TextView) findViewById(R.id.textViewStatutContenu);
			TextView textViewStatutTitle = (TextView) findViewById(R.id.textViewStatutTitre);
			ImageView imageStatusLieu = (ImageView) findViewById(R.id.imageStatut);
			TextView textViewLieuDescriptionLabel = (TextView) findViewById(R.id.textViewLieuDescriptionLabel);
			Button buttonLieuIndice = (Button) findViewById(R.id.buttonLieuIndice);
			ImageView previousLieu = (ImageView) findViewById(R.id.buttonLieu_previousLieu);
			ImageView nextLieu = (ImageView) findViewById(R.id.buttonLieu_nextLieu);

			previousLieu.setBackgroundResource(R.drawable.icon_previous_32_res);
			nextLieu.setBackgroundResource(R.drawable.icon_next_32_res);

			final TextView textViewSpeed = (TextView) findViewById(R.id.textViewSpeed);

			final LinearLayout LinearLayoutLieuDescription = (LinearLayout) findViewById(R.id.LinearLayoutLieuDescription);

			// set INDICE button
			Log.v("Rallye-LD-Clue",
					""
							+ this.myCircuit.getLieu(this.numeroLieu)
									.getClues());
			// The hint button is hidden when the stage has no clues or the circuit already has a
			// termination date. getClues() must not return null here, or the catch below ends the
			// setup.
			if (this.myCircuit.getLieu(this.numeroLieu).getClues().isEmpty()
					|| this.myCircuit.getTerminatedDate() != null) {
				buttonLieuIndice.setVisibility(View.GONE);
				buttonLieuIndice.setAlpha(0);
				buttonLieuIndice.setEnabled(false);
			} else {
				buttonLieuIndice.setVisibility(View.VISIBLE);
				buttonLieuIndice.setAlpha(1);
				buttonLieuIndice.setEnabled(true);
			}

			if (this.myCircuit.isRallye()) {
				textViewLieuDescriptionLabel.setText("Indices");
			} else {
				textViewLieuDescriptionLabel.setText("Description");
			}

			// Entries are appended in list order. Media entries are decoded from their local file
			// path and the others are added as plain text.
			for (Description d : this.myCircuit.getLieu(this.numeroLieu)
					.getDescription()) {
				if (d.isMedia()) {
					displayImg(d.getLocalPath(),
							LinearLayoutLieuDescription);
				} else {
					displayTxt(d.getContent(),
							LinearLayoutLieuDescription);
				}
			}
			textViewLieuTitre.setText(this.myCircuit.getLieu(this.numeroLieu)
					.getTitle());

			// In a non-rally circuit the bonus button becomes an "Informations" button and is
			// shown only when the stage has at least one information entry. The
			// validation-questions button is always hidden.
			if (!this.myCircuit.isRallye()) {
				buttonLieuBonus.setText("Informations");
				if (this.myCircuit.getLieu(this.numeroLieu).getInformation() == null
						|| this.myCircuit.getLieu(this.numeroLieu)
								.getInformation().size() <= 0) {
					buttonLieuBonus.setEnabled(false);
					buttonLieuBonus.setAlpha(0);
					buttonLieuBonus.setVisibility(View.GONE);
				} else {
					buttonLieuBonus.setEnabled(true);
					buttonLieuBonus.setAlpha(1);
					buttonLieuBonus.setVisibility(View.VISIBLE);
				}

				buttonLieuQuestions.setEnabled(false);
				buttonLieuQuestions.setAlpha(0);
				buttonLieuQuestions.setVisibility(View.GONE);
			}

			// The questions button stays only when a validation exists and uses questions. With no
			// validation at all, the status title is also disabled and made fully transparent.
			if (this.myCircuit.getLieu(this.numeroLieu).getValidation() != null) {
				if (!this.myCircuit.getLieu(this.numeroLieu).getValidation()
						.isQuestion()) {
					buttonLieuQuestions.setEnabled(false);
					buttonLieuQuestions.setAlpha(0);
					buttonLieuQuestions.setVisibility(View.GONE);
				}
			} else {
				buttonLieuQuestions.setEnabled(false);
				buttonLieuQuestions.setAlpha(0);
				buttonLieuQuestions.setVisibility(View.GONE);

				textViewStatutTitle.setEnabled(false);
				textViewStatutTitle.setAlpha(0);
			}

			if (this.numeroLieu > 0) {
				previousLieu.setEnabled(true);
				previousLieu.setVisibility(View.VISIBLE);
			} else {
				previousLieu.setEnabled(false);
				previousLieu.setVisibility(View.INVISIBLE);
			}

			// Rally branch. The in-progress block below sets the status icon and text. The code
			// after it hides the questions, next and bonus controls and brings back only what the
			// stage's state allows.
			if (this.myCircuit.isRallye()) {

				if (this.myCircuit.getLieu(this.numeroLieu).isInProgress()) {
					// When SERVICE is true, testValidationIsFinished(false) acts on whatever GPS
					// or question flag is already set. Otherwise the GPS service gets this circuit
					// and stage index and is started through the application context.
					if (this.service) {
						this.testValidationIsFinished(false);
					} else {
						// Initialisation du service d'envoi de coordonnées
						// GPS
						Intent myServiceIntent = new Intent(getBaseContext(),
								sendingGPSData.class);
						myServiceIntent.putExtra("CIRCUIT", this.myCircuit);
						myServiceIntent.putExtra("NUMEROLIEU", this.numeroLieu);
						this.getApplicationContext().startService(
								myServiceIntent);
					}

					// The receiver is registered for every in-progress rally stage, whichever way
					// SERVICE went, and stays registered until onDestroy. It shows "extra_speed",
					// defaulting to 0; a value of 12.5 is shown as "12.5 km/h.".
					LocalBroadcastManager.getInstance(this).registerReceiver(
							this.mySpeedReceiver = new BroadcastReceiver() {

								@Override
								public void onReceive(Context context, Intent intent) {

									float speed = intent.getFloatExtra(
											"extra_speed", 0);

									textViewSpeed.setText(speed + " km/h.");
								}
							},
							new IntentFilter(
									sendingGPSData.ACTION_LOCATION_BROADCAST));

					// Position validation gets the GPS icon. If questions are also available,
					// fewer than 3 failed attempts offer both routes. From 3 attempts on, the
					// questions button is relabelled as the cancel-points action and only GPS is
					// offered.
					if ((this.myCircuit.getLieu(this.numeroLieu)
							.getValidation() != null)
							&& this.myCircuit.getLieu(this.numeroLieu)
									.getValidation().isPosition()) {
						imageStatusLieu.setImageResource(R.drawable.gps_active);
						if (this.myCircuit.getLieu(this.numeroLieu)
								.getValidation().isQuestion()
								&& (this.myCircuit.getLieu(this.numeroLieu)
										.getValidation().getQuestions() != null)
								&& (this.myCircuit.getLieu(this.numeroLieu)
										.getValidation().getQuestions().size() > 0)) {
							if (this.myCircuit.getLieu(this.numeroLieu)
									.getNbAttemps() < 3) {
								textViewStatutContentText
										.setText("Vous pouvez valider cette étape soit par localisation GPS, soit en répondant aux questions de validation.");
							} else {
								buttonLieuQuestions
										.setText("Annulation des points. Passage à l'étape suivante.");
								textViewStatutContentText
										.setText("Cette étape ne peut plus être validée par question de validation.\nVous pouvez encore valider cette étape par localisation GPS.");
							}
						} else {
							textViewStatutContentText
									.setText("Vous ne pouvez valider cette étape que par localisation GPS.");
						}
					} else if ((this.myCircuit.getLieu(this.numeroLieu)
							.getValidation() != null)
							&& this.myCircuit.getLieu(this.numeroLieu)
									.getValidation().isQuestion()
							&& (this.myCircuit.getLieu(this.numeroLieu)
									.getValidation().getQuestions() != null)
							&& (this.myCircuit.getLieu(this.numeroLieu)
									.getValidation().getQuestions().size() > 0)) {
						if (this.myCircuit.getLieu(this.numeroLieu)
								.getNbAttemps() < 3) {
							imageStatusLieu
									.setImageResource(R.drawable.question_icon);
							textViewStatutContentText
									.setText("Vous ne pouvez valider cette étape qu'en répondant correctement aux questions de validation.");
						} else {
							buttonLieuQuestions
									.setText("Annulation des points. Passage à l'étape suivante.");
							imageStatusLieu
									.setImageResource(R.drawable.etape_bloquee);
							textViewStatutContentText
									.setText("Cette étape ne peut plus être validée.\nPar conséquent, vous ne pouvez plus avancer dans ce circuit.\nAppelez les organisateurs afin d'obtenir de l'aide.");
						}
					} else {
						// Pas de question de validation et pas de validation
						// par GPS
						this.validationStageSmartphone();
					}
				}

				// These defaults apply to every rally stage and override the questions-button
				// choice made earlier. The validated branch below re-enables next and bonus. The
				// in-progress branch re-enables the questions button when the validation has
				// questions.
				buttonLieuQuestions.setEnabled(false);
				buttonLieuQuestions.setAlpha(0);
				buttonLieuQuestions.setVisibility(View.GONE);

				nextLieu.setEnabled(false);
				nextLieu.setVisibility(View.INVISIBLE);

				buttonLieuBonus.setEnabled(false);
				buttonLieuBonus.setAlpha(0);
				buttonLieuBonus.setVisibility(View.GONE);

				// A non-null validation date marks the stage as done. The status text names GPS,
				// questions or, failing both flags, the unlock code. getValidation() must not be
				// null in this branch.
				if (this.myCircuit.getLieu(this.numeroLieu)
						.getDateValidationStage() != null) {

					buttonLieuIndice.setVisibility(View.GONE);
					buttonLieuIndice.setAlpha(0);
					buttonLieuIndice.setEnabled(false);

					imageStatusLieu.setImageResource(R.drawable.etape_terminee);

					if (this.myCircuit.getLieu(this.numeroLieu)
							.getValidation().isValidationByGPS()) {
						textViewStatutContentText
								.setText("Vous avez déjà validé cette étape par géolocalisation.\n\n"
										+ this.nombrePointsEtape);
					} else if (this.myCircuit.getLieu(this.numeroLieu)
							.getValidation().isValidationByQuestions()) {
						textViewStatutContentText
								.setText("Vous avez déjà validé cette étape par questions.\n\n"
										+ this.nombrePointsEtape);
					} else {
						textViewStatutContentText
								.setText("Vous avez déjà validé cette étape par code de déverrouillage.\n\n"
										+ this.nombrePointsEtapeCode);
					}

					LinearLayout linearLayoutSpeed = (LinearLayout) findViewById(R.id.linearLayoutVitesse);

					linearLayoutSpeed.setEnabled(false);
					linearLayoutSpeed.setAlpha(0);
					linearLayoutSpeed.setVisibility(View.GONE);

					// The next arrow is shown even on the last stage; onClickButtonNextPlace then
					// opens the stage list instead.
					nextLieu.setEnabled(true);
					nextLieu.setVisibility(View.VISIBLE);

					// Bonus questions open only after a GPS or question validation, so a stage
					// unlocked by code never shows them.
					if (((this.myCircuit.getLieu(this.numeroLieu)
							.getQuestions() != null) && (this.myCircuit
							.getLieu(this.numeroLieu).getQuestions().size() > 0))
							&& (this.myCircuit.getLieu(this.numeroLieu)
									.getValidation().isValidationByGPS() || this.myCircuit
									.getLieu(this.numeroLieu).getValidation()
									.isValidationByQuestions())) {
						buttonLieuBonus.setEnabled(true);
						buttonLieuBonus.setAlpha(1);
						buttonLieuBonus.setVisibility(View.VISIBLE);
					}

				} else if (this.myCircuit.getLieu(this.numeroLieu)
						.isInProgress()
						&& (this.myCircuit.getLieu(this.numeroLieu)
								.getValidation() != null)
						&& (this.myCircuit.getLieu(this.numeroLieu)
								.getValidation().getQuestions() != null)
						&& (this.myCircuit.getLieu(this.numeroLieu)
								.getValidation().getQuestions().size() > 0)) {

					// Check here if the place is in progress.
					buttonLieuQuestions.setEnabled(true);
					buttonLieuQuestions.setAlpha(1);
					buttonLieuQuestions.setVisibility(View.VISIBLE);
				}
			} else {

				// Non-rally branch: no status area. The next arrow is hidden only on the last
				// stage, and the "Informations" button needs at least one information entry.
				buttonLieuQuestions.setEnabled(false);
				buttonLieuQuestions.setAlpha(0);
				buttonLieuQuestions.setVisibility(View.GONE);

				textViewStatutContentText.setEnabled(false);
				textViewStatutContentText.setVisibility(View.GONE);

				textViewStatutTitle.setEnabled(false);
				textViewStatutTitle.setVisibility(View.GONE);

				imageStatusLieu.setEnabled(false);
				imageStatusLieu.setVisibility(View.GONE);

				if (this.numeroLieu == this.myCircuit.nbPlaces() - 1) {
					nextLieu.setEnabled(false);
					nextLieu.setVisibility(View.INVISIBLE);
				} else {
					nextLieu.setEnabled(true);
					nextLieu.setVisibility(View.VISIBLE);
				}

				if ((this.myCircuit.getLieu(this.numeroLieu).getInformation() == null || this.myCircuit
						.getLieu(this.numeroLieu).getInformation().size() <= 0)) {
					buttonLieuBonus.setEnabled(false);
					buttonLieuBonus.setAlpha(0);
					buttonLieuBonus.setVisibility(View.GONE);
				} else {
					buttonLieuBonus.setText("Informations");
					buttonLieuBonus.setEnabled(true);
					buttonLieuBonus.setAlpha(1);
					buttonLieuBonus.setVisibility(View.VISIBLE);
				}
			}

			// Saving here stores the address with its added trailing "/" and any state changed by
			// testValidationIsFinished.
			Files.save(getApplicationContext(), this.myCircuit);
		} catch (NullPointerException e) {
			Log.e("Rallye-Err", "Problème ", e);
		} catch (Exception e) {
			Log.e("Rallye-Err", "Erreur PlaceDescription:392", e);
		}
	}

	/**
	 * Success case: if the stage is in progress and flagged by GPS or by questions, that flag
	 * becomes the only one set. Then validationStageSmartphone runs, the stage is closed and the
	 * next one opens. Failure case: an in-progress stage with no question flag counts one more
	 * failed attempt and warns the user. GPS is checked first, so it wins when both flags are set.
	 * getValidation() must not return null.
	 */
	private void testValidationIsFinished(
			boolean ValidationReponsesOkEtValidationGPSquelconque) {

		if (this.myCircuit.getLieu(this.numeroLieu).isInProgress()
				&& this.myCircuit.getLieu(this.numeroLieu).getValidation()
						.isValidationByGPS()) {
			// The flags are set before validationStageSmartphone because it reads them to choose
			// between the success screen and the code screens.
			this.myCircuit.getLieu(this.numeroLieu).getValidation()
					.setValidationByGPS(true);
			this.myCircuit.getLieu(this.numeroLieu).getValidation()
					.setValidationByQuestions(false);

			this.validationStageSmartphone();

			this.myCircuit.getLieu(this.numeroLieu).setInProgress(false);

			// The last stage has no successor. With 5 places, index 4 opens nothing.
			if (this.numeroLieu < this.myCircuit.nbPlaces() - 1) {
				this.myCircuit.getLieu(this.numeroLieu + 1).setInProgress(true);
			}

		} else if (this.myCircuit.getLieu(this.numeroLieu).isInProgress()
				&& this.myCircuit.getLieu(this.numeroLieu).getValidation()
						.isValidationByQuestions()) {
			this.myCircuit.getLieu(this.numeroLieu).getValidation()
					.setValidationByGPS(false);
			this.myCircuit.getLieu(this.numeroLieu).getValidation()
					.setValidationByQuestions(true);

			this.validationStageSmartphone();

			this.myCircuit.getLieu(this.numeroLieu).setInProgress(false);

			if (this.numeroLieu < this.myCircuit.nbPlaces() - 1) {
				this.myCircuit.getLieu(this.numeroLieu + 1).setInProgress(true);
			}

		} else {
			// Each call that reaches this branch counts one attempt. After the increment, 1 and 2
			// give warnings and 3 or more reach the blocked branch below.
			if (this.myCircuit.getLieu(this.numeroLieu).isInProgress()
					&& !this.myCircuit.getLieu(this.numeroLieu).getValidation()
							.isValidationByQuestions()) {
				this.myCircuit.getLieu(this.numeroLieu).increaseNbAttemps();

				if (this.myCircuit.getLieu(this.numeroLieu).getNbAttemps() < 3) {

					String msgAlertQuestionValid = "Oups.";

					// For example, a count of 1 warns that two tries remain. A count of 2 warns
					// that one remains and mentions the "Indices" button only when the stage has
					// clues.
					if (this.myCircuit.getLieu(this.numeroLieu).getNbAttemps() == 1) {
						msgAlertQuestionValid = "Vous avez mal répondu aux questions de validation de l'étape.\n\n"
								+ "Il ne vous reste que deux tentatives.";
					} else if (this.myCircuit.getLieu(this.numeroLieu)
							.getNbAttemps() == 2) {
						Log.v("Rallye-PD-clues", ""
								+ this.myCircuit.getLieu(this.numeroLieu).getClues());
						if (!this.myCircuit.getLieu(this.numeroLieu).getClues()
								.isEmpty()) {
							msgAlertQuestionValid = "Vous avez mal répondu aux questions de validation de l'étape.\n\nIl ne vous reste qu'une tentative.\n\nVous avez des indices disponibles en appuyant sur le bouton \"Indices\".\n\nUne erreur supplémentaire engendra l'annulation des points de cette étape. DE PLUS vous n'aurez pas accès aux questions bonus liées à ce lieu.";
						} else {
							msgAlertQuestionValid = "Vous avez mal répondu aux questions de validation de l'étape.\n\nIl ne vous reste qu'une tentative.\n\nUne erreur supplémentaire engendra l'annulation des points de cette étape. DE PLUS vous n'aurez pas accès aux questions bonus liées à ce lieu.";
						}
					}
					// If a dialog is already open, the attempt is still counted but no warning is
					// shown.
					if (!this.dialogDisplayed) {
						this.dialogDisplayed = true;
						this.currentDialog = new AlertDialog.Builder(this)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setCancelable(false)
								.setTitle("Mauvaise(s) réponse(s)")
								.setMessage(msgAlertQuestionValid)
								.setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												PlaceDescription.this.dialogDisplayed = false;
											}
										}).create();
						this.currentDialog.show();
					}
				} else {
					// The views are held in final locals because the listener changes the icon and
					// status text only after the user presses Ok.
					final TextView textViewStatutContentText = (TextView) findViewById(R.id.textViewStatutContenu);

					final ImageView imageStatusLieu = (ImageView) findViewById(R.id.imageStatut);

					// GPS remains possible when the validation has a position check and GPS
					// validation has not happened yet. The user is told the stage can still be
					// validated that way.
					if ((this.myCircuit.getLieu(this.numeroLieu).getValidation()
							.isPosition())
							&& !this.myCircuit.getLieu(this.numeroLieu)
									.getValidation().isValidationByGPS()) {
						if (!this.dialogDisplayed) {
							this.dialogDisplayed = true;
							String msgAlertQuestionValid = "Vous avez mal répondu aux questions de validation après 3 tentatives. Vous pouvez toujours valider cette étape par géolocalisation.";
							this.currentDialog = new AlertDialog.Builder(this)
									.setCancelable(false)
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setTitle("Mauvaise(s) réponse(s)")
									.setMessage(msgAlertQuestionValid)
									.setPositiveButton("Ok",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													PlaceDescription.this.dialogDisplayed = false;

													imageStatusLieu
															.setImageResource(R.drawable.etape_bloquee);
													textViewStatutContentText
															.setText("Cette étape ne peut plus être validée par question de validation.\nVous pouvez encore valider cette étape par localisation GPS.");
												}
											}).create();
							this.currentDialog.show();
						}
					} else {
						if (!this.dialogDisplayed) {
							this.dialogDisplayed = true;

							String msgAlertQuestionValid = "Vous avez mal répondu aux questions de validation après 3 tentatives.";
							this.currentDialog = new AlertDialog.Builder(this)
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setCancelable(false)
									.setTitle("Mauvaise(s) réponse(s)")
									.setMessage(msgAlertQuestionValid)
									.setPositiveButton("Ok",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													PlaceDescription.this.dialogDisplayed = false;

													imageStatusLieu
															.setImageResource(R.drawable.etape_bloquee);
													textViewStatutContentText
															.setText("Cette étape ne peut plus être validée.\nPar conséquent, vous ne pouvez plus avancer dans ce circuit.\nAppelez les organisateurs afin d'obtenir de l'aide.");
												}
											}).create();
							this.currentDialog.show();
						}
					}
					// After the third failure the questions button leads to the unlock-code
					// dialog, because onClickButtonPlaceQuestions checks for more than 2 attempts
					// first.
					Button buttonLieuQuestions = (Button) findViewById(R.id.buttonLieuQuestionsValidation);
					buttonLieuQuestions
							.setText("Annulation des points. Passage à l'étape suivante.");
				}
			}

			// Only this failure branch saves here. The success branches rely on the save inside
			// validationStageSmartphone.
			try {
				Files.save(getApplicationContext(), this.myCircuit);
			} catch (NullPointerException e) {
				Log.e("Rallye-Err", "Problème ", e);
			} catch (IOException e) {
				Log.e("Rallye-Err", "Erreur fichier PlaceDescription ligne 574",
						e);
			}
		}
	}

	/**
	 * Updates the screen after a GPS or question validation. It hides the question and hint
	 * buttons, shows the next arrow unless this is the last stage, vibrates, shows the status and
	 * bonus state, and saves. It then builds a dialog whose title and text depend on three things:
	 * last stage or not, bonus questions present or not, and GPS or questions.
	 */
	private void actions_validationStageEstablishedBy_GPSorQuestionV() {
		// Disable Questions button
		Button buttonLieuQuestions = (Button) findViewById(R.id.buttonLieuQuestionsValidation);
		buttonLieuQuestions.setEnabled(false);
		buttonLieuQuestions.setAlpha(0);
		buttonLieuQuestions.setVisibility(View.GONE);

		Button buttonLieuIndice = (Button) findViewById(R.id.buttonLieuIndice);
		buttonLieuIndice.setAlpha(0);
		buttonLieuIndice.setEnabled(false);
		buttonLieuIndice.setVisibility(View.GONE);

		// Active nextLocation button if it's not the last place
		if (this.numeroLieu < this.myCircuit.nbPlaces() - 1) {
			ImageView nextLieu = (ImageView) findViewById(R.id.buttonLieu_nextLieu);
			nextLieu.setEnabled(true);
			nextLieu.setVisibility(View.VISIBLE);
		}

		TextView textViewStatutContentText = (TextView) findViewById(R.id.textViewStatutContenu);

		ImageView imageStatusLieu = (ImageView) findViewById(R.id.imageStatut);

		Vibrator vibrator = (Vibrator) getApplicationContext()
				.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 500 milliseconds.
		vibrator.vibrate(500);

		if (this.myCircuit.getLieu(this.numeroLieu).getValidation()
				.isValidationByGPS()) {
			textViewStatutContentText
					.setText("Vous avez validé cette étape par géolocalisation.\n\n"
							+ this.nombrePointsEtape);
		} else {
			textViewStatutContentText
					.setText("Vous avez validé cette étape par questions.\n\n"
							+ this.nombrePointsEtape);
		}

		imageStatusLieu.setImageResource(R.drawable.etape_terminee);

		LinearLayout linearLayoutSpeed = (LinearLayout) findViewById(R.id.linearLayoutVitesse);

		linearLayoutSpeed.setEnabled(false);
		linearLayoutSpeed.setAlpha(0);
		linearLayoutSpeed.setVisibility(View.GONE);

		Button buttonLieuBonus = (Button) findViewById(R.id.buttonLieuBonus);

		// Rally circuits unlock the bonus questions when the stage has any. Other circuits show
		// the "Informations" button when the stage has information entries.
		if (this.myCircuit.isRallye()) {

			if ((this.myCircuit.getLieu(this.numeroLieu).getQuestions() != null)
					&& (this.myCircuit.getLieu(this.numeroLieu).getQuestions()
							.size() > 0)) {
				buttonLieuBonus.setEnabled(true);
				buttonLieuBonus.setAlpha(1);
				buttonLieuBonus.setVisibility(View.VISIBLE);
			} else {
				buttonLieuBonus.setEnabled(false);
				buttonLieuBonus.setAlpha(0);
				buttonLieuBonus.setVisibility(View.GONE);
			}
		} else {

			if ((this.myCircuit.getLieu(this.numeroLieu).getInformation() == null || this.myCircuit
					.getLieu(this.numeroLieu).getInformation().size() <= 0)) {
				buttonLieuBonus.setEnabled(false);
				buttonLieuBonus.setAlpha(0);
				buttonLieuBonus.setVisibility(View.GONE);
			} else {
				buttonLieuBonus.setEnabled(true);
				buttonLieuBonus.setAlpha(1);
				buttonLieuBonus.setVisibility(View.VISIBLE);
			}
		}

		// This save comes before validationStageSmartphone stamps the validation date; that method
		// saves again afterwards.
		try {
			Files.save(getApplicationContext(), this.myCircuit);
		} catch (NullPointerException e) {
			Log.e("Rallye-Err", "Problème ", e);
		} catch (IOException e) {
			Log.e("Rallye-Err", "Erreur fichier PlaceDescription ligne 713", e);
		}

		String msgTitle;
		String msgInfo;

		// dernier lieu du circuit
		if (this.numeroLieu == this.myCircuit.nbPlaces() - 1) {
			msgTitle = "Circuit terminé";
			if ((this.myCircuit.getLieu(this.numeroLieu).getQuestions() == null)
					|| (this.myCircuit.getLieu(this.numeroLieu).getQuestions()
							.size() <= 0)) {
				if (this.myCircuit.getLieu(this.numeroLieu).getValidation()
						.isValidationByGPS()) {
					msgInfo = "Bravo! Vous avez trouvé le lieu par localisation GPS.\n\nVous avez validé toutes les étapes du circuit!\n\nEn retournant à la liste des étapes, vous pouvez soit terminer le circuit dès à présent, soit continuer de répondre aux questions bonus.";
				} else {
					msgInfo = "Bravo! Vous avez bien répondu aux questions de validation.\n\nVous avez validé toutes les étapes du circuit!\n\nEn retournant à la liste des étapes, vous pouvez soit terminer le circuit dès à présent, soit continuer de répondre aux questions bonus.";
				}
			} else {

				if (this.myCircuit.getLieu(this.numeroLieu).getValidation()
						.isValidationByGPS()) {
					msgInfo = "Bravo! Vous avez trouvé le lieu par localisation GPS.\n\nVous avez validé toutes les étapes du circuit!\n\nVous avez débloqué les questions bonus liées à la dernière étape.\n\nEn retournant à la liste des étapes, vous pouvez soit terminer le circuit dès à présent, soit continuer de répondre aux questions bonus.";
				} else {
					msgInfo = "Bravo! Vous avez bien répondu aux questions de validation.\n\nVous avez validé toutes les étapes du circuit!\n\nVous avez débloqué les questions bonus liées à la dernière étape.\n\nEn retournant à la liste des étapes, vous pouvez soit terminer le circuit dès à présent, soit continuer de répondre aux questions bonus.";
				}
			}

			// Checked first because stopService is needed only when sendingGPSData appears among
			// the running services.
			if (isMyServiceRunning(sendingGPSData.class)) {
				// L'utilisateur est arrivé à la dernière place, on n'a plus
				// besoin de mettre à jour sa position GPS
				stopService(new Intent(this, sendingGPSData.class));
			}
		} else {

			msgTitle = "Etape terminée";
			if (this.myCircuit.getLieu(this.numeroLieu).getQuestions() == null
					|| this.myCircuit.getLieu(this.numeroLieu).getQuestions()
							.size() <= 0) {
				if (this.myCircuit.getLieu(this.numeroLieu).getValidation()
						.isValidationByGPS()) {
					msgInfo = "Félicitations! Vous avez trouvé le lieu par localisation GPS.\n\nVous avez terminé l'étape.\n\nVous pouvez passer à l'étape suivante ou retourner à la liste des étapes.";
				} else {
					msgInfo = "Félicitations! Vous avez bien répondu aux questions de validation.\n\nVous avez terminé l'étape.\n\nVous pouvez passer à l'étape suivante ou retourner à la liste des étapes.";
				}
			} else {
				if (this.myCircuit.getLieu(this.numeroLieu).getValidation()
						.isValidationByGPS()) {
					msgInfo = "Félicitations! Vous avez trouvé le lieu par localisation GPS.\n\nVous avez terminé l'étape.\n\nVous avez débloqué les questions bonus liées à cette étape.\n\nVous pouvez soit tenter d'y répondre dès maintenant, soit passer à l'étape suivante, soit retourner à la liste des étapes.";
				} else {
					msgInfo = "Félicitations! Vous avez bien répondu aux questions de validation.\n\nVous avez terminé l'étape.\n\nVous avez débloqué les questions bonus liées à cette étape.\n\nVous pouvez soit tenter d'y répondre dès maintenant, soit passer à l'étape suivante, soit retourner à la liste des étapes.";
				}
			}
		}

		// With no dialog open, the success dialog is shown and any exception from show() is only
		// logged. With a dialog already open, only a GPS validation dismisses it and takes its
		// place. A question validation then shows no success dialog.
		if (!this.dialogDisplayed) {
			this.dialogDisplayed = true;
			this.currentDialog = new AlertDialog.Builder(PlaceDescription.this)
					.setIcon(R.drawable.etape_terminee_32)
					.setTitle(msgTitle).setMessage(msgInfo).setCancelable(false)
					.setPositiveButton("Ok", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							PlaceDescription.this.dialogDisplayed = false;
						}
					}).create();
			try {
				this.currentDialog.show();
			} catch (Exception e) {
				Log.e("Rallye-Err", "Erreur RallyDescription.java:815", e);
			}
		} else if (this.myCircuit.getLieu(this.numeroLieu).getValidation()
				.isValidationByGPS()) {
			this.currentDialog.dismiss();
			this.currentDialog = new AlertDialog.Builder(PlaceDescription.this)
					.setIcon(R.drawable.etape_terminee_32)
					.setTitle(msgTitle).setMessage(msgInfo).setCancelable(false)
					.setPositiveButton("Ok", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							PlaceDescription.this.dialogDisplayed = false;
						}
					}).create();

			this.currentDialog.show();
		}
	}

	/**
	 * Shows the stage as unlocked by code. The next arrow appears unless this is the last stage,
	 * and the question, bonus and hint buttons are all hidden, so code validation never unlocks
	 * bonus questions. It does not save; validationStageSmartphone saves right after it returns.
	 */
	private void actions_validationStageEtablishedBy_Code() {
		if (this.numeroLieu < this.myCircuit.nbPlaces() - 1) {
			ImageView nextLieu = (ImageView) findViewById(R.id.buttonLieu_nextLieu);
			nextLieu.setEnabled(true);
			nextLieu.setVisibility(View.VISIBLE);
		}

		Button buttonLieuQuestions = (Button) findViewById(R.id.buttonLieuQuestionsValidation);
		buttonLieuQuestions.setEnabled(false);
		buttonLieuQuestions.setAlpha(0);
		buttonLieuQuestions.setVisibility(View.GONE);

		Button buttonLieuBonus = (Button) findViewById(R.id.buttonLieuBonus);
		buttonLieuBonus.setEnabled(false);
		buttonLieuBonus.setAlpha(0);
		buttonLieuBonus.setVisibility(View.GONE);

		Button buttonLieuIndice = (Button) findViewById(R.id.buttonLieuIndice);
		buttonLieuIndice.setAlpha(0);
		buttonLieuIndice.setEnabled(false);
		buttonLieuIndice.setVisibility(View.GONE);

		TextView textViewStatutContentText = (TextView) findViewById(R.id.textViewStatutContenu);

		ImageView imageStatusLieu = (ImageView) findViewById(R.id.imageStatut);

		textViewStatutContentText
				.setText("Vous avez validé cette étape par code de déverrouillage.\n\n"
						+ this.nombrePointsEtapeCode);

		imageStatusLieu.setImageResource(R.drawable.etape_terminee);

		LinearLayout linearLayoutSpeed = (LinearLayout) findViewById(R.id.linearLayoutVitesse);

		linearLayoutSpeed.setEnabled(false);
		linearLayoutSpeed.setAlpha(0);
		linearLayoutSpeed.setVisibility(View.GONE);

		Toast.makeText(
				getApplicationContext(),
				"Code bon.\nL'étape a été validée, mais elle ne rapporte aucun point.",
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Used when the stage has neither flag set and no correct code was entered. The bonus button
	 * depends only on the stage having questions. No validation date is set here.
	 */
	private void actions_validationStageEtablished_noValidationNeeded() {
		Button buttonLieuBonus = (Button) findViewById(R.id.buttonLieuBonus);
		Button buttonLieuQuestions = (Button) findViewById(R.id.buttonLieuQuestionsValidation);

		TextView textViewStatutContentText = (TextView) findViewById(R.id.textViewStatutContenu);

		ImageView imageStatusLieu = (ImageView) findViewById(R.id.imageStatut);

		ImageView nextLieu = (ImageView) findViewById(R.id.buttonLieu_nextLieu);
		if (this.numeroLieu == this.myCircuit.nbPlaces() - 1) {
			nextLieu.setEnabled(false);
			nextLieu.setVisibility(View.INVISIBLE);
		} else {
			nextLieu.setEnabled(true);
			nextLieu.setVisibility(View.VISIBLE);
		}

		// The button is disabled and fully transparent but left VISIBLE, so it still takes space
		// in the layout.
		buttonLieuQuestions.setEnabled(false);
		buttonLieuQuestions.setAlpha(0);
		buttonLieuQuestions.setVisibility(View.VISIBLE);

		textViewStatutContentText.setText("Vous avez déjà validé cette étape.");

		imageStatusLieu.setImageResource(R.drawable.etape_terminee);

		LinearLayout linearLayoutSpeed = (LinearLayout) findViewById(R.id.linearLayoutVitesse);

		linearLayoutSpeed.setEnabled(false);
		linearLayoutSpeed.setAlpha(0);
		linearLayoutSpeed.setVisibility(View.GONE);

		if (this.myCircuit.getLieu(this.numeroLieu).getQuestions() != null
				&& this.myCircuit.getLieu(this.numeroLieu).getQuestions()
						.size() > 0) {
			buttonLieuBonus.setEnabled(true);
			buttonLieuBonus.setAlpha(1);
			buttonLieuBonus.setVisibility(View.VISIBLE);
		} else {
			buttonLieuBonus.setEnabled(false);
			buttonLieuBonus.setAlpha(0);
			buttonLieuBonus.setVisibility(View.GONE);
		}

		Toast.makeText(this,
				"Aucune validation n'est requise sur cette étape.",
				Toast.LENGTH_LONG).show();

	}

	/**
	 * @param url
	 */
	private void displayImg(String url, LinearLayout layout) {
		// The view is added before its layout params are read, because getLayoutParams() returns
		// null until the view has a parent. BitmapFactory.decodeFile returns null for a file it
		// cannot decode, which leaves the ImageView empty.
		ImageView i = new ImageView(this);
		layout.addView(i);
		i.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
		i.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
		i.setImageBitmap(BitmapFactory.decodeFile(url));
	}

	/**
	 * @param txt
	 */
	private void displayTxt(String txt, LinearLayout layout) {
		// The content is set as plain text, so any markup in it is shown as typed.
		TextView t = new TextView(this);
		layout.addView(t);
		t.setText(txt);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * @param v
	 */
	public void onClickListOfStages(View v) {
		displayListOfStages();
	}

	/**
	 * Passes the in-memory circuit so the list sees this screen's changes. finish() keeps this
	 * stage off the back stack.
	 */
	private void displayListOfStages() {
		Intent myIntent = new Intent(this, ListOfStages.class);
		myIntent.putExtra("CIRCUIT", this.myCircuit);
		startActivity(myIntent);
		finish();
	}

	public void onClickButtonPreviousPlace(View v) {
		// The launching Intent is reused with its extras overwritten. SERVICE false makes the new
		// instance start sendingGPSData again if that stage is in progress. The arrow shows only
		// for indexes above 0, so -1 is not reached through it.
		Intent myIntent = getIntent();
		myIntent.putExtra("CIRCUIT", this.myCircuit);
		myIntent.putExtra("NUMEROLIEU", this.numeroLieu - 1);
		myIntent.putExtra("SERVICE", false);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(myIntent);
		finish();
	}

	public void onClickButtonNextPlace(View v) {
		// On the last stage the arrow leads back to the stage list instead of another stage.
		if (this.numeroLieu < this.myCircuit.nbPlaces() - 1) {
			Intent myIntent = getIntent();
			myIntent.putExtra("CIRCUIT", this.myCircuit);
			myIntent.putExtra("NUMEROLIEU", this.numeroLieu + 1);
			myIntent.putExtra("SERVICE", false);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(myIntent);
		} else {
			Intent myIntent = new Intent(this, ListOfStages.class);
			myIntent.putExtra("CIRCUIT", this.myCircuit);
			startActivity(myIntent);
		}
		finish();
	}

	/**
	 * 
	 * @param v
	 */
	public void onClickButtonPlaceQuestions(View v) {

		// More than 2 failed attempts lead to the unlock-code dialog. For an in-progress stage
		// with a position check, the user confirms before the questions open. Otherwise the
		// questions open at once. Request code 0 is handled in onActivityResult.
		if (this.myCircuit.getLieu(this.numeroLieu).getNbAttemps() > 2) {
			final EditText input = new EditText(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			input.setLayoutParams(lp);

			// The expected code is derived from the stage index and title, and this same value is
			// placed in the dialog message.
			final String codeAttendue = Place.codeDeverrouillage(
					this.numeroLieu,
					this.myCircuit.getLieu(this.numeroLieu).getTitle());

			if (!this.dialogDisplayed) {
				this.dialogDisplayed = true;

				this.currentDialog = new AlertDialog.Builder(this)
						.setIcon(R.drawable.etape_bloquee_32)
						.setCancelable(false)
						.setTitle("Code de déverrouillage.")
						.setMessage(
								Html.fromHtml("Attention, une fois le code entré, l'étape sera annulée et les questions bonus qui y sont liées ne seront pas accessibles ! <br/><br/>Entrer le code de déverrouillage de l'étape <b>"
										+ codeAttendue + "</b>."))
						.setView(input)
						.setPositiveButton("Valider",
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										PlaceDescription.this.dialogDisplayed = false;

										String codeEntree = input.getText()
												.toString();
										// String.equals is an exact, case-sensitive comparison, so
										// surrounding spaces make the code fail.
										boolean codeEntreJuste = codeEntree
												.equals(codeAttendue);

										Log.v("Rallye",
												"Code entré par l'utilisateur = "
														+ codeEntree);
										Log.v("Rallye", "Code requis = "
												+ codeAttendue);

										// The stage closes and the next opens before
										// validationStageSmartphone runs. That method takes the
										// code branch only while neither the GPS nor the question
										// flag is set.
										if (codeEntreJuste) {
											PlaceDescription.this.etapeJusteValide_code = true;
											PlaceDescription.this.myCircuit
													.getLieu(
															PlaceDescription.this.numeroLieu)
													.setInProgress(false);

											// on passe à l'étape suivante si ce n'est pas la dernière etape du circuit
											if (PlaceDescription.this.numeroLieu < PlaceDescription.this.myCircuit.nbPlaces() - 1) {
												PlaceDescription.this.myCircuit
														.getLieu(
																PlaceDescription.this.numeroLieu + 1)
														.setInProgress(true);
											}
											PlaceDescription.this
													.validationStageSmartphone();

										} else {
											Toast.makeText(
													getApplicationContext(),
													"Le code entré n'est pas valide.",
													Toast.LENGTH_LONG).show();
										}
									}
								})
						.setNegativeButton("Annuler",
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										PlaceDescription.this.dialogDisplayed = false;
									}
								}).create();
				this.currentDialog.show();
			}

		} else if (this.myCircuit.getLieu(this.numeroLieu).isInProgress()
				&& this.myCircuit.getLieu(this.numeroLieu).getValidation()
						.isPosition()) {

			if (!this.dialogDisplayed) {
				this.dialogDisplayed = true;
				this.currentDialog = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Question de validation")
						.setCancelable(false)
						.setMessage(
								"Il est conseillé d'avoir recours à la validation d'une étape par question de validation uniquement si vous rencontrez des problèmes avec la validation par GPS.\n\nVoulez-vous continuer?")
						.setPositiveButton("Oui",
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										PlaceDescription.this.dialogDisplayed = false;

										Intent request = new Intent(
												PlaceDescription.this,
												DisplayQuestionsList.class);
										request.setAction("com.hmkcode.android.ANOTHER_ACTIVITY");
										request.putExtra("CIRCUIT",
												PlaceDescription.this.myCircuit);
										request.putExtra("NUMEROLIEU",
												PlaceDescription.this.numeroLieu);
										request.putExtra("QUESTIONBONUS",
												false);
										request.putExtra("INDICE", false);
										PlaceDescription.this
												.startActivityForResult(request,
														0);
									}
								})
						.setNegativeButton("Non",
								new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										PlaceDescription.this.dialogDisplayed = false;
									}
								}).create();
				this.currentDialog.show();
			}

		} else {
			// Also reached for a stage that is not in progress or whose validation has no position
			// check.
			Intent request = new Intent(this, DisplayQuestionsList.class);
			request.setAction("com.hmkcode.android.ANOTHER_ACTIVITY");
			request.putExtra("CIRCUIT", this.myCircuit);
			request.putExtra("NUMEROLIEU", this.numeroLieu);
			request.putExtra("QUESTIONBONUS", false);
			request.putExtra("INDICE", false);
			startActivityForResult(request, 0);
		}

		// This saves as soon as the click is handled, before the dialog is answered or the
		// questions screen returns.
		try {
			Files.save(getApplicationContext(), this.myCircuit);
		} catch (NullPointerException e) {
			Log.e("Rallye-Err", "Problème ", e);
		} catch (IOException e) {
			Log.e("Rallye-Err",
					"Erreur fichier PlaceDescription ligne 1191", e);
		}
	}

	/**
	 * Gère les retours de deux Activité: 0 -> liste de questions de
	 * validations 1 -> liste de questions bonus Plus généralement sert à gérer
	 * les retours d'activités
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results other than RESULT_OK for request 0 change nothing. For requests 0 and 1 the
		// returned extras must contain "CIRCUIT", since they are read without a null check.
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {
			case 0:
				// Requête lancée par onClickButtonPlaceQuestions
				if (!this.myCircuit.getLieu(this.numeroLieu).getValidation()
						.isValidationByGPS()) {

					// On ne peut plus avoir questions
					// de validation + validation par
					// GPS.
					this.myCircuit = (Circuit) data.getExtras()
							.getSerializable("CIRCUIT");

					// allJust() decides between success and failure. Both go through
					// testValidationIsFinished: the success path sets the question flag first, and
					// the failure path counts one attempt.
					if (this.myCircuit.getLieu(this.numeroLieu)
							.getValidation().allJust()) {
						this.myCircuit.getLieu(this.numeroLieu)
								.getValidation()
								.setValidationByQuestions(true);
						this.testValidationIsFinished(true);
					} else {
						this.testValidationIsFinished(false);
					}

				}

				break;
			case 1:
				// Requête lancée par onClickButtonBonusPlace
				if (this.myCircuit.getTerminatedDate() == null) {
					this.myCircuit = (Circuit) data.getExtras()
							.getSerializable("CIRCUIT");
					Toast.makeText(
							this,
							"Vous pourrez modifier vos réponses aux questions bonus plus tard si vous le souhaitez.",
							Toast.LENGTH_LONG).show();
				}
				break;
			}
			try {
				Files.save(getApplicationContext(), this.myCircuit);
			} catch (NullPointerException e) {
				Log.e("Rallye-Err", "Problème ", e);
			} catch (IOException e) {
				Log.e("Rallye-Err",
						"Erreur fichier PlaceDescription ligne 1250", e);
			}
		} else {
			if (requestCode == 1 && this.myLocationManager != null) {
				if (!this.myLocationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					if (!this.isMyAlertDialogGPSDisplayed) {
						this.myAlertDialogGPS.show();
					}
				}
			}
		}
	}

	/**
	 * 
	 * @param v
	 */
	public void onClickButtonBonusPlace(View v) {

		// Rally bonus questions use request code 1 so the answers come back through
		// onActivityResult. The non-rally information screen is started without a result, so
		// nothing it changes is read back.
		if (this.myCircuit.isRallye()) {

			Intent request = new Intent(this, DisplayQuestionsList.class);
			request.setAction("com.hmkcode.android.ANOTHER_ACTIVITY");
			request.putExtra("CIRCUIT", this.myCircuit);
			request.putExtra("NUMEROLIEU", this.numeroLieu);
			request.putExtra("QUESTIONBONUS", true);
			request.putExtra("INDICE", false);
			startActivityForResult(request, 1);
		} else {

			Intent request = new Intent(this, DisplayQuestionsList.class);
			request.setAction("com.hmkcode.android.ANOTHER_ACTIVITY");
			request.putExtra("CIRCUIT", this.myCircuit);
			request.putExtra("NUMEROLIEU", this.numeroLieu);
			request.putExtra("QUESTIONBONUS", true);
			request.putExtra("INDICE", false);
			startActivity(request);
		}
	}

	/**
	 * 
	 * @param v
	 */
	public void onCLickButtonCluePlace(View v) {
		// Opens the stage's clues with INDICE true and QUESTIONBONUS false. No result is
		// requested, so nothing is read back here.
		Intent request = new Intent(this, DisplayQuestionsList.class);
		request.setAction("com.hmkcode.android.ANOTHER_ACTIVITY");
		request.putExtra("CIRCUIT", this.myCircuit);
		request.putExtra("NUMEROLIEU", this.numeroLieu);
		request.putExtra("QUESTIONBONUS", false);
		request.putExtra("INDICE", true);
		startActivity(request);
	}

	/**
	 * Chooses the screen update from the validation flags. A GPS or question flag shows the
	 * success screen and stamps the date, but only while etapeJusteValide is false. With neither
	 * flag, a correct code shows the code screen and stamps the date; otherwise the no-validation
	 * screen appears without a date. Every call then saves and uploads, whichever branch ran.
	 */
	private void validationStageSmartphone() {

		// Validation des étapes selon critères
		// différents et validation
		// automatique avec géolocalisation
		if (!this.etapeJusteValide
				&& (this.myCircuit.getLieu(this.numeroLieu).getValidation()
						.isValidationByGPS() || this.myCircuit.getLieu(
						this.numeroLieu).getValidation()
						.isValidationByQuestions())) {

			actions_validationStageEstablishedBy_GPSorQuestionV();

			this.myCircuit.getLieu(this.numeroLieu).setDateValidationStage(
					new Date());

		} else if (!this.myCircuit.getLieu(this.numeroLieu).getValidation()
				.isValidationByGPS()
				&& !this.myCircuit.getLieu(this.numeroLieu).getValidation()
						.isValidationByQuestions()) {
			if (this.etapeJusteValide_code) {
				this.actions_validationStageEtablishedBy_Code();

				this.myCircuit.getLieu(this.numeroLieu).setDateValidationStage(
						new Date());
			} else {
				actions_validationStageEtablished_noValidationNeeded();
			}
		}

		try {
			Files.save(getApplicationContext(), this.myCircuit);
		} catch (NullPointerException e) {
			Log.e("Rallye-Err", "Problème ", e);
		} catch (IOException e) {
			Log.e("Rallye-Err",
					"Erreur fichier PlaceDescription ligne 1328", e);
		}

		// Envoyer à l'url les données
		SendCircuitToUrl sendCircuitToUrl = new SendCircuitToUrl(
				getApplicationContext());
		// The upload is identified by the circuit id and user id and comes after the local save.
		sendCircuitToUrl.execute(this.myCircuit.getId(),
				this.myCircuit.getUserId());
	}

	/**
	 * Back always opens the stage list with the current circuit instead of returning to the
	 * previous activity.
	 */
	@Override
	public void onBackPressed() {
		// on quitte l'activity PlaceDescription puis on appelle l'activité liste
		// des étapes
		displayListOfStages();
	}

	/**
	 * @param serviceClass
	 * @return vrai ou faux selon si le service est en cours ou non.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		// Compares the class name against every running service; Integer.MAX_VALUE asks for the
		// whole list.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
