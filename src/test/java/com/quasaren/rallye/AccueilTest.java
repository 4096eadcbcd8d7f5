/*
 * Robolectric tests of the home screen, MainActivity, driven the way a user would drive it: adding
 * circuits by team code or from an XML file through AddRally and FileExplorer, cancelling an add,
 * opening a circuit's description and deleting it. Each test starts a fresh organisers server
 * reached through the JVM proxy and builds a fresh home activity. Child screens are built by hand
 * from the intents the app records, and their results are handed back with receiveResult.
 * Organisateurs.attendre runs queued background tasks and the main looper between steps. Team R1
 * downloads circuit 7, "Rallye de la vieille ville", which has three places.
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
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quasaren.rallye.model.Circuit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import organisateurs.ServeurOrganisateurs;

/**
 * L'écran d'accueil et ses travaux : liste, ajout par code ou par fichier, annulation, ouverture,
 * suppression.
 */
@RunWith(RobolectricTestRunner.class)
public class AccueilTest {

	/**
	 * The server is stopped in arreter, so every test's port is released even when an assertion
	 * fails.
	 */
	private ServeurOrganisateurs serveur;
	private ActivityController<MainActivity> accueil;

	@Before
	public void demarrer() throws Exception {
		// The server is started before the activity, so the proxy properties and the queued task
		// executor are already in place when MainActivity sets up.
		serveur = Organisateurs.demarrer();
		accueil = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void arreter() {
		serveur.arreter();
	}

	private ListView liste() {
		return (ListView) accueil.get().findViewById(R.id.listViewRallyeList);
	}

	private String titre() {
		// The header text tells which state the home screen is in: an empty list or a list waiting
		// for a selection.
		return ((TextView) accueil.get().findViewById(R.id.textViewDescTitre)).getText().toString();
	}

	/** Ouvre l'écran d'ajout par l'icône d'ajout. */
	private AddRally ouvrirAjout() {
		// The click only records a start-for-result in Robolectric, so the AddRally screen is
		// built from that recorded intent.
		accueil.get().onClickAddButton(null);
		return Robolectric.buildActivity(AddRally.class,
				shadowOf(accueil.get()).getNextStartedActivityForResult().intent).setup().get();
	}

	/** Ajoute, par l'icône d'ajout et l'écran d'ajout, le circuit de l'équipe donnée. */
	private AddRally ajouter(String code) {
		// This returns the AddRally screen so callers can still check its toast and whether it
		// finished, including when the add fails.
		AddRally ajout = ouvrirAjout();
		((EditText) ajout.findViewById(R.id.editTextUserId)).setText(code);
		ajout.onClickSubmitButton(null);
		Organisateurs.attendre();
		rendre(ajout);
		return ajout;
	}

	/** Rend à l'accueil le résultat de l'écran d'ajout. */
	private void rendre(AddRally ajout) {
		// The intent AddRally was started with lets the home screen match the result to its
		// pending request.
		shadowOf(accueil.get()).receiveResult(ajout.getIntent(), shadowOf(ajout).getResultCode(),
				shadowOf(ajout).getResultIntent());
	}

	private void choisir(int ligne) {
		// Row index and id are the same, and a null view is enough for the list's click listener
		// here.
		liste().performItemClick(null, ligne, ligne);
	}

	private File avancement(String code) {
		// Circuit 7 is what R1 downloads (see the Files.load call below), so this names the
		// progress file kept for that team in the app's files directory.
		return new File(accueil.get().getFilesDir(), "CIRCUIT_7_" + code);
	}

	@Test
	public void accueilRelitLesCircuitsEtActiveLesIcones() {
		assertTrue(titre().contains("Votre liste de circuit est vide"));
		ajouter("R1");
		// The activity is fully torn down and rebuilt, so the list can only come back by being
		// reread from storage.
		accueil.pause().stop().destroy();

		accueil = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, liste().getAdapter().getCount());
		assertEquals("Rallye de la vieille ville", liste().getAdapter().getItem(0));
		assertTrue(titre().contains("Après avoir sélectionné un circuit"));
		ImageView ouvrir = (ImageView) accueil.get().findViewById(R.id.buttonOuvrir);
		// The open icon shows its disabled drawable until a row is chosen. getCreatedFromResId
		// identifies which drawable resource a background came from.
		assertEquals(R.drawable.etape_en_cours_disabled_32, shadowOf(ouvrir.getBackground()).getCreatedFromResId());
		choisir(0);
		assertEquals(R.drawable.etape_en_cours32_res, shadowOf(ouvrir.getBackground()).getCreatedFromResId());
		ImageView supprimer = (ImageView) accueil.get().findViewById(R.id.buttonSupprimer);
		assertEquals(R.drawable.delete_icon_32_res, shadowOf(supprimer.getBackground()).getCreatedFromResId());
	}

