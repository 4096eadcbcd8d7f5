/*
 * Adds a treasure-hunt circuit from a team code typed by the user or from an XML file picked in
 * the file explorer, and returns it to the calling activity. A download runs in a background task
 * that fetches the XML. parseXML then walks the DOM in a fixed element order into Circuit, Place,
 * Validation, Question, Clue and Information objects and saves the circuit. passClassThenQuit
 * hands the result back. The field myIntent collects the overwrite flags set on submit and carries
 * the circuit out as the result. userId must be set by downloadXML before GrabURL or parseXML read
 * it.
 */
package com.quasaren.rallye;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quasaren.rallye.model.Circuit;
import com.quasaren.rallye.model.Clue;
import com.quasaren.rallye.model.Coordinates;
import com.quasaren.rallye.model.Description;
import com.quasaren.rallye.model.Information;
import com.quasaren.rallye.model.Place;
import com.quasaren.rallye.model.Question;
import com.quasaren.rallye.model.Response;
import com.quasaren.rallye.model.Validation;
import com.quasaren.rallye.utilities.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class AddRally extends Activity {

	/**
	 * Base site address. Download requests are built from it, and for downloaded XML the address
	 * inside the document must match it.
	 */
	private final String URLSite = "http://www.treasure-hunt.example/index.php/";

	/**
	 * Circuits already known to the caller, read from the "listeRallyes" extra; the submit button
	 * searches it for a circuit with the same user code.
	 */
	private ArrayList<Circuit> circuitList;
	private int file_size;
	private String XmlFile;
	/**
	 * Team code captured in downloadXML; GrabURL builds the request or file path from it, and
	 * parseXML compares the document's user id against it.
	 */
	private String userId;
	private EditText editTextUserId;
	/**
	 * Outgoing result intent: the submit path stores the overwrite flag and index in it, and
	 * passClassThenQuit adds the circuit before finishing.
	 */
	private Intent myIntent;

	/**
	 * Circuit being built by parseXML; getDescription reads its id, so it must exist before any
	 * description is parsed.
	 */
	private Circuit myCircuit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ajouter_rallye);

		// Lifts StrictMode's thread checks, so the file reads and DOM parsing that parseXML
		// performs on the UI thread are not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		myIntent = new Intent(
				"com.hmkcode.android.ANOTHER_ACTIVITY");

		editTextUserId = (EditText) findViewById(R.id.editTextUserId);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			circuitList = (ArrayList<Circuit>) extras.get("listeRallyes");
		}

		myCircuit = (Circuit) myIntent.getSerializableExtra("CIRCUIT");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Choix d'un fichier XML dans l'explorateur de fichiers.
	 */
	public void onClickFileButton(View v) {
		startActivityForResult(new Intent(this, FileExplorer.class), 0);
	}

	/**
	 * A file chosen in FileExplorer comes back under "FILENAME" and is parsed with fileUrl true,
	 * which skips the address and user-code checks. The activity only finishes if parsing
	 * succeeds.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Le fichier choisi est lu comme un circuit téléchargé.
		if (resultCode == RESULT_OK && parseXML(data.getStringExtra("FILENAME"), true)) {
			passClassThenQuit();
		}
	}

	public void onClickSubmitButton(final View v) {

		boolean rallyAlreadyHere = false;
		int index = -1;

		Log.v("LEPO", "dans OnClickSubmitButton : " + URLSite);
		// Linear search by user code; the first circuit whose code equals the typed text decides
		// whether an overwrite must be confirmed, and its index is kept for the caller.
		for (int i = 0; i < circuitList.size(); i++) {

			Circuit circ = circuitList.get(i);

			if (circ.getUserId().equals(editTextUserId.getText().toString())) {
				rallyAlreadyHere = true;
				index = i;
				break;
			}
		}

		if (rallyAlreadyHere == true) {
			final int indexRallye = index;

			// Download starts only after the user accepts the overwrite; "Non" leaves the screen
			// open with nothing changed.
			new AlertDialog.Builder(this)
					.setTitle("Circuit existant")
					.setCancelable(false)
					.setMessage(
							"Le code saisi correspond à un circuit qui figure déjà dans la liste des circuits disponibles.\nVoulez-vous écraser le circuit existant?")
					.setPositiveButton("Oui",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									myIntent.putExtra("Ecrasement", true);
									myIntent.putExtra("IndiceRallyeAEcraser",
											indexRallye);
									downloadXML(URLSite);
								}
							})
					.setNegativeButton("Non",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									return;
								}
							}).show();
		} else {
			// A new code is marked as not overwriting, so the caller appends rather than replaces.
			myIntent.putExtra("Ecrasement", false);
			downloadXML(URLSite);
		}
	}
	/**
	 * Sends the parsed circuit back together with whatever overwrite extras the submit path
	 * stored, then closes the activity.
	 */
	private void passClassThenQuit() {
		myIntent.putExtra("CIRCUIT", myCircuit);
		setResult(RESULT_OK, myIntent);
		finish();
	}
	/**
	 * Validates input before any network work: an empty code or no connected network only shows a
	 * toast; otherwise the asynchronous GrabURL task is started.
	 */
	private void downloadXML(String urltxt) {
		EditText editTextUserId = (EditText) findViewById(R.id.editTextUserId);
		userId = editTextUserId.getText().toString();
		if (userId.equals("")) {
			Toast.makeText(this, "Veuillez saisir votre code utilisateur.",
					Toast.LENGTH_LONG).show();
		} else if (!checkInternetConnection()) {
			Toast.makeText(this, "Vous devez être connecté à Internet.",
					Toast.LENGTH_LONG).show();
		} else {
			grabURL(urltxt);

		}
	}

	/**
	 * Reports true as soon as any network reports CONNECTED; with no networks listed the loop
	 * never runs and the result stays false.
	 */
	private boolean checkInternetConnection() {
		boolean result = false;

		ConnectivityManager check = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo[] info = check.getAllNetworkInfo();
		for (NetworkInfo anInfo : info)
			if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
				result = true;
				break;
			}
		return result;
	}
	
	/**
	 * Builds myCircuit from either a file path (fileUrl true) or the XML text itself (fileUrl
	 * false). Returns true only after the whole tree has been read and saved. Any missing node or
	 * malformed value shows a toast and returns false.
	 */
	private boolean parseXML(String urlTxt, boolean fileUrl) {

		Log.v("Rallye-testest", "0 -> " + urlTxt);
		// A response of two characters or fewer is treated as a server error code, not XML. For
		// example "2" maps to code 2 (not started), "1" to unknown team, and "x" has no digits,
		// becomes 0 and falls to the unknown-code message.
		if (urlTxt.length() <= 2) {

			// Une réponse vide ou sans chiffre est un code d'erreur inconnu (0).
			String chiffres = urlTxt.replaceAll("\\D", "");
			int code = chiffres.isEmpty() ? 0 : Integer.parseInt(chiffres);
			Log.v("Rallye-testest", "code?" + code);

			if (code == 1) {
				Toast.makeText(getApplicationContext(),
						"Le code que vous avez entré ne correspond à aucune équipe.",
						Toast.LENGTH_LONG).show();

			}

			else if (code == 2) {
				Toast.makeText(
						getApplicationContext(),
						"L'épreuve n'a pas encore démarré. Votre code n'est pas encore fonctionnel.",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), "Code d'erreur inconnu",
						Toast.LENGTH_LONG).show();
			}
			return false;
		} else {

			try {

				Document doc = null;

				// A file is streamed from disk inside try-with-resources so it is closed after
				// parsing; downloaded text is parsed from its UTF-8 bytes.
				if (fileUrl) {
					// Récupérer le fichier XML
					File file = new File(urlTxt);
					try (InputStream in = new FileInputStream(file)) {
						DocumentBuilder db = DocumentBuilderFactory.newInstance()
								.newDocumentBuilder();
						doc = db.parse(new InputSource(in));
					}
				} else {
					// Récupérer l'URL du fichier XML
					DocumentBuilder db = DocumentBuilderFactory.newInstance()
							.newDocumentBuilder();
					doc = db.parse(new InputSource(new ByteArrayInputStream(
							urlTxt.getBytes("UTF-8"))));

				}

				doc.getDocumentElement().normalize();

				// Navigation below uses getFirstChild and getNextSibling positionally, so the XML
				// must have its elements in a fixed order with no whitespace text nodes between
				// them. A text node there makes an Element cast throw and lands in the generic
				// catch.
				Element circuit = doc.getDocumentElement();
				myCircuit = new Circuit(circuit.getAttribute("id"),
						circuit.getAttribute("type"));

				// First child is the site address; a '/' is appended so that
				// "site-without-final-slash" compares equal to URLSite.
				Node noeud = circuit.getFirstChild();
				String adresseUrl = noeud.getTextContent();
				adresseUrl += '/';

				String strAdr = URLSite;

				Log.v("TEST-PB-LEPO", "Pour voir l'adresse " + adresseUrl);

				if (strAdr.length() > 0) {
					if (!strAdr.endsWith("/"))
						strAdr += '/';

					// Downloaded documents must name this site, while files are accepted from
					// anywhere.
					if (!fileUrl && !adresseUrl.equals(strAdr)) {
						Toast.makeText(
								this,
								"L'url entrée n'est pas valide : "
										+ adresseUrl + " => " + strAdr,
								Toast.LENGTH_LONG).show();
						return false;
					}
				}
				myCircuit.setAddress(adresseUrl);
				noeud = noeud.getNextSibling();
				String idUser = noeud.getTextContent();
				// Only downloaded XML must carry the same user code that was typed.
				if (!fileUrl && !idUser.equals(userId)) {
					Toast.makeText(this,
							"Le code d'utilisateur n'est pas valide.",
							Toast.LENGTH_LONG).show();
					return false;
				}
				myCircuit.setUserId(idUser);
				noeud = noeud.getNextSibling();

				myCircuit.setTitle(noeud.getTextContent());
				noeud = noeud.getNextSibling();

				ArrayList<Description> myDescriptions = new ArrayList<Description>();
				// Children after the title: a description container, then the difficulty, then the
				// places container.
				Element elemDescRallye = (Element) noeud.getFirstChild();

				getDescription(elemDescRallye, myDescriptions);
				myCircuit.setDescription(myDescriptions);

				noeud = noeud.getNextSibling();
				myCircuit.setDifficulty(Integer.parseInt(noeud.getTextContent()));

				// Each place child holds, in order: title, description container, validation
				// element, clues container, questions container, informations container.
				ArrayList<Place> myLieux = new ArrayList<Place>();

				// ******** GESTION DES LIEUX
				for (Element elemLieu = (Element) noeud.getNextSibling().getFirstChild(); elemLieu != null; elemLieu = (Element) elemLieu
						.getNextSibling()) {
					Place myPlace = new Place(elemLieu.getAttribute("id"));

					noeud = elemLieu.getFirstChild();
					myPlace.setTitle(noeud.getTextContent());

					noeud = noeud.getNextSibling();

					ArrayList<Description> myDescriptionsLieu = new ArrayList<Description>();
					Element elemDescLieu = (Element) noeud.getFirstChild();

					getDescription(elemDescLieu, myDescriptionsLieu);
					myPlace.setDescription(myDescriptionsLieu);

					// --------- VALIDATION DU LIEU
					Element elemValidation = (Element) noeud.getNextSibling();
					// The type attribute may contain "position", "question" or both; an empty type
					// means the place has no validation and the validation children are skipped.
					String strValidation = elemValidation.getAttribute("type");

					if (!strValidation.equals("")) {

						boolean pos = strValidation.contains("position");
						boolean quest = strValidation.contains("question");

						Validation myValidation = new Validation(quest, pos);
						// elemTmp steps through the validation children in order: coordinates (if
						// position), questions (if question), then the points element.
						Element elemTmp = (Element) elemValidation.getFirstChild();

						// The coordinates element carries the precision attribute, with latitude
						// as its first child and longitude as the next.
						if (pos) {
							int precision = Integer.parseInt(elemTmp
									.getAttribute("precision"));
							Coordinates myCoordinates = new Coordinates(
									precision);

							noeud = elemTmp.getFirstChild();
							myCoordinates
									.setLatitude(Double.parseDouble(noeud
											.getTextContent()));
							myCoordinates.setLongitude(Double
									.parseDouble(noeud.getNextSibling()
											.getTextContent()));
							myValidation.setCoordinates(myCoordinates);
							elemTmp = (Element) elemTmp.getNextSibling();
						}

						if (quest) {

							// ------------ QUESTIONS DE LA VALIDATION
							ArrayList<Question> myQuestionsValid = new ArrayList<Question>();

							// Each validation question has its wording first, then a container of
							// responses flagged by the "bonneReponse" attribute.
							for (Element elemQuestionsValid = (Element) elemTmp
									.getFirstChild(); elemQuestionsValid != null; elemQuestionsValid = (Element) elemQuestionsValid
									.getNextSibling()) {

								Question myQuestionValid = new Question(
										elemQuestionsValid.getAttribute("id"));
								noeud = elemQuestionsValid.getFirstChild();
								myQuestionValid.setEntitled(noeud
										.getTextContent());

								// -------- REPONSES
								ArrayList<Response> myReponsesValid = new ArrayList<Response>();
								Response myResponseValid;
								noeud = noeud.getNextSibling();
								int cpt = 0;
								for (Element elemReponseValid = (Element) noeud
										.getFirstChild(); elemReponseValid != null; elemReponseValid = (Element) elemReponseValid
										.getNextSibling()) {
									myResponseValid = new Response(
											elemReponseValid.getTextContent(),
											Boolean.parseBoolean(elemReponseValid
													.getAttribute("bonneReponse")));
									myReponsesValid.add(myResponseValid);
									cpt++;
								}
								myQuestionValid.setResponses(myReponsesValid);

								// A single response marks an open question, and that response is
								// forced to be the good answer whatever its attribute says; for
								// example two responses give a multiple-choice question.
								if (cpt == 1) {// question ouverte ?
									myQuestionValid.setOpen(true);

									myQuestionValid.getResponses().get(0)
											.setGoodAnswer(true);
								} else
									myQuestionValid.setOpen(false);

								myQuestionsValid.add(myQuestionValid);
							}
							myValidation.setQuestions(myQuestionsValid);
							elemTmp = (Element) elemTmp.getNextSibling();
						}

						// ------- POINTS DE LA VALIDATION
						myValidation.setPoint(Integer.parseInt(elemTmp
								.getTextContent()));
						// Remaining points start equal to the full point value of the validation.
						myValidation.setRemainingPoints(myValidation.getPoint());

						myPlace.setValidation(myValidation);
					}
					// --------- INDICES
					ArrayList<Clue> myClues = new ArrayList<Clue>();
					Clue myClue;

					// Clues follow the validation element; each clue has wording, a description
					// container, then its points.
					Node tmpNoeudIndice = elemValidation.getNextSibling();

					for (Element elemIndice = (Element) tmpNoeudIndice
							.getFirstChild(); elemIndice != null; elemIndice = (Element) elemIndice
							.getNextSibling()) {

						myClue = new Clue(elemIndice.getAttribute("id"));
						Log.v("Rallye-AR-getD",
								elemIndice.getAttribute("id"));
						noeud = elemIndice.getFirstChild();
						myClue.setWording(noeud.getTextContent());
						noeud = noeud.getNextSibling();

						ArrayList<Description> myDescriptionsIndice = new ArrayList<Description>();
						Element elemDescIndice = (Element) noeud
								.getFirstChild();

						getDescription(elemDescIndice, myDescriptionsIndice);
						myClue.setDescription(myDescriptionsIndice);

						myClue.setCluePoints(Integer.parseInt(noeud
								.getNextSibling().getTextContent()));

						myClues.add(myClue);
					}
					myPlace.setClues(myClues);

					// ---------- QUESTIONS
					Question myQuestion;
					ArrayList<Question> myQuestions = new ArrayList<Question>();

					// Place questions differ from validation questions by a points element between
					// the wording and the responses.
					Node tmpNoeud = tmpNoeudIndice.getNextSibling();

					for (Element elemQuestion = (Element) tmpNoeud
							.getFirstChild(); elemQuestion != null; elemQuestion = (Element) elemQuestion
							.getNextSibling()) {
						myQuestion = new Question(
								elemQuestion.getAttribute("id"));
						noeud = elemQuestion.getFirstChild();
						myQuestion.setEntitled(noeud.getTextContent());
						noeud = noeud.getNextSibling();
						myQuestion.setPoints(Integer.parseInt(noeud
								.getTextContent()));

						// --------- REPONSES
						ArrayList<Response> myResponses = new ArrayList<Response>();
						Response myResponse;
						noeud = noeud.getNextSibling();
						int cpt2 = 0;
						for (Element elemReponse = (Element) noeud
								.getFirstChild(); elemReponse != null; elemReponse = (Element) elemReponse
								.getNextSibling()) {

							myResponse = new Response(
									elemReponse.getTextContent(),
									Boolean.parseBoolean(elemReponse
											.getAttribute("bonneReponse")));
							myResponses.add(myResponse);
							cpt2++;
						}
						myQuestion.setResponses(myResponses);

						if (cpt2 == 1)// question ouverte ?
						{
							myQuestion.setOpen(true);

							myQuestion.getResponses().get(0)
									.setGoodAnswer(true);
						} else
							myQuestion.setOpen(false);

						myQuestions.add(myQuestion);
					}
					myPlace.setQuestions(myQuestions);

					// --------- INFORMATIONS
					Information myInformation;
					Node noeud2;

					// Each information item has a title followed by a description container.
					Element elemInformations = (Element) tmpNoeud
							.getNextSibling().getFirstChild();

					ArrayList<Information> myListInformation = new ArrayList<Information>();

					for (; elemInformations != null; elemInformations = (Element) elemInformations
							.getNextSibling()) {

						noeud2 = elemInformations.getFirstChild();
						myInformation = new Information(noeud2.getTextContent());
						Element elemInformation = (Element) noeud2
								.getNextSibling().getFirstChild();

						ArrayList<Description> informationDescription = new ArrayList<Description>();
						getDescription(elemInformation, informationDescription);

						myInformation.setDescription(informationDescription);
						myListInformation.add(myInformation);
					}
					myPlace.setInformation(myListInformation);

					myLieux.add(myPlace);
				}
				// The first place is marked as in progress so play starts there; the circuit is
				// then saved before success is reported.
				myCircuit.setPlaces(myLieux);
				myCircuit.getLieu(0).setInProgress(true);

				Files.save(getApplicationContext(), myCircuit);

			} catch (NullPointerException e) {
				// Missing nodes surface as NullPointerException here.
				Log.e("Rallye-Err", "Problème ", e);
				// Un élément attendu manque : le circuit incomplet n'est pas rendu.
				Toast.makeText(this, fileUrl ? "Le fichier ne contient pas un code XML valide."
						: "L'URL ne donne pas accès à un code XML valide.", Toast.LENGTH_LONG).show();
				return false;
			}

			catch (Exception e) {
				// Malformed XML, unparsable numbers and failed Element casts end here, and two
				// toasts are shown in turn.
				Log.e("Rallye-Err", "Problème avec le fichier " + fileUrl, e);
				Log.e("Rallye-Err", "fichier : " + urlTxt);
				Log.v("LEPO", "Problème avec le fichier " + fileUrl, e);
				Log.v("LEPO", "fichier : " + urlTxt);

				if (fileUrl)
					Toast.makeText(this,
							"Le fichier ne contient pas un code XML valide.",
							Toast.LENGTH_LONG).show();
				else
					Toast.makeText(this,
							"L'URL ne donne pas accès à un code XML valide.",
							Toast.LENGTH_LONG).show();

				Toast.makeText(this, "Veuillez choisir une source XML.",
						Toast.LENGTH_LONG).show();
				return false;
			}
		}
		return true;
	}

	/**
	 * Walks the sibling chain from element, adding a text Description for "texte" and a media
	 * Description with its src and type for "media". Any other element name is ignored, and a null
	 * start leaves the list empty.
	 */
	@SuppressWarnings("unchecked")
	private void getDescription(Element element, @SuppressWarnings("rawtypes") ArrayList list) {

		for (; element != null; element = (Element) element.getNextSibling()) {
			if (element.getNodeName().equals("texte"))
				list.add(new Description(myCircuit.getId(), false, element
						.getTextContent()));
			else if (element.getNodeName().equals("media"))
				list.add(new Description(myCircuit.getId(), true, element
						.getAttribute("src"), element.getAttribute("type"),
						getApplicationContext()));
		}
	}

	/**
	 * Starts the download asynchronously; the result comes back through onPostExecute on the UI
	 * thread.
	 */
	public void grabURL(String url) {
		GrabURL grabURL = new GrabURL();
		grabURL.execute(url);
	}

	/**
	 * Fetches the circuit XML off the UI thread and passes it to parseXML. Content holds either
	 * the response body or a file path, and fromFile tells parseXML which.
	 */
	private class GrabURL extends AsyncTask<String, Void, Void> {

		private String Content;
		private ProgressDialog pDialog;
		private final OkHttpClient client = new OkHttpClient();
		private boolean fromFile = false;
		private String Error = null;
		private boolean error = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(AddRally.this);
			pDialog.setMessage("Veuillez patienter...");
			pDialog.setCancelable(false);
			pDialog.setMax(file_size);
			pDialog.show();

		}

		@Override
		protected Void doInBackground(String... urls) {
			try {
				String urlstr = urls[0];

				// A code starting with "/" is taken as a file name, so "/team1" resolves to the
				// Download folder path plus "/team1.xml" and is parsed as a file without the site
				// and user checks.
				if (userId.startsWith("/")) {
					Content = "/storage/sdcard0/Download" + userId + ".xml";
					fromFile = true;
				} else {
					if (!urlstr.endsWith("/"))
						urlstr += "/";

					// For a code "abc" the request becomes the base address, then
					// "course/get_xml/abc", with a '/' added first if the base lacks one.
					urlstr += "course/get_xml/";

					urlstr += userId;

					Request request = new Request.Builder()
							.url(urlstr)
							.addHeader("charset", "UTF-8").build();

					okhttp3.Response response = client.newCall(request).execute();

					Content = response.body().string();
					Log.v("Rallye-Content", "" + Content);
				}
			} catch (Exception e) {
				// Any failure, network or body read, is recorded, and onPostExecute shows the
				// message instead of parsing.
				Error = "Les informations entrées ne sont pas valides.";
				Log.e("Rallye-Err",  Error, e);
				error = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Dismisses the dialog before parsing because parseXML runs here on the UI thread and
			// may show toasts.
			super.onPostExecute(v);
			if (pDialog.isShowing())
				pDialog.dismiss();

			if (!error) {
				if(parseXML(Content, fromFile))
				{
					passClassThenQuit();
				}
			} else {
				if(Error != null)
					Toast.makeText(AddRally.this, Error, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(AddRally.this, "Erreur lors de l'accès à la page.",
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Back explicitly starts MainActivity so the user returns to the main screen rather than to
	 * whatever is below in the stack.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent myIntent = new Intent(AddRally.this, MainActivity.class);
		startActivity(myIntent);
		finish();
	}
}
