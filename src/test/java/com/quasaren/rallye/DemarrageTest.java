/*
 * Starts the app from its launcher entry, the way Android does. It asks the package manager for
 * the package's launch intent, checks that the intent names MainActivity, builds that class by
 * reflection with the intent, and expects the empty-list header, since no circuit has been added.
 */
package com.quasaren.rallye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Démarrage de l'application par son entrée de lanceur, comme Android le fait.
 */
@RunWith(RobolectricTestRunner.class)
public class DemarrageTest {

	@Test
	public void lanceurOuvreAccueilVide() throws Exception {
		Intent lanceur = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.quasaren.rallye");
		assertEquals(MainActivity.class.getName(), lanceur.getComponent().getClassName());
		Activity accueil = Robolectric.buildActivity(
				Class.forName(lanceur.getComponent().getClassName()).asSubclass(Activity.class), lanceur)
				.setup().get();
		TextView titre = accueil.findViewById(R.id.textViewDescTitre);
		assertTrue(titre.getText().toString().contains("Votre liste de circuit est vide"));
	}
}
