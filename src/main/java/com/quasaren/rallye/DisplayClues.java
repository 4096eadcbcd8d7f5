package com.quasaren.rallye;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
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
import com.quasaren.rallye.model.Clue;
import com.quasaren.rallye.model.Description;
import com.quasaren.rallye.services.sendingGPSData;
import com.quasaren.rallye.utilities.Files;

import java.io.IOException;
import java.util.Date;

/**
 * Page qui affiche les indices qu'a voulu consulter l'utilisateur. (Dans la version actuelle de l'application un seul indice peut être affiché).
 */
public class DisplayClues extends Activity {

	private Circuit myCircuit;
	private int numeroLieu;
	private int positionList;
	private int pointARetirer;

	/**
	 * Reads the circuit, place index and clue position from the intent extras. On the first
	 * viewing of a clue it stamps the clue, unlocks the next one and deducts points. It then shows
	 * the clue, saves the circuit and restarts the GPS service with it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_display_indices);

		try {
			myCircuit = (Circuit) getIntent().getSerializableExtra("CIRCUIT");
			numeroLieu = getIntent().getExtras().getInt("NUMEROLIEU");
			positionList = getIntent().getExtras().getInt("POSITIONLIST");
		} catch (Exception e) {
			// If reading the extras fails, myCircuit stays null and numeroLieu and positionList
			// stay 0, so the lookups below throw.
			Log.e("Rallye-Err", "Erreur DisplayClues line 49", e);
		}
		// On test si l'indice a été consulté, si ce n'est pas le cas on actualise l'indice suivant.
		// En effet si l'indice à sa date de consultatoin absente, alors on peut déverouiller l'indice suivant.
		if (this.myCircuit.getLieu(this.numeroLieu).getClues().get(positionList).getConsultationDate() == null) {
			// The last clue has no successor, so only positions below nbClues() - 1 unlock the
			// next clue.
			if (this.positionList < this.myCircuit.getLieu(this.numeroLieu).nbClues() - 1) {
				this.myCircuit.getLieu(this.numeroLieu).getClues().get(positionList + 1).setUnlocked(true);
			}
			Log.v("Rallye-DI-pointRestant",
					"" + this.myCircuit.getLieu(this.numeroLieu).getValidation().getRemainingPoints());
			// Once the date is set, the null test above fails on later viewings, so the unlock and
			// the deduction happen only once per clue.
			this.myCircuit.getLieu(this.numeroLieu).getClues().get(positionList).setConsultationDate(new Date());
			// The deduction is getCluePoints() percent of the validation's getPoint(), rounded
			// half away from zero. For example, 30 and 25 give 7.5, so 8 points are removed from
			// the remaining points.
			Log.v("Rallye-DI-pointAArrondir",
					""
							+ this.myCircuit.getLieu(this.numeroLieu).getClues().get(positionList).getCluePoints()
							* this.myCircuit.getLieu(this.numeroLieu).getValidation().getPoint() / 100.0);
			// On calcule le nombre de points à soustraire à la validation.
			this.pointARetirer = round(this.myCircuit.getLieu(this.numeroLieu).getClues().get(positionList).getCluePoints()
					* this.myCircuit.getLieu(this.numeroLieu).getValidation().getPoint() / 100.0);
			// On sousrait les points restant.
			this.myCircuit.getLieu(this.numeroLieu).getValidation()
					.setRemainingPoints(this.myCircuit.getLieu(this.numeroLieu).getValidation().getRemainingPoints()
											- this.pointARetirer);
			Log.v("Rallye-DI-pointRestant",
					"" + this.myCircuit.getLieu(this.numeroLieu).getValidation().getRemainingPoints());
		}
		// Set textView for the title.
		TextView textViewTitleClue = (TextView) findViewById(R.id.textViewIndiceLibelle);
		// Set linear layout format.
		LinearLayout LinearLayoutClues = (LinearLayout) findViewById(R.id.LinearLayoutIndices);
		textViewTitleClue.setText(this.myCircuit.getLieu(this.numeroLieu).getClues().get(positionList).getWording());
		// Display clues.
		for (Description d : this.myCircuit.getLieu(this.numeroLieu).getClues().get(positionList).getDescription()) {
			if (d.isMedia()) {
				displayImg(d.getLocalPath(), LinearLayoutClues);
			} else {
				displayTxt(d.getContent(), LinearLayoutClues);
			}
		}
		try {
			// Saving here keeps the consultation date, the unlock and the deduction made above.
			// Both exceptions are only logged, so the page still opens.
			Files.save(getApplicationContext(), this.myCircuit);
		} catch (NullPointerException e) {
			// Probleme de saving de donnees
			Log.e("Rallye-Err", "Problème ", e);
		} catch (IOException e) {
			Log.e("Rallye-Err", "Erreur fichier on DisplayClues", e);
		}
		// Ré-actualisation du service de géolocalisation pour prendre en compte les nouveaux indices débloqués.
		this.restartService();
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

		// getLayoutParams() is only filled in once the view is added to the layout, so these sizes
		// must be set after addView.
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

	/**
	 * Fonction d'arrondi à partir d'un double.
	 * 
	 * @param d
	 *            Double dont on souhaite obtenir la valeur arrondi.
	 * @return Entier arrondi autour d'un double donné.
	 */
	private int round(double d) {
		// Rounds half away from zero: 2.5 gives 3, -2.5 gives -3 and 2.4 gives 2. The (int) cast
		// saturates values beyond the int range.
		double dAbs = Math.abs(d);
		int i = (int) dAbs;
		double result = dAbs - i;
		if (result < 0.5) {
			return d < 0 ? -i : i;
		} else {
			return d < 0 ? -(i + 1) : i + 1;
		}
	}

	/**
	 * Fonction de restart du service de géolocalisation
	 */
	private void restartService() {
		// startService on a running service delivers this new intent to it rather than starting a
		// second one, so the service gets the updated circuit.
		Intent myServiceIntent = new Intent(getBaseContext(), sendingGPSData.class);
		myServiceIntent.putExtra("CIRCUIT", this.myCircuit);
		myServiceIntent.putExtra("NUMEROLIEU", this.numeroLieu);
		getApplicationContext().startService(myServiceIntent);
	}

	/**
	 * Fonction qui retourne un boolean qui informe si le service est encore actif.
	 * @param serviceClass Service à controler
	 * @return Boolean affirmant ou non que le service est actif(true = actif).
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	@Override
	public void onBackPressed() {
		// Reopens the place page with the updated circuit. super.onBackPressed() then finishes
		// this activity.
		Intent myIntent = new Intent(DisplayClues.this, PlaceDescription.class);
		myIntent.putExtra("CIRCUIT", this.myCircuit);
		myIntent.putExtra("NUMEROLIEU", this.numeroLieu);
		myIntent.putExtra("SERVICE", false);
		this.startActivity(myIntent);
		super.onBackPressed();
	}
}
