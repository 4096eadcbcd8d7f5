/*
 * Shows a non-cancelable alert as soon as the activity is created, asking the user to turn on
 * location. "Activer" opens the system location-source settings screen and "Non" only closes. Both
 * buttons finish the activity, so it never stays open empty behind the dialog.
 */
package com.quasaren.rallye;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Fenêtre ouverte par le service sendingGPSData lorsque le GPS est désactivé.
 * Elle demande d'activer le GPS et mène aux paramètres de localisation.
 */
public class MyDialogGPS extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Because setCancelable(false) is set, back or an outside tap cannot dismiss the dialog,
		// and only the two buttons below can end this activity.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("GPS désactivé")
				.setCancelable(false)
				.setMessage("Le GPS est nécessaire pour valider les étapes par localisation.\n\nVoulez-vous l'activer ?")
				.setPositiveButton("Activer", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The settings screen is started before finish, so it opens on top of
						// whatever was behind this activity.
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						finish();
					}
				})
				.setNegativeButton("Non", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}
}
