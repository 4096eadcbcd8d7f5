/*
 * Lists, in stage order, the stages of a circuit that have a validation date and hold bonus
 * questions or information, and opens the question list of the stage that is tapped. The circuit
 * comes in through the intent. index maps each list row to its stage number, because stages
 * without content are skipped. Each child result replaces the held circuit, and the back key hands
 * that circuit back to the caller as this page's result.
 */
package com.quasaren.rallye;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quasaren.rallye.model.Circuit;

/**
 * Page qui affiche la liste des questions / informations déverrouillés. La page utilise un ListView fonctionnel.
 */

public class DisplayQuestionUnlocked extends Activity {

	private final static int leBackReturn = 12;
	/**
	 * index[row] is the stage number shown on that row. It is sized to the stage count and j never
	 * passes i, so it cannot overflow.
	 */
	private int[] index;
	private Circuit myCircuit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.questions_unlocked);

		ListView myListView = (ListView) findViewById(R.id.listViewQuestionsUnlocked);

		ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, R.layout.cell);

		myListView.setAdapter(listAdapter);

		this.myCircuit = (Circuit) getIntent().getSerializableExtra("CIRCUIT");

		this.index = new int[this.myCircuit.nbPlaces()];

		// Récupère la liste des étapes et leur nom pour en créer bouton à échelle.
		int i = 0;
		int j = 0;
		if (this.myCircuit.getTerminatedDate() == null) {
			// The scan stops at the first stage without a validation date, so no stage after it is
			// listed.
			while (i < this.myCircuit.nbPlaces() && this.myCircuit.getLieu(i).getDateValidationStage() != null) {
				// Precedence groups this as (GPS or question validation, with a non-empty question
				// list) or a non-empty information list. A stage with no questions but two
				// informations is still listed.
				if (((this.myCircuit.getLieu(i).getValidation().isValidationByGPS() || this.myCircuit.getLieu(i).getValidation().isValidationByQuestions()) && this.myCircuit
						.getLieu(i).getQuestions() != null) && this.myCircuit.getLieu(i).getQuestions().size() > 0
						|| (this.myCircuit.getLieu(i).getInformation() != null && this.myCircuit.getLieu(i).getInformation().size() > 0)) {
					listAdapter.add(this.myCircuit.getLieu(i).getTitle());
					this.index[j++] = i;
				}
				i++;
			}
		} else {
			// Once the circuit has ended, the kind of validation is no longer checked.
			while (i < this.myCircuit.nbPlaces() && this.myCircuit.getLieu(i).getDateValidationStage() != null) {
				if ((this.myCircuit.getLieu(i).getQuestions() != null && this.myCircuit.getLieu(i).getQuestions().size() > 0)
						|| (this.myCircuit.getLieu(i).getInformation() != null && this.myCircuit.getLieu(i).getInformation().size() > 0)) {
					listAdapter.add(this.myCircuit.getLieu(i).getTitle());
					this.index[j++] = i;
				}
				i++;
			}
		}
		if (!this.myCircuit.isRallye()) {
			TextView textbonus = (TextView) findViewById(R.id.textViewBonusUnlocked);
			textbonus.setText("Informations déverrouillées");
		}

		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Intent i = new Intent(DisplayQuestionUnlocked.this, DisplayQuestionsList.class);

				// With stages 0 and 2 listed and stage 1 skipped, row 1 gives stage 2.
				int newPosition = DisplayQuestionUnlocked.this.index[position];

				i.setAction("com.hmkcode.android.ANOTHER_ACTIVITY");
				i.putExtra("QUESTIONBONUS", true);
				i.putExtra("INDICE", false);
				i.putExtra("CIRCUIT", DisplayQuestionUnlocked.this.myCircuit);
				i.putExtra("NUMEROLIEU", newPosition);
				// The stage number doubles as the request code.
				startActivityForResult(i, newPosition);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Keeps the circuit the child returns, so changes made there reach the caller on back.
		this.myCircuit = (Circuit) data.getSerializableExtra("CIRCUIT");
	}

	/**
	 * Retour sur la liste des étapes.
	 */
	public void onBackPressed() {
		Intent request = new Intent(DisplayQuestionUnlocked.this, ListOfStages.class);
		request.putExtra("CIRCUIT", this.myCircuit);
		// The result carries leBackReturn (12) under action_requested along with the current
		// circuit.
		request.putExtra("action_requested", leBackReturn);
		setResult(RESULT_OK, request);
		this.finish();
	}
}
