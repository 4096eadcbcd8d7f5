/*
 * Robolectric tests that play team R1's circuit through the app's screens: the description, the
 * stage list, the place screen, validation questions, clues, bonus questions, informations and
 * finishing the rally. Before each test the organisers server starts and R1 is downloaded into the
 * field circuit. The places are Place du marché, validated by GPS only, Fontaine Saint-Michel,
 * validated by questions only, and a third place that accepts either. Screens are built from the
 * intents the previous screen recorded, results are returned by hand with receiveResult, and
 * dialogs are answered through ShadowAlertDialog.
 */
package com.quasaren.rallye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasaren.rallye.model.Circuit;
import com.quasaren.rallye.model.Place;
import com.quasaren.rallye.utilities.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import organisateurs.ServeurOrganisateurs;

/**
 * Le jeu d'un circuit, de la description à la fin du rallye, par les écrans de l'application.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcoursTest {

	private ServeurOrganisateurs serveur;
	/**
	 * This is the test's working copy of the circuit. It is saved with Files.save for screens that
	 * reload from storage, and replaced by the circuit the app returns after questions.
	 */
	private Circuit circuit;

	@Before
	public void demarrer() throws Exception {
		serveur = Organisateurs.demarrer();
		circuit = Organisateurs.telecharger("R1");
	}

	@After
	public void arreter() {
		serveur.arreter();
	}

	private static <T extends Activity> T ecran(Class<T> classe, Intent intent) {
		// Builds an activity from the intent and runs it through create, start and resume.
		return Robolectric.buildActivity(classe, intent).setup().get();
	}

	private PlaceDescription lieu(int numero) {
		// The screen for a place receives the whole current circuit under CIRCUIT and the place
		// index under NUMEROLIEU.
		return ecran(PlaceDescription.class, new Intent().putExtra("CIRCUIT", circuit).putExtra("NUMEROLIEU", numero));
	}

	private static String texte(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int image(ImageView vue) {
		// Identifies an image by the drawable resource it was created from.
		return shadowOf(vue.getDrawable()).getCreatedFromResId();
	}

	/** L'icône de la ligne donnée d'une liste de questions, d'indices ou d'informations. */
	private static int icone(ListView liste, int ligne) {
		// The row is built fresh from the adapter, with no recycled view, so its icon reflects the
		// current state.
		return image((ImageView) liste.getAdapter().getView(ligne, null, liste).findViewById(R.id.imageViewRessource));
	}

	private static void cliquer(int bouton) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(bouton).performClick();
		// The click can start sending to the server in the background, so attendre runs those
		// tasks before the test goes on.
		Organisateurs.attendre();
	}

	/** Valide un lieu à la date du jour, comme le font le GPS ou les questions, et rend le suivant en cours. */
	private void valide(int numero, boolean parGPS) throws Exception {
		Place p = circuit.getLieu(numero);
		// Exactly one of the two validation flags is set, matching the mode given.
		p.getValidation().setValidationByGPS(parGPS);
		p.getValidation().setValidationByQuestions(!parGPS);
		p.setDateValidationStage(new Date());
		p.setInProgress(false);
		// The last place, for example index 2 of 3, has no next place to put in progress.
		if (numero < circuit.nbPlaces() - 1)
			circuit.getLieu(numero + 1).setInProgress(true);
		// The circuit is saved to app storage so that screens which reload it from Files see this
		// validation.
		Files.save(RuntimeEnvironment.getApplication(), circuit);
	}

	/**
	 * Répond aux questions de validation d'un lieu (le texte aux questions ouvertes, la ligne choix
	 * aux autres) et les valide, puis rend le circuit au lieu.
	 */
	private DisplayQuestionsList repondre(PlaceDescription lieu, String ouverte, int choix) {
		// Resetting makes a null latest dialog mean that this click opened none. When the click
		// does show a dialog, it is confirmed before the questions screen is read.
		ShadowAlertDialog.reset();
		lieu.onClickButtonPlaceQuestions(null);
		if (ShadowAlertDialog.getLatestAlertDialog() != null)
			cliquer(DialogInterface.BUTTON_POSITIVE);
		Intent demande = shadowOf(lieu).getNextStartedActivityForResult().intent;
		DisplayQuestionsList questions = ecran(DisplayQuestionsList.class, demande);
		ListView liste = (ListView) questions.findViewById(R.id.listViewQuestions);
		for (int q = 0; q < liste.getAdapter().getCount(); q++) {
			liste.performItemClick(null, q, q);
			Intent d = shadowOf(questions).getNextStartedActivityForResult().intent;
			DisplayQuestionResponses reponses = ecran(DisplayQuestionResponses.class, d);
			EditText texte = (EditText) reponses.findViewById(R.id.editTextReponse);
			// An enabled text field marks an open question, which gets the text; otherwise row
			// choix of the answer list is picked.
			if (texte.isEnabled())
				texte.setText(ouverte);
			else
				((ListView) reponses.findViewById(R.id.listViewReponsesList)).performItemClick(null, choix, choix);
			reponses.onClickButtonReponsesValider(null);
			// Each answer is returned to the question list under its own request intent, so the
			// list records it before the overall validation.
			shadowOf(questions).receiveResult(d, shadowOf(reponses).getResultCode(), shadowOf(reponses).getResultIntent());
		}
		questions.onClickValiderReponses(null);
		// The confirmation ends the questions. The result goes back to the place screen, and
		// attendre lets the app send the outcome to the server.
		cliquer(DialogInterface.BUTTON_POSITIVE);
		shadowOf(lieu).receiveResult(demande, shadowOf(questions).getResultCode(), shadowOf(questions).getResultIntent());
		Organisateurs.attendre();
		// The questions screen's result carries the updated circuit, which replaces the field so
		// later checks see it.
		circuit = (Circuit) shadowOf(questions).getResultIntent().getSerializableExtra("CIRCUIT");
		return questions;
	}

	@Test
	public void reinitialiserEnvoieLaRemiseAZero() throws Exception {
		// This request goes through the JVM proxy to the test server and records a result for R1
		// on stage 71, so there is something for the reset to clear.
		okhttp3.Request envoi = new okhttp3.Request.Builder()
				.url("http://app-server.example/index.php/course/send_results")
				.post(new okhttp3.FormBody.Builder().add("equipeId", "R1").add("etapeId", "71").build()).build();
		new okhttp3.OkHttpClient().newCall(envoi).execute().close();
		assertEquals(1, serveur.resultats("R1").size());

		RallyDescription description = ecran(RallyDescription.class, new Intent().putExtra("CIRCUIT", circuit));
		description.onClickButtonReinitializeProgress(null);
		// Confirming the reset clears the server's results for R1 and brings the button back to
		// "Commencer".
		cliquer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Avancement réinitialisé", ShadowToast.getTextOfLatestToast());
		assertTrue(serveur.resultats("R1").isEmpty());
		assertEquals("Commencer", texte(description, R.id.buttonDescCommencer));
	}

	@Test
	public void listeDesEtapesMontreLEtatEtOuvreLeLieu() {
		RallyDescription description = ecran(RallyDescription.class, new Intent().putExtra("CIRCUIT", circuit));
		description.onClickDisplayStages(null);
		ListOfStages etapes = ecran(ListOfStages.class, shadowOf(description).getNextStartedActivityForResult().intent);
		ListView liste = (ListView) etapes.findViewById(R.id.listViewEtapes);
		// At the start, only the first stage is in progress and the other two are blocked.
		int[] icones = { R.drawable.etape_en_cours, R.drawable.etape_bloquee, R.drawable.etape_bloquee };
		for (int i = 0; i < 3; i++) {
			View ligne = liste.getAdapter().getView(i, null, liste);
			assertEquals(icones[i], image((ImageView) ligne.findViewById(R.id.listeEtapes_item_button)));
		}
		assertEquals("2 - Fontaine Saint-Michel", liste.getAdapter().getItem(1));

		// A blocked row only shows a toast. Row 0 opens PlaceDescription with NUMEROLIEU 0.
		liste.performItemClick(null, 1, 1);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Vous ne pouvez pas accéder à une étape bloquée."));
		liste.performItemClick(null, 0, 0);
		Intent demande = shadowOf(etapes).getNextStartedActivityForResult().intent;
		assertEquals(PlaceDescription.class.getName(), demande.getComponent().getClassName());
		assertEquals(0, demande.getIntExtra("NUMEROLIEU", -1));
	}

	@Test
	public void ecranDuLieuMontreLeStatutEtNavigue() throws Exception {
		PlaceDescription marche = lieu(0);
		assertEquals("Place du marché", texte(marche, R.id.textViewLieuTitre));
		// Place 0 accepts GPS only, and both navigation buttons are hidden on this screen.
		assertEquals("Vous ne pouvez valider cette étape que par localisation GPS.", texte(marche, R.id.textViewStatutContenu));
		assertEquals(R.drawable.gps_active, image((ImageView) marche.findViewById(R.id.imageStatut)));
		assertEquals(View.INVISIBLE, marche.findViewById(R.id.buttonLieu_previousLieu).getVisibility());
		assertEquals(View.INVISIBLE, marche.findViewById(R.id.buttonLieu_nextLieu).getVisibility());

		// Once place 0 is validated, place 1 asks for questions and shows its questions button.
		// Previous reopens place 0 as already validated by geolocation.
		valide(0, true);
		PlaceDescription fontaine = lieu(1);
		assertEquals("Vous ne pouvez valider cette étape qu'en répondant correctement aux questions de validation.",
				texte(fontaine, R.id.textViewStatutContenu));
		assertEquals(R.drawable.question_icon, image((ImageView) fontaine.findViewById(R.id.imageStatut)));
		assertEquals(View.VISIBLE, fontaine.findViewById(R.id.buttonLieuQuestionsValidation).getVisibility());
		fontaine.onClickButtonPreviousPlace(null);
		PlaceDescription retour = ecran(PlaceDescription.class, shadowOf(fontaine).getNextStartedActivity());
		assertTrue(texte(retour, R.id.textViewStatutContenu).startsWith("Vous avez déjà validé cette étape par géolocalisation."));
		retour.onBackPressed();
		// Back on a place screen starts ListOfStages.
		assertEquals(ListOfStages.class.getName(), shadowOf(retour).getNextStartedActivity().getComponent().getClassName());

		// On T1's circuit, place 1 labels its text "Description" and shows the bonus button.
		circuit = Organisateurs.telecharger("T1");
		PlaceDescription quai = lieu(1);
		assertEquals("Quai des bouquinistes", texte(quai, R.id.textViewLieuTitre));
		assertEquals("Description", texte(quai, R.id.textViewLieuDescriptionLabel));
		assertEquals(View.VISIBLE, quai.findViewById(R.id.buttonLieuBonus).getVisibility());
	}

	@Test
	public void validationParQuestionsDonneLesPointsEtPasseALaSuite() throws Exception {
		valide(0, true);
		PlaceDescription fontaine = lieu(1);
		// For this circuit, "2" for the open questions and row 1 for the others are correct
		// answers. They give 20 points, put place 2 in progress and send pointsRestantsEtape 20
		// for stage 72.
		DisplayQuestionsList questions = repondre(fontaine, "2", 1);

		assertTrue(circuit.getLieu(1).isValidationByQuestions());
		assertEquals(20, circuit.getLieu(1).getNbStagePoints());
		assertTrue(circuit.getLieu(2).isInProgress());
		assertEquals("Vous avez validé cette étape par questions.\n\nCette étape vous a rapporté 20 points.",
				texte(fontaine, R.id.textViewStatutContenu));
		assertEquals("20", serveur.resultats("R1").get("72").get("pointsRestantsEtape"));

		ListView liste = (ListView) questions.findViewById(R.id.listViewQuestions);
		// Reopening question 1 shows the earlier choice, row 1, already checked.
		liste.performItemClick(null, 1, 1);
		DisplayQuestionResponses reponses = ecran(DisplayQuestionResponses.class,
				shadowOf(questions).getNextStartedActivityForResult().intent);
		ListView choix = (ListView) reponses.findViewById(R.id.listViewReponsesList);
		View ligne = choix.getAdapter().getView(1, null, choix);
		assertTrue(((CheckBox) ligne.findViewById(R.id.check_user)).isChecked());
	}

	@Test
	public void troisMauvaisesReponsesBloquentPuisLeCodeValideSansPoints() throws Exception {
		valide(0, true);
		PlaceDescription fontaine = lieu(1);
		// One message is expected after each wrong attempt: the first leaves two tries, the second
		// points to the clues, and the third reports failure after 3 attempts.
		String[] messages = { "Il ne vous reste que deux tentatives.", "Vous avez des indices disponibles",
				"Vous avez mal répondu aux questions de validation après 3 tentatives." };
		for (String message : messages) {
			repondre(fontaine, "3", 1);
			AlertDialog alerte = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(alerte).getMessage().toString().contains(message));
			cliquer(DialogInterface.BUTTON_POSITIVE);
		}
		// After the third failure the place has no validation date, and its button now offers to
		// cancel the points and move on.
		assertNull(circuit.getLieu(1).getDateValidationStage());
		assertTrue(texte(fontaine, R.id.textViewStatutContenu).startsWith("Cette étape ne peut plus être validée."));
		assertEquals("Annulation des points. Passage à l'étape suivante.", texte(fontaine, R.id.buttonLieuQuestionsValidation));

		fontaine.onClickButtonPlaceQuestions(null);
		// That button now asks for an unlock code in a dialog whose view is the EditText. A wrong
		// code only shows a toast.
		EditText code = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		code.setText("faux");
		cliquer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Le code entré n'est pas valide.", ShadowToast.getTextOfLatestToast());

		fontaine.onClickButtonPlaceQuestions(null);
		code = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The code from Place.codeDeverrouillage for place 1 and its name validates the place with
		// 0 points and sends 0 for stage 72. Place 2 becomes in progress and can be opened from
		// the stage list.
		code.setText(Place.codeDeverrouillage(1, "Fontaine Saint-Michel"));
		cliquer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Code bon."));
		assertTrue(texte(fontaine, R.id.textViewStatutContenu).endsWith("Cette étape vous a rapporté 0 point."));
		assertEquals("0", serveur.resultats("R1").get("72").get("pointsRestantsEtape"));
		Circuit enregistre = Files.load(fontaine, circuit);
		assertTrue(enregistre.getLieu(2).isInProgress());
		ListOfStages etapes = ecran(ListOfStages.class, new Intent().putExtra("CIRCUIT", enregistre));
		((ListView) etapes.findViewById(R.id.listViewEtapes)).performItemClick(null, 2, 2);
		assertEquals(2, shadowOf(etapes).getNextStartedActivityForResult().intent.getIntExtra("NUMEROLIEU", -1));
	}
	@Test
	public void apresTroisEchecsUnLieuAvecPositionResteValidableParGPS() throws Exception {
		valide(0, true);
		valide(1, false);
		PlaceDescription cathedrale = lieu(2);
		assertEquals("Vous pouvez valider cette étape soit par localisation GPS, soit en répondant aux questions de validation.",
				texte(cathedrale, R.id.textViewStatutContenu));
		// Place 2 also accepts GPS. Three failed rounds, each failure dialog confirmed, leave it
		// blocked with no validation date but still open to GPS validation.
		for (int i = 0; i < 3; i++) {
			repondre(cathedrale, null, 1);
			cliquer(DialogInterface.BUTTON_POSITIVE);
		}
		assertTrue(texte(cathedrale, R.id.textViewStatutContenu).endsWith("Vous pouvez encore valider cette étape par localisation GPS."));
		assertEquals(R.drawable.etape_bloquee, image((ImageView) cathedrale.findViewById(R.id.imageStatut)));
		assertNull(circuit.getLieu(2).getDateValidationStage());
	}

	@Test
	public void indicesCoutentUnePartDesPointsEtDebloquentLeSuivant() throws Exception {
		PlaceDescription marche = lieu(0);
		// The clue list is started without a result. The first clue is available and the second is
		// blocked until the first has been consulted.
		marche.onCLickButtonCluePlace(null);
		DisplayQuestionsList indices = ecran(DisplayQuestionsList.class, shadowOf(marche).getNextStartedActivity());
		ListView liste = (ListView) indices.findViewById(R.id.listViewQuestions);
		assertEquals(R.drawable.etape_en_cours32, icone(liste, 0));
		assertEquals(R.drawable.etape_bloquee_32, icone(liste, 1));
		liste.performItemClick(null, 1, 1);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Vous ne pouvez pas accéder à un indice bloqué."));

		liste.performItemClick(null, 0, 0);
		// Opening a clue for the first time asks to confirm its cost of 25% of the points.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("25% des points"));
		cliquer(DialogInterface.BUTTON_POSITIVE);
		Intent demande = shadowOf(indices).getNextStartedActivityForResult().intent;
		DisplayClues indice = ecran(DisplayClues.class, demande);
		assertEquals("Premier indice", texte(indice, R.id.textViewIndiceLibelle));
		Circuit relu = Files.load(indice, circuit);
		// After the confirmation, the saved circuit and the one passed to the started service both
		// hold 7 remaining points for place 0.
		assertEquals(7, relu.getLieu(0).getValidation().getRemainingPoints());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(7, ((Circuit) service.getSerializableExtra("CIRCUIT")).getLieu(0).getValidation().getRemainingPoints());

		indice.onBackPressed();
		shadowOf(indices).receiveResult(demande, shadowOf(indice).getResultCode(), shadowOf(indice).getResultIntent());
		// Once the first clue has been seen, its icon shows done and the second clue becomes in
		// progress.
		assertEquals(R.drawable.etape_terminee_32, icone(liste, 0));
		assertEquals(R.drawable.etape_en_cours32, icone(liste, 1));
		ShadowAlertDialog.reset();
		liste.performItemClick(null, 0, 0);
		// Reopening a clue already paid for shows no dialog and leaves the remaining points at 7.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ecran(DisplayClues.class, shadowOf(indices).getNextStartedActivityForResult().intent);
		assertEquals(7, Files.load(indice, circuit).getLieu(0).getValidation().getRemainingPoints());
	}

	/** Répond à la première question bonus du marché par le texte donné. */
	private void bonus(DisplayQuestionsList questions, String reponse) {
		ListView liste = (ListView) questions.findViewById(R.id.listViewQuestions);
		liste.performItemClick(null, 0, 0);
		Intent d = shadowOf(questions).getNextStartedActivityForResult().intent;
		DisplayQuestionResponses reponses = ecran(DisplayQuestionResponses.class, d);
		EditText texte = (EditText) reponses.findViewById(R.id.editTextReponse);
		// A null reponse appends "0" to the text already shown, which checks that the earlier
		// answer comes back filled in; "1850" becomes "18500".
		if (reponse == null)
			reponse = texte.getText() + "0";
		texte.setText(reponse);
		reponses.onClickButtonReponsesValider(null);
		shadowOf(questions).receiveResult(d, shadowOf(reponses).getResultCode(), shadowOf(reponses).getResultIntent());
		questions.onClickValiderReponses(null);
	}

	@Test
	public void questionsBonusGardeesEtModifiablesComptentDansLeScore() throws Exception {
		valide(0, true);
		PlaceDescription marche = lieu(0);
		assertEquals(View.VISIBLE, marche.findViewById(R.id.buttonLieuBonus).getVisibility());
		marche.onClickButtonBonusPlace(null);
		Intent demande = shadowOf(marche).getNextStartedActivityForResult().intent;
		DisplayQuestionsList questions = ecran(DisplayQuestionsList.class, demande);
		// The bonus answer "1850" on place 0 is worth 2 bonus points and brings a toast saying the
		// answers can be changed later.
		bonus(questions, "1850");
		shadowOf(marche).receiveResult(demande, shadowOf(questions).getResultCode(), shadowOf(questions).getResultIntent());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Vous pourrez modifier vos réponses"));
		assertEquals(2, Files.load(marche, circuit).nbBonusPoints());

		ListOfStages etapes = ecran(ListOfStages.class, new Intent().putExtra("CIRCUIT", Files.load(marche, circuit)));
		Button boutonBonus = (Button) etapes.findViewById(R.id.listeEtapes_b_bonus);
		assertEquals(View.VISIBLE, boutonBonus.getVisibility());
		// From the stage list, the bonus button opens the list of places with unlocked questions.
		// Changing the answer there to "18500" is saved and drops the bonus points to 0.
		etapes.onClickListStagesBonusQuestions(null);
		DisplayQuestionUnlocked debloquees = ecran(DisplayQuestionUnlocked.class,
				shadowOf(etapes).getNextStartedActivityForResult().intent);
		ListView lieux = (ListView) debloquees.findViewById(R.id.listViewQuestionsUnlocked);
		assertEquals("Place du marché", lieux.getAdapter().getItem(0));
		lieux.performItemClick(null, 0, 0);
		Intent d = shadowOf(debloquees).getNextStartedActivityForResult().intent;
		questions = ecran(DisplayQuestionsList.class, d);
		bonus(questions, null);
		shadowOf(debloquees).receiveResult(d, shadowOf(questions).getResultCode(), shadowOf(questions).getResultIntent());
		Circuit modifie = Files.load(marche, circuit);
		assertEquals("18500", modifie.getLieu(0).getQuestions().get(0).getOpenResponse());
		assertEquals(0, modifie.nbBonusPoints());
	}

	@Test
	public void informationsDUnCircuitTouristiqueMarqueesConsultees() throws Exception {
		circuit = Organisateurs.telecharger("T1");
		ListOfStages etapes = ecran(ListOfStages.class, new Intent().putExtra("CIRCUIT", circuit));
		ListView liste = (ListView) etapes.findViewById(R.id.listViewEtapes);
		// On T1, stage row 1 opens place 1, whose bonus button reads "Informations" and opens the
		// information list.
		liste.performItemClick(null, 1, 1);
		PlaceDescription quai = ecran(PlaceDescription.class, shadowOf(etapes).getNextStartedActivityForResult().intent);
		assertEquals("Informations", texte(quai, R.id.buttonLieuBonus));
		quai.onClickButtonBonusPlace(null);
		DisplayQuestionsList informations = ecran(DisplayQuestionsList.class, shadowOf(quai).getNextStartedActivity());
		assertEquals("Informations", texte(informations, R.id.textViewReponsesTitre));
		ListView infos = (ListView) informations.findViewById(R.id.listViewQuestions);
		infos.performItemClick(null, 0, 0);
		Intent demande = shadowOf(informations).getNextStartedActivityForResult().intent;
		DisplayInformations information = ecran(DisplayInformations.class, demande);
		assertEquals("Les boîtes", texte(information, R.id.textViewInformationIntitule));
		information.onBackPressed();
		shadowOf(informations).receiveResult(demande, shadowOf(information).getResultCode(), shadowOf(information).getResultIntent());
		// Viewing information 0 and coming back marks its icon done and stores a consultation date
		// in the saved circuit.
		assertEquals(R.drawable.etape_terminee_32, icone(infos, 0));
		assertNotNull(Files.load(quai, circuit).getLieu(1).getInformation().get(0).getConsultationDate());
	}

	/** Ouvre la liste des étapes du circuit enregistré et demande à terminer le rallye. */
	private ListOfStages terminer() throws Exception {
		// The circuit is reloaded from storage rather than taken from the field, because the app's
		// screens may have saved later changes.
		ListOfStages etapes = ecran(ListOfStages.class, new Intent().putExtra("CIRCUIT",
				Files.load(RuntimeEnvironment.getApplication(), circuit)));
		Button bouton = (Button) etapes.findViewById(R.id.listeEtapes_b_terminer);
		assertEquals(View.VISIBLE, bouton.getVisibility());
		etapes.onClickListeEtapesTerminerRallye(null);
		cliquer(DialogInterface.BUTTON_POSITIVE);
		return etapes;
	}

	@Test
	public void terminerLeRallyeEnvoieLesResultatsEtAfficheLeScore() throws Exception {
		valide(0, true);
		valide(1, false);
		valide(2, true);
		// The user response true, true, false is stored on question 0 of place 1 before finishing,
		// and is what the read-only answer screen below shows.
		circuit.getLieu(1).getQuestions().get(0).setUserResponse(new java.util.ArrayList<>(
				java.util.Arrays.asList(true, true, false)));
		Files.save(RuntimeEnvironment.getApplication(), circuit);

		ListOfStages etapes = terminer();
		// Finishing sends one result per place (three here), starts RallyDescription and finishes
		// the stage list. The description button then reads "Liste des étapes".
		assertEquals(3, serveur.resultats("R1").size());
		Intent suite = shadowOf(etapes).getNextStartedActivity();
		assertEquals(RallyDescription.class.getName(), suite.getComponent().getClassName());
		assertTrue(etapes.isFinishing());
		RallyDescription description = ecran(RallyDescription.class, suite);
		assertEquals("Liste des étapes", texte(description, R.id.buttonDescCommencer));

		ListOfStages fin = ecran(ListOfStages.class, new Intent().putExtra("CIRCUIT", Files.load(description, circuit)));
		// The final score reads 49 out of 59.
		assertEquals("Vous avez 49/59", texte(fin, R.id.listeEtapes_b_terminer));
		DisplayQuestionResponses reponses = ecran(DisplayQuestionResponses.class, new Intent()
				.putExtra("CIRCUIT", Files.load(description, circuit)).putExtra("NUMEROLIEU", 1)
				.putExtra("NUMEROQUESTION", 0).putExtra("BONUS", true));
		// After the end, question 0 of place 1 opened as a bonus shows 4/4 and cannot be changed.
		// Row 1 shows its check mark and row 2 does not.
		assertEquals("Vous avez 4/4 points.", texte(reponses, R.id.buttonReponsesValider));
		assertFalse(reponses.findViewById(R.id.buttonReponsesValider).isEnabled());
		ListView choix = (ListView) reponses.findViewById(R.id.listViewReponsesList);
		assertFalse(choix.getAdapter().isEnabled(0));
		assertEquals(View.VISIBLE, choix.getAdapter().getView(1, null, choix).findViewById(R.id.imageViewChecked).getVisibility());
		assertEquals(View.INVISIBLE, choix.getAdapter().getView(2, null, choix).findViewById(R.id.imageViewChecked).getVisibility());

		DisplayQuestionResponses validation = ecran(DisplayQuestionResponses.class, new Intent()
				.putExtra("CIRCUIT", Files.load(description, circuit)).putExtra("NUMEROLIEU", 1)
				.putExtra("NUMEROQUESTION", 1).putExtra("BONUS", false));
		// The validation question's button is disabled as well once the rally is finished.
		assertFalse(validation.findViewById(R.id.buttonReponsesValider).isEnabled());
	}

	@Test
	public void terminerSansServeurNeTerminePas() throws Exception {
		valide(0, true);
		valide(1, false);
		valide(2, true);
		// With the server stopped, finishing shows "Problème de connexion", keeps the stage list
		// open and saves no terminated date.
		serveur.arreter();
		ListOfStages etapes = terminer();
		assertEquals("Problème de connexion", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(etapes.isFinishing());
		assertNull(Files.load(etapes, circuit).getTerminatedDate());
	}
}