	@Test
	public void ajoutParCodeEnregistreEtListeLeCircuit() throws Exception {
		ajouter("R1");
		assertEquals("Rallye de la vieille ville", liste().getAdapter().getItem(0));
		Circuit enregistre = com.quasaren.rallye.utilities.Files.load(accueil.get(), "7", "R1");
		// The saved circuit keeps the server address and its three places, with the first place in
		// progress and a GPS precision of 30 metres.
		assertEquals(3, enregistre.nbPlaces());
		assertEquals("http://www.treasure-hunt.example/index.php/", enregistre.getAddress());
		assertTrue(enregistre.getLieu(0).isInProgress());
		assertEquals(30, enregistre.getLieu(0).getValidation().getCoordinates().getPrecision());
	}

	@Test
	public void ajoutParCodeRefuseCodeVideInconnuOuPasCommence() throws Exception {
		// Each row pairs a code with the expected toast: an empty code, a code for no team, and
		// R9, whose event has not started.
		String[][] cas = { { "", "Veuillez saisir votre code utilisateur." },
				{ "XX", "Le code que vous avez entré ne correspond à aucune équipe." },
				{ "R9", "L'épreuve n'a pas encore démarré. Votre code n'est pas encore fonctionnel." } };
		for (String[] c : cas) {
			AddRally ajout = ajouter(c[0]);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			// A failed add leaves AddRally open, so the user can correct the code.
			assertFalse(ajout.isFinishing());
		}

		// A local server on a free port answers every request with status 200 and no body (length
		// -1). Pointing the proxy port at it makes the download get an empty reply, which the app
		// reports as an unknown error code. The next test's demarrer sets the proxy port again.
		HttpServer vide = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		vide.createContext("/", e -> {
			e.sendResponseHeaders(200, -1);
			e.close();
		});
		vide.start();
		System.setProperty("http.proxyPort", String.valueOf(vide.getAddress().getPort()));
		AddRally ajout = ajouter("R1");
		vide.stop(0);
		assertEquals("Code d'erreur inconnu", ShadowToast.getTextOfLatestToast());
		assertFalse(ajout.isFinishing());
		// Nothing was added, so the home list is still empty.
		assertEquals(0, liste().getAdapter().getCount());
	}

	@Test
	public void ajoutDUneEquipeDejaListeeDemandeAEcraser() {
		ajouter("R1");
		// The first add leaves a progress file for R1, which an overwrite must remove.
		assertTrue(avancement("R1").exists());

		AddRally ajout = ouvrirAjout();
		((EditText) ajout.findViewById(R.id.editTextUserId)).setText("R1");
		ajout.onClickSubmitButton(null);
		// Submitting a team that is already listed asks whether to overwrite. Answering no leaves
		// the screen open without a result.
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Organisateurs.attendre();
		assertFalse(ajout.isFinishing());

		ajout.onClickSubmitButton(null);
		// Answering yes returns a result with Ecrasement true. The list still holds one row, and
		// the old progress file has been deleted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Organisateurs.attendre();
		assertTrue(shadowOf(ajout).getResultIntent().getBooleanExtra("Ecrasement", false));
		rendre(ajout);
		assertEquals(1, liste().getAdapter().getCount());
		assertFalse(avancement("R1").exists());
	}

