package com.quasaren.rallye;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasaren.rallye.model.Circuit;
import com.quasaren.rallye.model.Description;
import com.quasaren.rallye.model.Information;
import com.quasaren.rallye.utilities.Files;

import java.io.IOException;
import java.util.Date;

/**
 * Page qui affiche les informations voulus par l'utilisateur.
 */
public class DisplayInformations extends Activity {

	private Circuit myCircuit;
	private int numeroLieu;
	private int positionList;

	/**
	 * Marks the information item as consulted on its first viewing, displays its title and
	 * descriptions, and saves the circuit.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.informations);

		try {
			myCircuit = (Circuit) getIntent().getSerializableExtra("CIRCUIT");
			numeroLieu = getIntent().getExtras().getInt("NUMEROLIEU");
			positionList = getIntent().getExtras().getInt("POSITIONLIST");
		} catch (Exception e) {
			// If reading the extras fails, myCircuit stays null and the lookups below throw.
			Log.e("Rallye-Err", "Erreur DisplayInformations ligne 46", e);
		}

		// Set textView for the title.
		TextView textViewInformationIntitule = (TextView) findViewById(R.id.textViewInformationIntitule);
		// Set linear layout format.
		LinearLayout LinearLayoutInformations = (LinearLayout) findViewById(R.id.LinearLayoutInformations);
		// On actualise la date de consultation si elle n'a pas encore été consulté.
		if (this.myCircuit.getLieu(this.numeroLieu).getInformation().get(positionList).getConsultationDate() == null) {
			// Only the first consultation date is kept; later viewings leave it unchanged.
			this.myCircuit.getLieu(this.numeroLieu).getInformation().get(positionList).setConsultationDate(new Date());
		}
		textViewInformationIntitule.setText(this.myCircuit.getLieu(this.numeroLieu).getInformation().get(positionList)
											.getEntitled());
		// Display information.
		for (Description d : this.myCircuit.getLieu(this.numeroLieu).getInformation().get(positionList)
											.getDescription()) {
			if (d.isMedia()) {
				displayImg(d.getLocalPath(), LinearLayoutInformations);
			} else {
				displayTxt(d.getContent(), LinearLayoutInformations);
			}
		}
		try {
			// Saving keeps the new consultation date. Both exceptions are only logged, so the page
			// still displays.
			Files.save(getApplicationContext(), this.myCircuit);
		} catch (NullPointerException e) {
			// Probleme de saving de donnees
			Log.e("Rallye-Err", "Problème ", e);
		} catch (IOException e) {
			Log.e("Rallye-Err", "Erreur fichier on DisplayInformations", e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Fonction qui ajoute une photo en parametre d'entrée à un layout.
	 * 
	 * @param url
	 *            Chemin d'acces de la photo.
	 * 
	 * @param layout
	 *            Layout auquel on ajoute la photo.
	 */
	private void displayImg(String url, LinearLayout layout) {
		// decodeFile returns null when the file cannot be decoded, and the ImageView is then added
		// empty.
		Bitmap bitmap = BitmapFactory.decodeFile(url);
		ImageView imageView = new ImageView(this);
		imageView.setImageBitmap(bitmap);

		layout.addView(imageView);

		// getLayoutParams() is only filled in once the view is added, so these sizes must be set
		// after addView.
		imageView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
		imageView.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
	}

	/**
	 * Fonction qui ajoute un textView avec un texte en paramètre d'entrée à un layout.
	 * 
	 * @param txt
	 *            Le texte à afficher.
	 * 
	 * @param layout
	 *            Layout auquel on ajoute le TextView.
	 */
	private void displayTxt(String txt, LinearLayout layout) {
		TextView textView = new TextView(this);
		layout.addView(textView);
		textView.setText(txt);
	}
	
	@Override
	public void onBackPressed() {
		// The circuit with its consultation date goes back as the result. The caller only receives
		// it if it used startActivityForResult.
		Intent myIntent = new Intent();
		myIntent.putExtra("CIRCUIT", this.myCircuit);
		setResult(RESULT_OK, myIntent);
		super.onBackPressed();
	}
}
