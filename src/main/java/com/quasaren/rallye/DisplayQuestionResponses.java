package com.quasaren.rallye;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quasaren.rallye.model.Circuit;
import com.quasaren.rallye.model.Question;
import com.quasaren.rallye.model.Response;
import com.quasaren.rallye.utilities.Files;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Page de questions / réponses que peut voir / avoir l'utilisateur lorsque c'est la fin d'étape et qu'il veut faire une validation par les questions.
 */
public class DisplayQuestionResponses extends Activity {

	private int numeroQuestion;
	private int numeroLieu;
	private Circuit myCircuit;
	private Intent myIntent;
	private boolean questionBonus;
	private ArrayList<Response> responseList;
	private ArrayList<Boolean> mySelection;
	private ListView reponseListView;
	private ResponseAdapter responseAdapter = null;

	/**
	 * Shows one question. A bonus question comes from the place's own question list, any other one
	 * from the place's validation questions (see getQuestion).
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.question_reponses);

		try {
			this.myIntent = getIntent();
			this.numeroQuestion = this.myIntent.getExtras().getInt("NUMEROQUESTION");
			this.questionBonus = this.myIntent.getExtras().getBoolean("BONUS");
			this.myCircuit = (Circuit) this.myIntent.getSerializableExtra("CIRCUIT");
			this.numeroLieu = this.myIntent.getExtras().getInt("NUMEROLIEU");
		} catch (Exception e) {
			Log.e("Rallye-Err", "Erreur fichier DisplayQuestionResponses:57", e);
		}
		// On récupère la listView
		this.reponseListView = (ListView) findViewById(R.id.listViewReponsesList);
		// On prépare l'adapter à la création.
		this.responseList = new ArrayList<Response>();
		// On attribue au ListAdapter un adapter
		if (this.myCircuit.getTerminatedDate() == null) {
			// The third argument is true once the circuit has a terminated date. The same
			// condition below makes the page read-only.
			this.responseAdapter = new ResponseAdapter(getApplicationContext(), this.responseList, false);
		} else {
			this.responseAdapter = new ResponseAdapter(getApplicationContext(), this.responseList, true);
		}
		reponseListView.setAdapter(responseAdapter);

		// On récupère l'intitulé de la question.
		TextView textViewReponsesTitre = (TextView) findViewById(R.id.textViewReponsesTitre);
		textViewReponsesTitre.setText(getQuestion().getEntitled());

		// On récupère le zone de texte
		EditText editTextReponse = (EditText) findViewById(R.id.editTextReponse);
		
		Log.v("Rallye", "----  -:-  ----  Question libre == " + this.getQuestion().isOpenQuestion());
		
		// After the circuit ends, input and the button are disabled. For a bonus question the
		// button then shows the points earned for numeroQuestion out of that question's points.
		if(this.myCircuit.getTerminatedDate() != null){
			final Button b = (Button) findViewById(R.id.buttonReponsesValider);
			editTextReponse.setEnabled(false);
			if (this.questionBonus)
				b.setText("Vous avez " + this.myCircuit.getLieu(this.numeroLieu).getNbBonusPoints(this.numeroQuestion)
									+ "/" + this.myCircuit.getLieu(this.numeroLieu).getQuestions().get(this.numeroQuestion).getPoints() + " points.");
			b.setEnabled(false);
		}
		
		// On test si la question est une libre
		if (!getQuestion().isOpenQuestion()) {
			// On créé un ArrayList qui contiendra les réponses de l'utilisateur.
			this.mySelection = new ArrayList<Boolean>(getQuestion().getResponses().size());
			// mySelection holds one flag per proposed response, all false at first, in the same
			// order as the list rows.
			for (int i = 0; i < getQuestion().getResponses().size(); i++) {
				this.mySelection.add(false);
			}

			// On ajoute à la liste les réponses à afficher
			for (Response r : getQuestion().getResponses()) {
				this.responseList.add(r);
			}
			// On empèche la saisie manuelle de réponses
			editTextReponse.setEnabled(false);
			// On masque le clavier s'il s'ouvre de lui-même.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			// On indique le mode de réponses (Plusieurs réponses ou une seule réponse)
			if (getQuestion().isMultipleChoiceQuestion()) {
				editTextReponse.setText("Plusieurs bonnes réponses");
				this.reponseListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
				if(this.myCircuit.getTerminatedDate() != null){
					editTextReponse.setText("Les coches vertes sont les bonnes réponses.");
				}
			} else {
				editTextReponse.setText("Une seule bonne réponse");
				this.reponseListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				if(this.myCircuit.getTerminatedDate() != null){
					editTextReponse.setText("La coche verte est la bonne réponse.");
				}
			}
			// On sélectionne la réponse de l'utilisateur si elle à déjà été cochée
			Log.v("Rallye-DQR-mode", "==> " + this.reponseListView.getChoiceMode());
			if (this.questionBonus) {
				// Restores saved answers by checking every row whose stored flag is true.
				// mySelection is then replaced by the stored list itself, so clicks edit the
				// question's list directly. If the stored list is empty, the loop never runs and
				// the fresh all-false list is kept.
				for (int i = 0; i < this.myCircuit.getLieu(this.numeroLieu).getQuestions().get(this.numeroQuestion).getUserResponse().size(); i++) {
					if (this.myCircuit.getLieu(this.numeroLieu).getQuestions().get(this.numeroQuestion).getUserResponse().get(i)) {
						this.reponseListView.setItemChecked(i, true);
					}
					this.mySelection = this.myCircuit.getLieu(this.numeroLieu).getQuestions().get(this.numeroQuestion).getUserResponse();
				}
			} else {
				// Same restore as above, for a validation question.
				for (int i = 0; i < this.myCircuit.getLieu(this.numeroLieu).getValidation().getQuestions()
						.get(this.numeroQuestion).getUserResponse().size(); i++) {
					if (this.myCircuit.getLieu(this.numeroLieu).getValidation().getQuestions().get(this.numeroQuestion)
							.getUserResponse().get(i)) {
						this.reponseListView.setItemChecked(i, true);
					}
					this.mySelection = this.myCircuit.getLieu(this.numeroLieu).getValidation().getQuestions()
							.get(this.numeroQuestion).getUserResponse();
				}
			}
		} else {
			// La question est une "question libre", on affiche la réponse de l'utilisateur s'il a déjà donné une réponse.
			if (this.questionBonus) {
				// The previous free-text answer is shown only if one was saved.
				if (this.myCircuit.getLieu(this.numeroLieu).getQuestions().get(this.numeroQuestion).getOpenResponse() != null) {
					editTextReponse.setText(this.myCircuit.getLieu(this.numeroLieu).getQuestions().get(this.numeroQuestion)
							.getOpenResponse());
				}
			} else {
				if (this.myCircuit.getLieu(this.numeroLieu).getValidation().getQuestions().get(this.numeroQuestion)
						.getOpenResponse() != null) {
					editTextReponse.setText(this.myCircuit.getLieu(this.numeroLieu).getValidation().getQuestions().get(this.numeroQuestion)
							.getOpenResponse());
				}
			}
		}
		// Listener qui attend le click sur une case proposé par l'application et coche ou décoche la réponse.
		this.reponseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Log.v("Rallye-DQR-click", ("click"));
				// Multiple choice toggles the clicked row. Single choice clears every flag and
				// then sets the clicked one, so at most one flag is true.
				if (DisplayQuestionResponses.this.getQuestion().isMultipleChoiceQuestion()) {
					DisplayQuestionResponses.this.mySelection.set(position, !DisplayQuestionResponses.this.mySelection.get(position));
				} else {
					for (int i = 0; i < DisplayQuestionResponses.this.mySelection.size(); i++) {
						DisplayQuestionResponses.this.mySelection.set(i, false);
					}
					DisplayQuestionResponses.this.mySelection.set(position, true);
				}
				// Les cases de la liste reflètent la sélection.
				for (int i = 0; i < DisplayQuestionResponses.this.mySelection.size(); i++) {
					DisplayQuestionResponses.this.responseList.get(i).setUserSelection(DisplayQuestionResponses.this.mySelection.get(i));
				}
				DisplayQuestionResponses.this.responseAdapter.notifyDataSetChanged();

			}
		});
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Clic sur le bouton de validation de la question.
	 * 
	 * @param v
	 */
	public void onClickButtonReponsesValider(View v) {
		this.validationResponses();
	}