	@Test
	public void ajoutDepuisUnFichierXml() throws Exception {
		// The server's T1 circuit is written as circuits/quais.xml in the public downloads folder,
		// with a one-byte notes.txt next to that folder.
		File telechargements = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File dossier = new File(telechargements, "circuits");
		assertTrue(dossier.mkdirs() || dossier.isDirectory());
		Files.write(new File(dossier, "quais.xml").toPath(), serveur.circuit("T1").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(telechargements, "notes.txt").toPath(), new byte[] { 1 });

		AddRally ajout = ouvrirAjout();
		ajout.onClickFileButton(null);
		Intent demande = shadowOf(ajout).getNextStartedActivityForResult().intent;
		FileExplorer explorateur = Robolectric.buildActivity(FileExplorer.class, demande).setup().get();
		ListView fichiers = explorateur.findViewById(R.id.listViewFileList);
		// The explorer's first listing holds exactly one entry, quais.xml. After moving to the
		// parent folder, circuits is the first entry.
		assertEquals(1, fichiers.getAdapter().getCount());
		fichiers.performItemClick(null, 0, 0);
		assertEquals("quais.xml", fichiers.getAdapter().getItem(0));
		explorateur.onClickButtonFileExplorerParent(null);
		assertEquals("circuits", fichiers.getAdapter().getItem(0));
		fichiers.performItemClick(null, 0, 0);
		fichiers.performItemClick(null, 0, 0);
		explorateur.onClickButtonFileManagerOuvrir(null);

		// The explorer's result goes back to AddRally under the same request intent. AddRally then
		// reads the file, and its own result is passed on to the home screen.
		shadowOf(ajout).receiveResult(demande, shadowOf(explorateur).getResultCode(),
				shadowOf(explorateur).getResultIntent());
		Organisateurs.attendre();
		rendre(ajout);
		assertEquals("Balade des quais", liste().getAdapter().getItem(0));

		File incomplet = new File(dossier, "incomplet.xml");
		// The R1 circuit is written with its <lieux> section stripped out. It is fed straight to
		// AddRally as an OK result carrying FILENAME, without the explorer, and must be rejected
		// as invalid XML.
		Files.write(incomplet.toPath(), serveur.circuit("R1").replaceAll("<lieux>.*</lieux>", "")
				.getBytes(StandardCharsets.UTF_8));
		ajout = ouvrirAjout();
		shadowOf(ajout).receiveResult(demande, Activity.RESULT_OK, new Intent().putExtra("FILENAME", incomplet.getPath()));
		assertEquals("Le fichier ne contient pas un code XML valide.", ShadowToast.getTextOfLatestToast());
		assertFalse(ajout.isFinishing());
	}

	@Test
	public void annulerLAjoutRevientALAccueil() {
		AddRally ajout = ouvrirAjout();
		// Back on AddRally explicitly starts MainActivity. Its result, once handed to the home
		// screen, adds nothing.
		ajout.onBackPressed();
		assertEquals(MainActivity.class.getName(),
				shadowOf(ajout).getNextStartedActivity().getComponent().getClassName());
		rendre(ajout);
		assertEquals(0, liste().getAdapter().getCount());
		assertTrue(titre().contains("Votre liste de circuit est vide"));
	}

	@Test
	public void supprimerRetireLeCircuitSonAvancementEtSesMedias() {
		ajouter("R1");
		// The circuit's media live in a private directory named after circuit 7. After the
		// download it holds place.png.
		File medias = accueil.get().getDir("7", Activity.MODE_PRIVATE);
		assertTrue(new File(medias, "place.png").isFile());

		choisir(0);
		accueil.get().onClickDeleteButton(null);
		// Refusing the delete confirmation keeps the row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Organisateurs.attendre();
		assertEquals(1, liste().getAdapter().getCount());

		accueil.get().onClickDeleteButton(null);
		// Confirming the delete removes the row, the progress file and the whole media directory,
		// and the header returns to the empty-list text.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Organisateurs.attendre();
		assertEquals(0, liste().getAdapter().getCount());
		assertFalse(avancement("R1").exists());
		assertFalse(medias.exists());
		assertTrue(titre().contains("Votre liste de circuit est vide"));
	}

	@Test
	public void ouvrirAfficheLaDescriptionDuCircuit() {
		ajouter("R1");
		choisir(0);
		accueil.get().onClickOpenButton(null);
		// Open starts RallyDescription without asking for a result. The screen is built from that
		// intent and shows the title, a difficulty of 3, the description text followed by its
		// image, and "Commencer" because nothing has been played yet.
		Intent demande = shadowOf(accueil.get()).getNextStartedActivity();
		RallyDescription description = Robolectric.buildActivity(RallyDescription.class, demande).setup().get();

		assertEquals("Rallye de la vieille ville",
				((TextView) description.findViewById(R.id.textViewDescTitre)).getText().toString());
		assertEquals(3f, ((RatingBar) description.findViewById(R.id.ratingBarDescDifficulte)).getRating(), 0);
		assertEquals("Difficulté du rallye",
				((TextView) description.findViewById(R.id.textViewDescDescriptionTitre)).getText().toString());
		LinearLayout textes = description.findViewById(R.id.linearLayoutDescDescription);
		assertEquals("Trois étapes entre le marché et la cathédrale.", ((TextView) textes.getChildAt(0)).getText().toString());
		assertNotNull(((ImageView) textes.getChildAt(1)).getDrawable());
		assertEquals("Commencer", ((TextView) description.findViewById(R.id.buttonDescCommencer)).getText().toString());
		assertNull(ShadowToast.getLatestToast());
	}
}