	/**
	 * An answer counts when an open question has non-empty text, or when a choice question does
	 * not have all its responses false. Otherwise the circuit goes back without saving and with
	 * TOUTJUSTE false.
	 */
	public void validationResponses() {
		EditText editTextReponse = (EditText) findViewById(R.id.editTextReponse);
		Log.v("Rallye-DQR-display2", "Array ==> " + getQuestion().getAllUserResponseAreFalse());
		Log.v("Rallye-DQR-display2", "StringEmpty ==> " + editTextReponse.getText().toString().isEmpty());
		if (getQuestion().isOpenQuestion() && !editTextReponse.getText().toString().isEmpty()) {
			this.exit();
		} else if (!getQuestion().isOpenQuestion() && !getQuestion().getAllUserResponseAreFalse()) {
			this.exit();
		} else {
			Log.v("Rallye-DQR-display2", "test test test");
			this.myIntent.putExtra("TOUTJUSTE", false);
			this.myIntent.putExtra("CIRCUIT", this.myCircuit);
			setResult(RESULT_OK, this.myIntent);
			finish();
		}
	}

	/**
	 * Valide les réponses de l'utilisateur, si toutes sont justes il remporte les points de la question, sinon rien.
	 */
	private void exit() {
		// Stores the answer with a response date, saves the circuit, then returns it with
		// TOUTJUSTE.
		EditText editTextReponse = (EditText) findViewById(R.id.editTextReponse);
		// L'utilisateur a répondu à une question libre qui à été indiqué au moment de la création.
		if (this.getQuestion().isOpenQuestion()) {
			if (this.questionBonus) {
				this.myCircuit.getLieu(this.numeroLieu).getQuestions().get(this.numeroQuestion).setOpenResponse(editTextReponse.getText().toString());
				this.myCircuit.getLieu(this.numeroLieu).getQuestions().get(this.numeroQuestion).setResponseDate(new Date());
			} else {
				this.myCircuit.getLieu(this.numeroLieu).getValidation().getQuestions().get(this.numeroQuestion).setOpenResponse(editTextReponse.getText().toString());
				this.myCircuit.getLieu(this.numeroLieu).getValidation().getQuestions().get(this.numeroQuestion).setResponseDate(new Date());
				Log.v("Rallye-DQR-display", ""
						+ this.myCircuit.getLieu(this.numeroLieu).getValidation().getQuestions().get(this.numeroQuestion).getResponseDate());
			}
			// L'utilisateur à répondu à une question avec réponse proposé.
		} else {
			if (this.questionBonus) {
				this.myCircuit.getLieu(this.numeroLieu).getQuestions().get(this.numeroQuestion).setUserResponse(this.mySelection);
				this.myCircuit.getLieu(this.numeroLieu).getQuestions().get(this.numeroQuestion).setResponseDate(new Date());
			} else {
				this.myCircuit.getLieu(this.numeroLieu).getValidation().getQuestions().get(this.numeroQuestion).setUserResponse(this.mySelection);
				this.myCircuit.getLieu(this.numeroLieu).getValidation().getQuestions().get(this.numeroQuestion).setResponseDate(new Date());
			}
		}
		// Sauvegarde du circuit en l'état.
		try {
			Files.save(getApplicationContext(), this.myCircuit);
		} catch (NullPointerException e) {
			// Probleme de saving de donnees.
			Log.e("Rallye-Err", "Problème ", e);
		} catch (IOException e) {
			Log.e("Rallye-Err", "Erreur fichier on DisplayQuestionsResponses", e);
		}
		// On test si elle est juste.
		boolean caseCoche = false;
		// Something counts as answered if at least one flag is true, or if the open text is
		// non-empty.
		if (!getQuestion().isOpenQuestion()) {
			if (this.mySelection != null && this.mySelection.size() > 0) {
				for (boolean b : this.mySelection) {
					if (b) {
						caseCoche = true;
						break;
					}
				}
			}
		} else {
			if (editTextReponse.getText().toString().length() > 0) {
				caseCoche = true;
			}
		}
		// TOUTJUSTE can only become true for a validation question, and only when allJust() holds
		// for the whole validation. Bonus questions always give false.
		boolean toutJuste = false;
		if (caseCoche) {
			if (!this.questionBonus) {
				toutJuste = this.myCircuit.getLieu(this.numeroLieu).getValidation().allJust();
			}
		}
		if (toutJuste) {
			// On indique que toutes les réponses de la validation sont justes.
			this.myIntent.putExtra("TOUTJUSTE", true);
		} else {
			this.myIntent.putExtra("TOUTJUSTE", false);
		}
		this.myIntent.putExtra("CIRCUIT", this.myCircuit);
		setResult(RESULT_OK, this.myIntent);
		finish();
	}

	/**
	 * Fonction qui retourne la question en questionBonus ou non.
	 * 
	 * @return Question
	 */
	private Question getQuestion() {
		// numeroQuestion indexes the place's own questions in bonus mode and the validation's
		// questions otherwise.
		return this.questionBonus ? this.myCircuit.getLieu(this.numeroLieu).getQuestions().get(this.numeroQuestion) : this.myCircuit.getLieu(this.numeroLieu).getValidation()
				.getQuestions().get(this.numeroQuestion);
	}
	
	@Override
	public void onBackPressed() {
		// validationResponses always sets a result and finishes, so going back still reports the
		// answer state to the caller. The read-only page of an ended circuit rewrites nothing.
		if (this.myCircuit.getTerminatedDate() == null)
			this.validationResponses();
		super.onBackPressed();
	}
}
